#!/usr/bin/env python3
"""Stand-in for the app's REST backend (the real one can't be had), with its upload host, the crash-log upload and the
SMS gateway (a sign-in code is written to this server's log instead of being texted).

One process, standard library only. It keeps its own store (users, keys, posts, comments, likes, friends, images,
audio, gifts, stickers, venues, check-ins, positions, dialogs and messages) in memory and in DATA_DIR/db.json.
Countries, cities, the gift and sticker catalogues, venues and purchase packs come from seed.json beside it.
Every reply is the app's envelope {"status": 1, "response": ...} or {"status": 0, "error": {"message": ...}}.
Each call's key is checked, and its hash where the call sends one (md5 of the parameters sorted by name + the salt).

    python3 stubs/server/server.py [--port N] [--data DIR]     (port 0 picks a free one; the first line printed is
                                                                "PORT <n>")
"""
import argparse
import email.parser
import email.policy
import hashlib
import json
import math
import os
import random
import struct
import sys
import threading
import time
import uuid
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HASH_SALT = "HASH_SALT_PLACEHOLDER"  # the app's own salt constant (BaseAPI.HASH_SALT)
HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()
DB = {}
DATA = None
SEED = {}
NO_KEY = {"/profile/sms_login_code", "/profile/sms_login_confirm", "/audio/get_server", "/image/get_server",
          "/upload_image", "/upload_audio", "/android_log/upload.php"}


BASE = [""]   # this host as the current call reached it (calls run one at a time under LOCK)


class ApiError(Exception):
    pass


def log(msg):
    print(msg, flush=True)


def now():
    return int(time.time())


# ---------------------------------------------------------------- store

def load(data_dir):
    global DATA, SEED
    DATA = data_dir
    os.makedirs(os.path.join(DATA, "files"), exist_ok=True)
    with open(os.path.join(HERE, "seed.json")) as f:
        SEED = json.load(f)
    path = os.path.join(DATA, "db.json")
    if os.path.exists(path):
        with open(path) as f:
            DB.update(json.load(f))
    for k in ("users", "keys", "codes", "posts", "comments", "images", "audios", "notifications", "messages", "images_chat"):
        DB.setdefault(k, {})
    for k in ("follows", "declined", "likes", "subscriptions", "guests", "blocks", "checkins", "bought", "user_gifts",
              "mylist", "sent_gifts", "deleted_dialogs"):
        DB.setdefault(k, [])
    DB.setdefault("seq", 100)
    for item in SEED["gifts"] + SEED["stickers"]:   # catalogue art: one solid square each
        name = os.path.basename(item["image"])
        png = os.path.join(DATA, "files", name)
        if not os.path.exists(png):
            with open(png, "wb") as f:
                f.write(solid_png(64, 64, (random.randrange(60, 220), random.randrange(60, 220), 200)))


def save():
    tmp = os.path.join(DATA, "db.json.tmp")
    with open(tmp, "w") as f:
        json.dump(DB, f)
    os.replace(tmp, os.path.join(DATA, "db.json"))


def next_id():
    DB["seq"] += 1
    return DB["seq"]


