-- Prosody module of the chat server stand-in: each chat message, delivery receipt and dialog-read signal sent
-- between two users is posted to the backend stand-in's /xmpp/message (option weline_backend = its base URL), so the
-- backend's dialogs and history hold what passed through here. Typing notices are not posted. The stanza itself is
-- delivered as usual, once the backend has answered (when the sender's stream can wait for it).
local async = require "util.async";
local http = require "net.http";
local json = require "util.json";
local jid = require "util.jid";

local backend = module:get_option_string("weline_backend", "http://127.0.0.1:8080");
local NS = "weline:message";

local function attrs(tag, names)
	if not tag then return nil; end
	local out = {};
	for from, to in pairs(names) do
		local v = tag.attr[from];
		if v ~= nil then out[to] = tonumber(v) or v; end
	end
	return out;
end

module:hook("message/bare", function (event)
	local stanza = event.stanza;
	local w = stanza:get_child("weline", NS);
	if stanza.attr.type ~= "chat" or not w then return; end
	local kind, content = "message", {};
	if w:get_child("delivery") then
		kind = "delivered";
	elseif w.attr.read_dialog == "true" then
		kind = "read";
	else
		content.body = stanza:get_child_text("body");
		content.sticker = tonumber(w.attr.sticker);
		content.image = attrs(w:get_child("image"), { id = "image_id", big = "big", small = "small" });
		content.audio = attrs(w:get_child("audio"),
			{ id = "audio_id", name = "name", file = "file", duration = "duration", date = "date" });
		if not (content.body or content.sticker or content.image or content.audio) then return; end -- typing
	end
	local wait, done;
	if async.ready() then wait, done = async.waiter(); end
	http.request(backend .. "/xmpp/message", {
		method = "POST";
		headers = { ["Content-Type"] = "application/x-www-form-urlencoded" };
		body = http.formencode {
			from = jid.node(stanza.attr.from) or "", to = jid.node(stanza.attr.to) or "", type = kind,
			anonim = w.attr.anonim or "0", date = w.attr.date or "", content = json.encode(content);
		};
	}, function (body, code)
		if code ~= 200 then module:log("warn", "backend answered %s: %s", tostring(code), tostring(body)); end
		if done then done(); end
	end);
	if wait then wait(); end
end, 10);
