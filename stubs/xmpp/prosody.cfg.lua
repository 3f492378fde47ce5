-- Stand-in for the app's chat server: a real Prosody (Debian package "prosody") on this machine, for local use only.
-- It runs as the current user in the foreground, keeps its data in $WELINE_XMPP_DIR, listens on 127.0.0.1:
-- $WELINE_XMPP_PORT (default 5222) for virtual host "localhost", and hands every chat message and receipt to the
-- backend stand-in at $WELINE_API (mod_weline_backend beside this file). Accounts are made by ./register.
--
-- From the project root (the backend stand-in then started with WELINE_XMPP_REGISTER=stubs/xmpp/register and the same
-- WELINE_XMPP_DIR, so it makes the accounts):
--     mkdir -p target/xmpp && WELINE_XMPP_DIR=$PWD/target/xmpp WELINE_API=http://127.0.0.1:8080 \
--         prosody --config stubs/xmpp/prosody.cfg.lua -F

local dir = ENV_WELINE_XMPP_DIR or "/tmp/weline-xmpp"
data_path = dir
plugin_paths = { ENV_WELINE_XMPP_MODULES or (ENV_PWD or ".") .. "/stubs/xmpp" }   -- this folder, from the project root
pidfile = dir .. "/prosody.pid"
log = { info = dir .. "/prosody.log" }
certificates = dir
run_as_root = true
daemonize = false

interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_WELINE_XMPP_PORT or "5222") }
s2s_ports = {}
http_ports = {}
https_ports = {}

modules_enabled = { "roster", "saslauth", "disco", "ping", "posix", "offline", "weline_backend" }
modules_disabled = { "s2s", "tls" }

authentication = "internal_plain"
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
storage = "internal"

weline_backend = ENV_WELINE_API or "http://127.0.0.1:8080"

VirtualHost "localhost"