def solid_png(w, h, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------- relations

def user(uid):
    u = DB["users"].get(str(uid))
    if u is None:
        raise ApiError("User not found")
    return u


def follows(a, b):
    return [a, b] in DB["follows"]


def is_friend(me, other):
    if me == other:
        return 4
    if follows(me, other) and follows(other, me):
        return 2
    if follows(me, other):
        return 3
    if follows(other, me):
        return 5 if [me, other] in DB["declined"] else 1
    return 0


def friends_of(uid):
    return [int(u) for u in DB["users"] if follows(uid, int(u)) and follows(int(u), uid)]


def followers_of(uid):
    return [int(u) for u in DB["users"] if follows(int(u), uid) and not follows(uid, int(u))]


def short(uid, me, anonim=0):
    u = user(uid)
    if anonim:
        return {"uid": 0, "name": "", "surname": "", "sex": 2, "status": "", "avatar": "", "avatar_small": "",
                "avatar_date": 0, "is_friend": 0, "date": u["date"], "birthday": 0, "block": 0, "movement": 0,
                "country_name": "", "city_name": "", "lat": 0, "lon": 0}
    city = city_of(u.get("city_id", 0))
    return {"uid": u["uid"], "name": u["name"], "surname": u["surname"], "sex": u["sex"], "status": u["status"],
            "country_name": city and country_of(city["country_id"])["name"] or "",
            "city_name": city and city["city_name"] or "", "avatar": u["avatar"], "avatar_small": u["avatar_small"],
            "avatar_date": u["avatar_date"], "lat": u.get("lat", 0), "lon": u.get("lon", 0),
            "is_friend": is_friend(me, uid), "date": u["date"], "birthday": u["birthday"],
            "block": 1 if [me, uid] in DB["blocks"] else 0, "movement": u.get("movement", 0)}


def full(uid, me):
    u = user(uid)
    d = short(uid, me)
    city = city_of(u.get("city_id", 0))
    fr, fo = friends_of(uid), followers_of(uid)
    imgs = [i for i in DB["images"].values() if i["uid"] == uid]
    gifts = [g for g in DB["user_gifts"] if g["to"] == uid]
    posts = [p for p in DB["posts"].values() if p["uid"] == uid]
    d.update({"about_me": u["about_me"], "city_id": u.get("city_id", 0),
              "country_id": city["country_id"] if city else 0, "avatar_id": u["avatar_id"],
              "growth": u["growth"], "weight": u["weight"], "admin": 0, "income": u["income"] or 0,
              "last_audio": audio_json(u["last_audio"], me) if u.get("last_audio") else None,
              "live_with": u["live_with"], "auto_speed": "", "auto_model": u["auto_model"],
              "phone_model": u["phone_model"], "phone": u["phone"] if uid == me else "",
              "privacy_settings": u["privacy_settings"], "friends_count": len(fr), "subscribers_count": len(fo),
              "images_count": len(imgs), "gifts_count": len(gifts),
              "friends": [short(f, me) for f in fr[:10]], "subscribers": [short(f, me) for f in fo[:10]],
              "gifts": [gift_json(g, me) for g in sorted(gifts, key=lambda g: -g["date"])[:10]],
              "images": [image_json(i, me) for i in sorted(imgs, key=lambda i: -i["date"])[:10]],
              "posts": [post_json(p, me) for p in sorted(posts, key=lambda p: -p["date"])[:10]],
              "server_time": now(), "rating": u["rating"], "coins": u["coins"],
              "show_on_map": u.get("show_on_map", 1), "socials": u.get("socials", {})})
    return d


def city_of(cid):
    return next((c for c in SEED["cities"] if c["city_id"] == cid), None)


def country_of(cid):
    return next((c for c in SEED["countries"] if c["country_id"] == cid), {"name": ""})


def liked(kind, iid, me):
    return next((l["v"] for l in DB["likes"] if l["kind"] == kind and l["id"] == iid and l["uid"] == me), 0)


def like_fields(kind, iid, me):
    ls = [l for l in DB["likes"] if l["kind"] == kind and l["id"] == iid]
    return {"like": liked(kind, iid, me), "likes_count": sum(1 for l in ls if l["v"] == 1),
            "dislikes_count": sum(1 for l in ls if l["v"] == -1)}


def image_json(i, me):
    d = {"image_id": i["id"], "image": i["image"], "image_small": i["image_small"], "date": i["date"],
         "aspect": i["aspect"], "image_aspect": i["aspect"], "comment_count": 0}
    d.update(like_fields("image", i["id"], me))
    d["like"] = 1 if d["like"] == 1 else 0
    return d


def audio_json(aid, me):
    a = DB["audios"].get(str(aid))
    if a is None:
        return None
    return {"audio_id": a["id"], "name": a["name"], "file": a["file"], "duration": a["duration"], "date": a["date"],
            "added": 1 if [me, a["id"]] in DB["mylist"] else 0}


def venue_json(v, me):
    here = [c["uid"] for c in DB["checkins"] if c["venue_id"] == v["venue_id"]]
    d = dict(v)
    d.update({"users_count": len(here), "users": [short(u, me) for u in here[:10]],
              "is_checkin": 1 if me in here else 0})
    return d


def venue(vid):
    v = next((v for v in SEED["venues"] if v["venue_id"] == vid), None)
    if v is None:
        raise ApiError("Venue not found")
    return v


def post_json(p, me):
    d = {"post_id": p["id"], "text": p["text"], "image": p["image"], "image_small": p["image_small"],
         "lat": p["lat"], "lon": p["lon"], "audio": audio_json(p["audio_id"], me) if p["audio_id"] else None,
         "date": p["date"], "date_sort": p["date"], "complaint": 1 if me in p["complaints"] else 0,
         "user": short(p["uid"], me), "venue": venue_json(venue(p["venue_id"]), me) if p["venue_id"] else None,
         "mentions": p["mentions"], "aspect": p["aspect"], "image_aspect": p["aspect"],
         "comment_count": sum(1 for c in DB["comments"].values() if c["post_id"] == p["id"])}
    d.update(like_fields("post", p["id"], me))
    return d


def comment_json(c, me):
    d = {"comment_id": c["id"], "text": c["text"], "image": c["image"], "image_small": c["image_small"],
         "audio": audio_json(c["audio_id"], me) if c["audio_id"] else None, "date": c["date"],
         "complaint": 1 if me in c["complaints"] else 0, "user": short(c["uid"], me), "comment_count": 0,
         "aspect": c["aspect"], "image_aspect": c["aspect"]}
    d.update(like_fields("comment", c["id"], me))
    return d


def catalogue(item):
    """A catalogue entry with its art's address on this host (seed.json holds paths only)."""
    d = dict(item, image=BASE[0] + item["image"])
    if "image_small" in item:
        d["image_small"] = BASE[0] + item["image_small"]
    return d


def gift_json(g, me):
    cat = next(c for c in SEED["gifts"] if c["gift_id"] == g["gift_id"])
    d = catalogue(cat)
    d.update({"text": g["text"], "anonim": g["anonim"], "date": g["date"],
              "user": short(g["from"], me, g["anonim"])})
    return d


def notify(uid, kind, frm, post_id=None, comment_id=None, image_id=None):
    if uid == frm:
        return
    nid = next_id()
    DB["notifications"][str(nid)] = {"id": nid, "uid": uid, "type": kind, "from": frm, "post_id": post_id,
                                     "comment_id": comment_id, "image_id": image_id, "date": now(), "read": 0}


def page(items, q, count=20):
    off = int(q.get("offset") or 0)
    n = int(q.get("count") or count)
    return items[off:off + n]


def balance_charge(u, price, price_type):
    field = "coins" if int(price_type) == 1 else "rating"
    if u[field] < price:
        raise ApiError("Not enough " + field)
    u[field] -= price


# ---------------------------------------------------------------- endpoints: profile

def sms_login_code(q, me, files):
    phone = q.get("phone") or ""
    if not phone.isdigit() or len(phone) < 6:
        raise ApiError("Wrong phone number")
    code = "%04d" % random.randrange(10000)
    DB["codes"][phone] = code
    log("SMS to +%s: your code is %s" % (phone, code))
    return 1


def sms_login_confirm(q, me, files):
    phone, code = q.get("phone") or "", q.get("code") or ""
    if not code or DB["codes"].get(phone) != code:
        raise ApiError("Wrong code")
    del DB["codes"][phone]
    u = next((u for u in DB["users"].values() if u["phone"] == phone), None)
    if u is None:
        uid = next_id()
        u = {"uid": uid, "phone": phone, "name": "", "surname": "", "sex": 2, "status": "", "birthday": 0,
             "about_me": "", "city_id": 0, "growth": 0, "weight": 0, "income": 0, "live_with": 0,
             "auto_model": "", "phone_model": q.get("phone_model") or "", "privacy_settings": 0, "avatar_id": 0,
             "avatar": "", "avatar_small": "", "avatar_date": 0, "date": now(), "lang": q.get("language") or "",
             "coins": SEED["start_balance"]["coins"], "rating": SEED["start_balance"]["rating"], "last_audio": None,
             "push_token": "", "socials": {}}
        DB["users"][str(uid)] = u
    key = uuid.uuid4().hex
    DB["keys"][key] = u["uid"]
    XMPP.account(u["uid"], key)
    return {"key": key, "user": full(u["uid"], u["uid"]), "date": now()}


def profile_get(q, me, files):
    uid = int(q.get("uid") or me)
    if uid != me and [me, uid] not in DB["guests"]:
        DB["guests"].append([me, uid])
    return full(uid, me)


def short_user_info(q, me, files):
    return short(int(q["uid"]), me)


def profile_update(q, me, files):
    u = user(me)
    for k in ("lang", "push_token", "status", "name", "surname", "about_me", "auto_model", "phone_model"):
        if k in q:
            u[k] = q[k]
    for k in ("birthday", "sex", "city_id", "growth", "weight", "income", "live_with", "privacy_settings"):
        if k in q:
            u[k] = int(q[k])
    if "last_audio" in q:
        u["last_audio"] = int(q["last_audio"]) or None
    return 1


def get_countries(q, me, files):
    s = (q.get("query") or "").lower()
    return page([c for c in SEED["countries"] if c["name"].lower().startswith(s)], q)


def get_cities(q, me, files):
    s = (q.get("query") or "").lower()
    cid = int(q.get("country_id") or 0)
    return page([c for c in SEED["cities"] if (not cid or c["country_id"] == cid)
                 and c["city_name"].lower().startswith(s)], q)


def get_notifications(q, me, files):
    return {"notReadMessages": sum(1 for m in DB["messages"].values() if m["to"] == me and m["status"] < 2
                                   and [me, m["id"]] not in DB["deleted_dialogs"]),
            "notReadNotifications": sum(1 for n in DB["notifications"].values() if n["uid"] == me and not n["read"]),
            "notConfirmedFriends": sum(1 for u in followers_of(me) if is_friend(me, u) == 1)}


def block(q, me, files):
    pair = [me, int(q["uid"])]
    if pair in DB["blocks"]:
        DB["blocks"].remove(pair)
    else:
        DB["blocks"].append(pair)
    return 1


def get_purchases(q, me, files):
    return SEED["purchases"].get(str(int(q.get("type") or 0)), [])


def purchase(q, me, files):
    # The store reports what was bought as its purchase data (JSON with productId); the signature is the store's.
    try:
        data = json.loads(q.get("data") or "")
        sku = data["productId"]
    except (ValueError, KeyError, TypeError):
        raise ApiError("Wrong purchase data")
    if not q.get("signature"):
        raise ApiError("Wrong purchase signature")
    for kind, packs in SEED["purchases"].items():
        for p in packs:
            if p["id"] == sku:
                user(me)["coins" if kind == "1" else "rating"] += p["value"]
                return 1
    raise ApiError("Unknown purchase")


SOCIAL_SITES = ("instagram", "facebook", "twitter", "vk")   # enums.SocialTypes


def social_site(q):
    if q["site"] not in SOCIAL_SITES:
        raise ApiError("Unknown site")
    return q["site"]


def connect(q, me, files):
    # No network provider to ask here: the access token stands for the account id it would report.
    site, token = social_site(q), q["access_token"]
    if not token:
        raise ApiError("Wrong access token")
    user(me).setdefault("socials", {})[site] = token
    return {"id": token}


def disconnect(q, me, files):
    user(me).setdefault("socials", {}).pop(social_site(q), None)
    return 1


# ---------------------------------------------------------------- friends

def friends_get(q, me, files):
    uid = int(q.get("uid") or me)
    kind = int(q.get("type") or 0)
    if q.get("phones"):
        DB.setdefault("contacts", {})[str(me)] = json.loads(q["phones"])
    if kind == 1:
        ids = [g[0] for g in reversed(DB["guests"]) if g[1] == uid]
    elif kind == 2:
        ids = followers_of(uid)
    elif kind == 3:
        phones = DB.get("contacts", {}).get(str(me), [])
        ids = [u["uid"] for u in DB["users"].values() if u["uid"] != me and u["phone"]
               and any(p.endswith(u["phone"][-10:]) or u["phone"].endswith(p[-10:]) for p in phones if p)
               and is_friend(me, u["uid"]) in (0, 5)]
    else:
        ids = friends_of(uid)
    users = [short(i, me) for i in ids]
    s = (q.get("search") or "").lower()
    if s:
        users = [u for u in users if s in (u["name"] + " " + u["surname"]).lower()]
    return page(users, q)


def search_users(q, me, files):
    s = (q.get("query") or "").lower()
    return page([short(u["uid"], me) for u in DB["users"].values() if u["uid"] != me
                 and s in (u["name"] + " " + u["surname"]).lower()], q)


def friends_add(q, me, files):
    uid = int(q["uid"])
    user(uid)
    if uid == me:
        raise ApiError("Can't add yourself")
    if [uid, me] in DB["blocks"]:
        raise ApiError("This user has blocked you")
    if not follows(me, uid):
        DB["follows"].append([me, uid])
        if [uid, me] in DB["declined"]:     # a new request is no longer a declined one
            DB["declined"].remove([uid, me])
    return 1


def friends_remove(q, me, files):
    uid = int(q["uid"])
    state = is_friend(me, uid)
    if state == 2:
        DB["follows"].remove([me, uid])
        DB["follows"].remove([uid, me])
    elif state == 3:
        DB["follows"].remove([me, uid])
    elif state == 1:
        DB["declined"].append([me, uid])
    return 1


# ---------------------------------------------------------------- audio

def audio_get(q, me, files):
    return page([audio_json(a, me) for m, a in reversed(DB["mylist"]) if m == me], q)


def audio_search(q, me, files):
    s = (q.get("query") or "").lower()
    return page([audio_json(a["id"], me) for a in DB["audios"].values() if s in a["name"].lower()], q)


def audio_get_by_id(q, me, files):
    return audio_json(int(q["audio_id"]), me) or raise_(ApiError("Track not found"))


def audio_add(q, me, files):
    aid = int(q["audio_id"])
    if str(aid) not in DB["audios"]:
        raise ApiError("Track not found")
    if [me, aid] not in DB["mylist"]:
        DB["mylist"].append([me, aid])
    return 1


def audio_remove(q, me, files):
    pair = [me, int(q["audio_id"])]
    if pair in DB["mylist"]:
        DB["mylist"].remove(pair)
    return 1


def audio_upload(q, me, files):
    aid = next_id()
    DB["audios"][str(aid)] = {"id": aid, "name": q.get("name") or "", "file": q["url"],
                              "duration": float(q.get("duration") or 0), "date": now(), "uid": me}
    DB["mylist"].append([me, aid])
    return audio_json(aid, me)


def raise_(e):
    raise e


# ---------------------------------------------------------------- uploads (the upload host)

def get_server_image(q, me, files, base):
    return {"name": base + "/upload_image?hash=" + uuid.uuid4().hex}


def get_server_audio(q, me, files, base):
    return {"name": base + "/upload_audio?hash=" + uuid.uuid4().hex}


def store_file(part, ext):
    name = uuid.uuid4().hex + ext
    with open(os.path.join(DATA, "files", name), "wb") as f:
        f.write(part["data"])
    return name


def png_aspect(data):
    if data[:8] == b"\x89PNG\r\n\x1a\n":
        w, h = struct.unpack(">II", data[16:24])
        return w / float(h)
    i = 2
    while data[:2] == b"\xff\xd8" and i < len(data) - 9:       # JPEG: find a start-of-frame marker
        marker, ln = data[i + 1], struct.unpack(">H", data[i + 2:i + 4])[0]
        if marker in (0xC0, 0xC1, 0xC2):
            h, w = struct.unpack(">HH", data[i + 5:i + 9])
            return w / float(h)
        i += 2 + ln
    return 1.0


def upload_image(q, me, files, base):
    part = files.get("image")
    if part is None:
        raise ApiError("No image")
    name = store_file(part, os.path.splitext(part["filename"] or "")[1] or ".jpg")
    return {"name": name, "server": "1", "aspect": png_aspect(part["data"])}


def upload_audio(q, me, files, base):
    part = files.get("audio")
    if part is None:
        raise ApiError("No audio")
    title = os.path.splitext(part["filename"] or "track")[0]
    name = store_file(part, os.path.splitext(part["filename"] or "")[1] or ".mp3")
    return {"name": title, "duration": audio_duration(part["data"]), "url": base + "/files/" + name}


def audio_duration(data):
    if data[:4] == b"RIFF" and data[8:12] == b"WAVE":        # WAV: bytes of data / byte rate
        rate = struct.unpack("<I", data[28:32])[0]
        return round(max(len(data) - 44, 0) / float(rate or 1), 2)
    return round(len(data) * 8 / 128000.0, 2)                 # other files: assume 128 kbit/s


def crash_log(q, me, files, base):
    if not q.get("stacktrace"):
        raise ApiError("No stacktrace")
    name = store_file({"data": q["stacktrace"].encode("utf-8")}, ".log")
    log("crash log %s received as files/%s" % (q.get("filename") or "", name))
    return 1


# ---------------------------------------------------------------- images

def image_url(name, base):
    return base + "/files/" + name


def image_add(q, me, files, base, chat=False):
    if not os.path.exists(os.path.join(DATA, "files", os.path.basename(q.get("image") or "?"))):
        raise ApiError("Image not uploaded")
    iid = next_id()
    i = {"id": iid, "uid": me, "image": image_url(q["image"], base), "image_small": image_url(q["image"], base),
         "aspect": float(q.get("aspect") or 1), "date": now()}
    DB["images_chat" if chat else "images"][str(iid)] = i
    return i


def images_add(q, me, files, base):
    return image_json(image_add(q, me, files, base), me)


def images_get(q, me, files):
    uid = int(q.get("uid") or me)
    return page([image_json(i, me) for i in sorted(DB["images"].values(), key=lambda i: -i["date"])
                 if i["uid"] == uid], q)


def own_image(q, me):
    i = DB["images"].get(str(int(q["image_id"])))
    if i is None or i["uid"] != me:
        raise ApiError("Image not found")
    return i


def image_like(q, me, files):
    iid = int(q["image_id"])
    if str(iid) not in DB["images"]:
        raise ApiError("Image not found")
    rec = next((l for l in DB["likes"] if l["kind"] == "image" and l["id"] == iid and l["uid"] == me), None)
    if rec:
        DB["likes"].remove(rec)
    else:
        DB["likes"].append({"kind": "image", "id": iid, "uid": me, "v": 1})
        notify(DB["images"][str(iid)]["uid"], 1, me, image_id=iid)
    return 1


def set_avatar(q, me, files):
    i = own_image(q, me)
    u = user(me)
    u.update({"avatar": i["image"], "avatar_small": i["image_small"], "avatar_id": i["id"], "avatar_date": now()})
    return 1


def image_remove(q, me, files):
    i = own_image(q, me)
    del DB["images"][str(i["id"])]
    u = user(me)
    if u["avatar_id"] == i["id"]:
        u.update({"avatar": "", "avatar_small": "", "avatar_id": 0, "avatar_date": now()})
    return 1


# ---------------------------------------------------------------- gifts and stickers

def gift_get_all(q, me, files):
    return page([catalogue(g) for g in SEED["gifts"]], q, 100)


def gift_get(q, me, files):
    uid = int(q.get("uid") or me)
    return page([gift_json(g, me) for g in sorted(DB["user_gifts"], key=lambda g: -g["date"]) if g["to"] == uid], q)


def gift_send(q, me, files):
    cat = next((c for c in SEED["gifts"] if c["gift_id"] == int(q["gift_id"])), None)
    if cat is None:
        raise ApiError("Gift not found")
    to = int(q["uid"])
    user(to)
    balance_charge(user(me), cat["price"], cat["price_type"])
    gid = next_id()
    DB["user_gifts"].append({"id": gid, "gift_id": cat["gift_id"], "from": me, "to": to, "text": q.get("text") or "",
                             "anonim": int(q.get("anonim") or 0), "date": now()})
    return {"id": gid}


def sticker_get_all(q, me, files):
    return page([dict(catalogue(s), buy=1 if s["price"] == 0 or [me, s["sticker_id"]] in DB["bought"] else 0)
                 for s in SEED["stickers"]], q, 100)


def sticker_buy(q, me, files):
    s = next((s for s in SEED["stickers"] if s["sticker_id"] == int(q["sticker_id"])), None)
    if s is None:
        raise ApiError("Sticker not found")
    if [me, s["sticker_id"]] in DB["bought"]:
        raise ApiError("Sticker already bought")
    balance_charge(user(me), s["price"], s["price_type"])
    DB["bought"].append([me, s["sticker_id"]])
    return 1


# ---------------------------------------------------------------- map

def distance(lat1, lon1, lat2, lon2):
    p1, p2 = math.radians(lat1), math.radians(lat2)
    a = (math.sin((p2 - p1) / 2) ** 2
         + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2)
    return 6371000 * 2 * math.asin(math.sqrt(a))


def near(lat, lon, lat2, lon2, rng):
    """vision_range is the visible span in degrees (GMapFragment.calculateRange): what lies within it of the centre."""
    return abs(lat2 - lat) <= rng and abs((lon2 - lon + 180) % 360 - 180) <= rng


TIME_RANGES = {0: 15 * 60, 1: 3600, 2: 86400, 3: 7 * 86400}   # Filter.timeRange; others: any time


def map_objects(q, me, files):
    lat, lon, rng = float(q["lat"]), float(q["lon"]), float(q.get("vision_range") or 0)
    horizon = TIME_RANGES.get(int(q.get("time_range") or 4))
    users = []
    for u in DB["users"].values():
        if "pos_date" not in u or not u.get("show_on_map", 1):
            continue
        if rng and not near(lat, lon, u["lat"], u["lon"], rng):
            continue
        if horizon and now() - u["pos_date"] > horizon:
            continue
        if q.get("only_friends") == "1" and is_friend(me, u["uid"]) != 2 and u["uid"] != me:
            continue
        if q.get("city_id") and u.get("city_id") != int(q["city_id"]):
            continue
        if q.get("sex") is not None and u["sex"] != int(q["sex"]):
            continue
        age = (now() - u["birthday"]) // (365 * 86400) if u["birthday"] else None
        if q.get("age_from") and (age is None or age < int(q["age_from"])):
            continue
        if q.get("age_to") and (age is None or age > int(q["age_to"])):
            continue
        users.append(short(u["uid"], me))
    venues = [venue_json(v, me) for v in SEED["venues"] if not rng or near(lat, lon, v["lat"], v["lon"], rng)]
    return {"users": users[:int(q.get("count") or 20)], "venues": venues}


def map_venues(q, me, files):
    if q.get("search"):
        s = q["search"].lower()
        found = [v for v in SEED["venues"] if s in v["name"].lower() or s in v["address"].lower()]
        return [dict(venue_json(v, me), distance=0) for v in found]
    lat, lon = float(q["lat"]), float(q["lon"])
    vs = [dict(venue_json(v, me), distance=distance(lat, lon, v["lat"], v["lon"])) for v in SEED["venues"]]
    return sorted(vs, key=lambda v: v["distance"])


def map_venue(q, me, files):
    return venue_json(venue(q["venue_id"]), me)


def venue_users(q, me, files):
    venue(q["venue_id"])
    return page([short(c["uid"], me) for c in DB["checkins"] if c["venue_id"] == q["venue_id"]], q)


def checkin(q, me, files):
    venue(q["venue_id"])
    DB["checkins"] = [c for c in DB["checkins"] if c["uid"] != me]
    DB["checkins"].append({"uid": me, "venue_id": q["venue_id"], "date": now()})
    return 1


def cancel_checkin(q, me, files):
    DB["checkins"] = [c for c in DB["checkins"] if not (c["uid"] == me and c["venue_id"] == q["venue_id"])]
    return 1


def set_position(q, me, files):
    u = user(me)
    speed = float(q.get("speed") or 0)
    u.update({"lat": float(q["lat"]), "lon": float(q["lon"]), "speed": speed, "pos_date": now(),
              "loc_frequency": int(q.get("loc_frequency") or 0),
              "movement": 1 if speed >= 1 else 0})   # 1: on the move (GMapFragment draws the *_speed pin)
    return 1


# ---------------------------------------------------------------- posts

def posts_get_all(q, me, files):
    ps = list(DB["posts"].values())
    if q.get("uid"):
        ps = [p for p in ps if p["uid"] == int(q["uid"])]
    if q.get("hashtag"):
        tag = q["hashtag"].lstrip("#").lower()
        ps = [p for p in ps if tag in p["tags"]]
    if q.get("city_id"):
        ps = [p for p in ps if user(p["uid"]).get("city_id") == int(q["city_id"])]
    if q.get("sex") is not None:
        ps = [p for p in ps if user(p["uid"])["sex"] == int(q["sex"])]
    for k, cmp in (("age_from", lambda a, v: a >= v), ("age_to", lambda a, v: a <= v)):
        if q.get(k):
            ps = [p for p in ps if user(p["uid"])["birthday"]
                  and cmp((now() - user(p["uid"])["birthday"]) // (365 * 86400), int(q[k]))]
    if q.get("sort") == "2":
        ps.sort(key=lambda p: (-sum(l["v"] for l in DB["likes"] if l["kind"] == "post" and l["id"] == p["id"]),
                               -p["date"], -p["id"]))
    else:
        ps.sort(key=lambda p: (-p["date"], -p["id"]))
        if int(q.get("from_date") or 0):
            ps = [p for p in ps if p["date"] < int(q["from_date"])]
    if "offset" not in q:
        return [post_json(p, me) for p in ps[:int(q.get("count") or 20)]]
    return [post_json(p, me) for p in page(ps, q)]


def post(q):
    p = DB["posts"].get(str(int(q["post_id"])))
    if p is None:
        raise ApiError("Post not found")
    return p


def post_get(q, me, files):
    return post_json(post(q), me)


def attached_image(q, base):
    if not q.get("image"):
        return "", "", 1.0
    if not os.path.exists(os.path.join(DATA, "files", os.path.basename(q["image"]))):
        raise ApiError("Image not uploaded")
    url = image_url(q["image"], base)
    return url, url, float(q.get("aspect") or 1)


def post_create(q, me, files, base):
    text = q.get("text") or ""
    img, small, aspect = attached_image(q, base)
    if not text.strip() and not img and not q.get("audio_id"):
        raise ApiError("The post is empty")
    u = user(me)
    v = venue(q["venue_id"]) if q.get("venue_id") else None
    located = q.get("enable_location") == "1"
    pid = next_id()
    tags = [t.lstrip("#").lower() for t in (q.get("tags") or "").split(",") if t.strip()]
    p = {"id": pid, "uid": me, "text": text, "image": img or None, "image_small": small or None, "aspect": aspect,
         "audio_id": int(q["audio_id"]) if q.get("audio_id") else None, "venue_id": v and v["venue_id"],
         "lat": (v["lat"] if v else u.get("lat", 0)) if located else 0,
         "lon": (v["lon"] if v else u.get("lon", 0)) if located else 0,
         "mentions": q.get("mentions") or "", "tags": tags, "date": now(), "complaints": []}
    DB["posts"][str(pid)] = p
    DB["subscriptions"].append([me, pid])
    for m in json.loads(q.get("mentions") or "[]"):
        if isinstance(m, dict) and m.get("uid"):
            notify(int(m["uid"]), 4, me, post_id=pid)
    return post_json(p, me)


def get_hashtags(q, me, files):
    s = (q.get("hashtag") or "").lstrip("#").lower()
    tags = sorted({t for p in DB["posts"].values() for t in p["tags"] if t.startswith(s)})
    return page(tags, q)


def post_remove(q, me, files):
    p = post(q)
    if p["uid"] != me:
        raise ApiError("Not your post")
    del DB["posts"][str(p["id"])]
    for cid in [k for k, c in DB["comments"].items() if c["post_id"] == p["id"]]:
        del DB["comments"][cid]
    return 1


def complaint(q, me, files):
    p = post(q)
    if me not in p["complaints"]:
        p["complaints"].append(me)
    set_like("post", p["id"], me, -1)
    return 1


def comment(q):
    c = DB["comments"].get(str(int(q["comment_id"])))
    if c is None:
        raise ApiError("Comment not found")
    return c


def complaint_comment(q, me, files):
    c = comment(q)
    if me not in c["complaints"]:
        c["complaints"].append(me)
    set_like("comment", c["id"], me, -1)
    return 1


def set_like(kind, iid, me, v):
    DB["likes"] = [l for l in DB["likes"] if not (l["kind"] == kind and l["id"] == iid and l["uid"] == me)]
    if v:
        DB["likes"].append({"kind": kind, "id": iid, "uid": me, "v": v, "date": now()})


def like_post(q, me, files):
    p = post(q)
    v = int(q["like"])
    if v not in (1, -1):
        raise ApiError("Wrong like")
    set_like("post", p["id"], me, 0 if liked("post", p["id"], me) == v else v)
    if v == 1:
        notify(p["uid"], 6, me, post_id=p["id"])
    d = post_json(p, me)
    return {k: d[k] for k in ("likes_count", "dislikes_count", "comment_count")}


def like_comment(q, me, files):
    c = comment(q)
    v = int(q["like"])
    if v not in (1, -1):
        raise ApiError("Wrong like")
    set_like("comment", c["id"], me, 0 if liked("comment", c["id"], me) == v else v)
    d = comment_json(c, me)
    return {"likes_count": d["likes_count"], "dislikes_count": d["dislikes_count"], "comment_count": 0}


def add_comment(q, me, files, base):
    p = post(q)
    img, small, aspect = attached_image(q, base)
    if not (q.get("text") or "").strip() and not img and not q.get("audio_id"):
        raise ApiError("The comment is empty")
    cid = next_id()
    c = {"id": cid, "post_id": p["id"], "uid": me, "text": q.get("text") or "", "image": img or None,
         "image_small": small or None, "aspect": aspect, "date": now(), "complaints": [],
         "audio_id": int(q["audio_id"]) if q.get("audio_id") else None}
    DB["comments"][str(cid)] = c
    notify(p["uid"], 2, me, post_id=p["id"], comment_id=cid)
    for s_uid, s_pid in DB["subscriptions"]:
        if s_pid == p["id"] and s_uid != p["uid"]:
            notify(s_uid, 5, me, post_id=p["id"], comment_id=cid)
    return comment_json(c, me)


def remove_comment(q, me, files):
    c = comment(q)
    if me not in (c["uid"], DB["posts"].get(str(c["post_id"]), {}).get("uid")):
        raise ApiError("Not your comment")
    del DB["comments"][str(c["id"])]
    return 1


def get_comments(q, me, files):
    p = post(q)
    cs = sorted((c for c in DB["comments"].values() if c["post_id"] == p["id"]), key=lambda c: (-c["date"], -c["id"]))
    return [comment_json(c, me) for c in page(cs, q)]


def subscribe(q, me, files):
    p = post(q)
    DB["subscriptions"] = [s for s in DB["subscriptions"] if s != [me, p["id"]]]
    if q.get("subscribe") == "1":
        DB["subscriptions"].append([me, p["id"]])
    return 1


def is_subscribe(q, me, files):
    return {"subcribe": 1 if [me, post(q)["id"]] in DB["subscriptions"] else 0}


def post_notifications(q, me, files):
    ns = sorted((n for n in DB["notifications"].values() if n["uid"] == me), key=lambda n: -n["id"])
    if int(q.get("from_id") or 0):
        ns = [n for n in ns if n["id"] < int(q["from_id"])]
    out = []
    for n in page(ns, q):
        n["read"] = 1
        p = DB["posts"].get(str(n["post_id"]))
        c = DB["comments"].get(str(n["comment_id"]))
        i = DB["images"].get(str(n["image_id"]))
        out.append({"id": n["id"], "type": n["type"], "date": n["date"], "post": p and post_json(p, me),
                    "post_comment": c and comment_json(c, me), "from_users": [short(n["from"], me)],
                    "image": i and image_json(i, me)})
    return out


def friendsfeed(q, me, files):
    fr = set(friends_of(me))
    items = [{"type": 0, "date": p["date"], "post": post_json(p, me), "user": short(p["uid"], me)}
             for p in DB["posts"].values() if p["uid"] in fr]
    items += [{"type": 1, "date": l.get("date", 0), "user": short(l["uid"], me),
               "posts": [post_json(DB["posts"][str(l["id"])], me)]}
              for l in DB["likes"] if l["kind"] == "post" and l["v"] == 1 and l["uid"] in fr
              and str(l["id"]) in DB["posts"]]
    items += [{"type": 2, "date": i["date"], "user": short(i["uid"], me), "image": image_json(i, me)}
              for i in DB["images"].values() if i["uid"] in fr]
    if q.get("hashtag"):
        tag = q["hashtag"].lstrip("#").lower()
        items = [it for it in items if it["type"] == 0 and tag in DB["posts"][str(it["post"]["post_id"])]["tags"]]
    items.sort(key=lambda it: -it["date"])
    if int(q.get("from_date") or 0):
        items = [it for it in items if it["date"] < int(q["from_date"])]
    return page(items, q)


# ---------------------------------------------------------------- messages

def message_json(m, me):
    d = dict(m["content"])
    d.update({"id": m["id"], "status": m["status"], "date": m["date"], "dir": 1 if m["from"] == me else 0})
    return d


def local_anonim(m, me):
    """A message's anonim as the app sees it from me's side: 1 when I am the anonymous one, 2 when the partner is."""
    return 0 if not m["anonim"] else 1 if m["anonim_from"] == me else 2


def dialog_messages(me, peer, anonim):
    return [m for m in DB["messages"].values() if local_anonim(m, me) == anonim
            and {m["from"], m["to"]} == {me, peer} and [me, m["id"]] not in DB["deleted_dialogs"]]


def get_dialogs(q, me, files):
    peers = {}
    for m in DB["messages"].values():
        if me in (m["from"], m["to"]) and [me, m["id"]] not in DB["deleted_dialogs"]:
            peer = m["to"] if m["from"] == me else m["from"]
            key = (peer, local_anonim(m, me))
            if key not in peers or m["date"] >= peers[key]["date"]:
                peers[key] = m
    out = []
    for (peer, anonim), last in sorted(peers.items(), key=lambda kv: -kv[1]["date"]):
        out.append({"id": peer, "anonim": anonim, "date": last["date"], "last_msg": message_json(last, me),
                    "user": dict(short(peer, me, anonim == 2), uid=peer),   # the uid to write back to
                    "not_read_messages": sum(1 for m in dialog_messages(me, peer, anonim)
                                             if m["to"] == me and m["status"] < 2)})
    return page(out, q)


def get_messages(q, me, files):
    peer, anonim = int(q["uid"]), int(q.get("anonim") or 0)
    ms = sorted(dialog_messages(me, peer, anonim), key=lambda m: -m["date"])
    if int(q.get("time") or 0):
        ms = [m for m in ms if m["date"] < int(q["time"])]
    return [message_json(m, me) for m in page(ms, q)]


def delete_dialog(q, me, files):
    for m in dialog_messages(me, int(q["uid"]), int(q.get("anonim") or 0)):
        DB["deleted_dialogs"].append([me, m["id"]])
    return 1


def read_dialog(q, me, files):
    for m in dialog_messages(me, int(q["uid"]), 0):
        if m["to"] == me:
            m["status"] = 2
    return 1


def message_add_image(q, me, files, base):
    i = image_add(q, me, files, base, chat=True)
    return {"image_id": i["id"], "image": i["image"], "image_small": i["image_small"], "date": i["date"],
            "aspect": i["aspect"]}


def message_delete_image(q, me, files):
    i = DB["images_chat"].get(str(int(q["image_id"])))
    if i is None or i["uid"] != me:
        raise ApiError("Image not found")
    del DB["images_chat"][str(i["id"])]
    return 1


class XMPP:
    """Hook for the chat server: a signed-in user's account is made where a command is set (WELINE_XMPP_REGISTER,
    run as `<command> <uid> <password>`); messages it reports arrive at /xmpp/message."""

    @staticmethod
    def account(uid, key):
        cmd = os.environ.get("WELINE_XMPP_REGISTER")
        if cmd:
            os.system("%s %d %s" % (cmd, uid, key))


# ---------------------------------------------------------------- routing

ROUTES = {
    "/profile/sms_login_code": sms_login_code, "/profile/sms_login_confirm": sms_login_confirm,
    "/profile/get": profile_get, "/profile/get_short_user_info": short_user_info, "/profile/update": profile_update,
    "/profile/get_countries": get_countries, "/profile/get_cities": get_cities,
    "/profile/get_notifications": get_notifications, "/profile/block": block,
    "/profile/get_purchases": get_purchases, "/profile/purchase": purchase,
    "/profile/connect": connect, "/profile/disconnect": disconnect,
    "/friends/get": friends_get, "/friends/search_users": search_users, "/friends/add": friends_add,
    "/friends/remove": friends_remove,
    "/audio/get": audio_get, "/audio/search": audio_search, "/audio/get_by_id": audio_get_by_id,
    "/audio/add": audio_add, "/audio/remove": audio_remove, "/audio/upload": audio_upload,
    "/image/get": images_get, "/image/like": image_like, "/image/setAsAvatar": set_avatar,
    "/image/remove": image_remove,
    "/gift/get_all": gift_get_all, "/gift/get": gift_get, "/gift/send": gift_send,
    "/sticker/get_all": sticker_get_all, "/sticker/buy": sticker_buy,
    "/map/get_objects": map_objects, "/map/get_venues": map_venues, "/map/get_venue": map_venue,
    "/map/get_venue_users": venue_users, "/map/checkin": checkin, "/map/cancel_checkin": cancel_checkin,
    "/map/set_position": set_position,
    "/post/get_all": posts_get_all, "/post/get": post_get, "/post/get_hashtags": get_hashtags,
    "/post/remove": post_remove, "/post/complaint": complaint, "/post/complaint_comment": complaint_comment,
    "/post/like_post": like_post, "/post/like_comment": like_comment, "/post/remove_comment": remove_comment,
    "/post/get_comments": get_comments, "/post/subscribe": subscribe, "/post/is_subscribe": is_subscribe,
    "/post/get_notifications": post_notifications, "/post/get_friendsfeed": friendsfeed,
    "/message/get_dialogs": get_dialogs, "/message/get_messages": get_messages,
    "/message/delete_dialog": delete_dialog, "/message/read_dialog": read_dialog,
    "/message/delete_image": message_delete_image,
}
ROUTES_WITH_BASE = {
    "/image/get_server": get_server_image, "/audio/get_server": get_server_audio, "/upload_image": upload_image,
    "/upload_audio": upload_audio, "/android_log/upload.php": crash_log, "/image/add": images_add,
    "/post/create": post_create, "/post/add_comment": add_comment, "/message/add_image": message_add_image,
}
NO_HASH = {"/message/read_dialog", "/upload_image", "/upload_audio"}


def expected_hash(q):
    names = sorted(k for k in q if k not in ("hash", "phones"))
    text = "".join(q[k] for k in names)
    return hashlib.md5((text + HASH_SALT).encode("utf-8")).hexdigest() if text else None


def parse_multipart(ctype, body):
    msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
        b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + body)
    fields, files = {}, {}
    for part in msg.iter_parts():
        name = part.get_param("name", header="content-disposition")
        filename = part.get_param("filename", header="content-disposition")
        data = part.get_payload(decode=True) or b""
        if filename is not None:
            files[name] = {"filename": filename, "data": data}
        else:
            fields[name] = data.decode("utf-8")
    return fields, files


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s\n" % (fmt % args))

    def do_GET(self):
        self.handle_call(b"")

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.handle_call(self.rfile.read(n) if n else b"")

    def handle_call(self, body):
        url = urlsplit(self.path)
        path = url.path
        if path.startswith("/files/") and self.command == "GET":
            return self.send_file(os.path.basename(path))
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        files = {}
        ctype = self.headers.get("Content-Type") or ""
        if ctype.startswith("multipart/form-data"):
            fields, files = parse_multipart(ctype, body)
            q.update({k: v for k, v in fields.items() if k != "fake"})
        elif ctype.startswith("application/x-www-form-urlencoded"):
            q.update(dict(parse_qsl(body.decode("utf-8"), keep_blank_values=True)))
        base = "http://" + (self.headers.get("Host") or "127.0.0.1")
        try:
            with LOCK:
                BASE[0] = base
                reply = {"status": 1, "response": self.dispatch(path, q, files, base)}
                save()
        except ApiError as e:
            reply = {"status": 0, "error": {"message": str(e)}}
        except KeyError as e:
            if path not in ROUTES and path not in ROUTES_WITH_BASE:
                return self.send_json(404, {"status": 0, "error": {"message": "No such method"}})
            reply = {"status": 0, "error": {"message": "Missing parameter %s" % e}}
        self.send_json(200, reply)

    def dispatch(self, path, q, files, base):
        if path == "/xmpp/message":
            return xmpp_message(q)
        me = None
        if path not in NO_KEY:
            me = DB["keys"].get(q.get("key") or "")
            if me is None:
                raise ApiError("Wrong key, sign in again")
        if "hash" in q and path not in NO_HASH and q["hash"] != expected_hash(q):
            raise ApiError("Wrong hash")
        if path in ROUTES_WITH_BASE:
            return ROUTES_WITH_BASE[path](q, me, files, base)
        return ROUTES[path](q, me, files)

    def send_json(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_file(self, name):
        path = os.path.join(DATA, "files", name)
        if not os.path.exists(path):
            return self.send_json(404, {"status": 0, "error": {"message": "No such file"}})
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def xmpp_message(q):
    """A chat message or receipt that passed through the XMPP server (sent by stubs/xmpp's module)."""
    frm, to = int(q["from"]), int(q["to"])
    anonim = int(q.get("anonim") or 0)
    if q.get("type") in ("delivered", "read"):
        for m in DB["messages"].values():
            if m["to"] == frm and m["from"] == to and local_anonim(m, frm) == anonim \
                    and m["status"] < (1 if q["type"] == "delivered" else 2):
                m["status"] = 1 if q["type"] == "delivered" else 2
        return 1
    content = json.loads(q.get("content") or "{}")
    if content.get("sticker"):  # a sticker travels as its id: the catalogue entry
        content["sticker"] = next((catalogue(s) for s in SEED["stickers"] if s["sticker_id"] == content["sticker"]), None)
    mid = next_id()
    DB["messages"][str(mid)] = {"id": mid, "from": frm, "to": to, "anonim": 1 if anonim else 0,
                                "anonim_from": frm if anonim == 1 else to if anonim == 2 else 0,
                                "date": int(q.get("date") or now()), "status": 0, "content": content}
    return mid


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=int(os.environ.get("WELINE_PORT", "8080")))
    ap.add_argument("--data", default=os.environ.get("WELINE_DATA", os.path.join(HERE, "..", "..", "target", "server")))
    a = ap.parse_args()
    load(a.data)
    srv = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    log("PORT %d" % srv.server_address[1])
    srv.serve_forever()


if __name__ == "__main__":
    main()
