#!/usr/bin/env python3
"""Stand-in for the app's REST API (Python 3 standard library only).

Serves, over HTTPS with the certificate in stubs/tls (the app trusts it as R.raw.https_cert):
  - the API under the base URL https://api.messenger.example/ (port 443 by default):
    api-v3/account/register, confirm-registration, resolve/username, account (GET, DELETE),
    account/config (GET, POST), account/contacts, account/contacts/exists, messages/status,
    push/token, upload/file/{type} (files served back under files/), bing/images/search (and the
    media it finds under media/),
    poll endpoints, stickershop endpoints (catalogue in stubs/rest/catalogue.json);
  - the update host's api-v5/version/from/android (port 8443 by default, values in
    stubs/rest/version.json; a POST of {softFrom, forceFrom} there publishes new ones);
  - the third-party media search APIs (stubs/rest/media.py) on the API port under their own host
    names, with their own certificate (stubs/tls/media.crt), chosen by the name the client asks for;
    so is the wallpaper host (stubs/rest/wallpapers.py).

Registration creates the XMPP account on the local prosody (prosodyctl register) with the user
hash as login and a random password, and the SMS code it would send is printed in the log.
Requests that need authorization carry HTTP Basic with the user hash and that password.
State is kept in DATA_DIR/state.json, uploads in DATA_DIR/uploads/.

  python3 stubs/rest/server.py --data target/servers/rest --prosody-config stubs/xmpp/prosody.cfg.lua
"""

import argparse
import base64
import email.parser
import email.policy
import hashlib
import json
import mimetypes
import os
import re
import secrets
import ssl
import struct
import subprocess
import sys
import threading
import time
import uuid
import zlib
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

import media
import wallpapers

HERE = os.path.dirname(os.path.abspath(__file__))
XMPP_DOMAIN = "messenger.example"
ACCOUNT_PERIOD_DAYS = 365
UPLOAD_TYPES = ("image", "video", "audio", "document", "profile", "wallpaper")
SCOPES = ("EACH", "ONLY_MY_CONTACTS", "NOBODY")


def log(fmt, *args):
    sys.stdout.write("%s %s\n" % (datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ"), fmt % args))
    sys.stdout.flush()


def digits(phone):
    return re.sub(r"\D", "", phone or "")


def platform_signature(phone):
    """The "platform" header of register, as SignInFacade.getHeaderForPlatform makes it."""
    md5_platform = hashlib.md5(b"android_mobile_platform").hexdigest()
    md5_phone = hashlib.md5(phone.encode("utf-8")).hexdigest()
    b64 = base64.b64encode((md5_platform + md5_phone).encode("utf-8")).decode("ascii")
    return hashlib.sha1(b64.encode("utf-8")).hexdigest()


def poll_date(dt):
    """PollManager.SDF: yyyy-MM-dd'T'HH:mm:ss.SSSZ."""
    return dt.strftime("%Y-%m-%dT%H:%M:%S.") + "%03d" % (dt.microsecond // 1000) + dt.strftime("%z")


def png(color_hex, size=64):
    """A square PNG of one colour (the catalogue's sticker pictures)."""
    r, g, b = (int(color_hex[i:i + 2], 16) for i in (0, 2, 4))
    row = b"\x00" + bytes((r, g, b)) * size
    raw = row * size

    def chunk(kind, data):
        c = struct.pack(">I", len(data)) + kind + data
        return c + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


class ApiError(Exception):
    def __init__(self, code, message, field=None):
        super().__init__(message)
        self.code = code
        self.message = message
        self.field = field


class Store:
    """All state, kept in one JSON file and written after every change."""

    def __init__(self, data_dir):
        self.path = os.path.join(data_dir, "state.json")
        self.lock = threading.RLock()
        self.data = {"users": {}, "pending": {}, "polls": {}, "nextPollId": 1, "nextAnswerId": 1,
                     "messageStatus": [], "pushTokens": {}}
        if os.path.exists(self.path):
            with open(self.path) as f:
                self.data.update(json.load(f))

    def save(self):
        tmp = self.path + ".tmp"
        with open(tmp, "w") as f:
            json.dump(self.data, f, indent=1, sort_keys=True)
        os.replace(tmp, self.path)

    def user_by_phone(self, phone):
        for user_hash, user in self.data["users"].items():
            if user["phone"] == digits(phone):
                return user_hash, user
        return None, None


class Prosody:
    """Creates and removes XMPP accounts on the local prosody."""

    def __init__(self, config):
        self.config = os.path.abspath(config) if config else None

    def _run(self, *args, stdin=None):
        if not self.config:
            log("prosody: no --prosody-config, XMPP account not changed: %s", " ".join(args[:2]))
            return
        cmd = ["prosodyctl", "--config", self.config] + list(args)
        env = dict(os.environ)
        env.setdefault("STUBS_DIR", os.path.dirname(HERE))
        res = subprocess.run(cmd, input=stdin, capture_output=True, text=True, env=env, timeout=60)
        if res.returncode != 0:
            raise RuntimeError("prosodyctl %s failed: %s %s" % (args[0], res.stdout.strip(), res.stderr.strip()))

    def register(self, user, password):
        self._run("register", user, XMPP_DOMAIN, password)

    def delete(self, user):
        self._run("deluser", "%s@%s" % (user, XMPP_DOMAIN))


class Api:
    def __init__(self, store, prosody, data_dir, public_url, catalogue, version):
        self.store = store
        self.prosody = prosody
        self.uploads = os.path.join(data_dir, "uploads")
        self.public_url = public_url.rstrip("/") + "/"
        self.catalogue = catalogue
        self.version = version

    # ---- helpers -------------------------------------------------------------------------

    def auth(self, req, required=True):
        """The user hash of the request's HTTP Basic credentials."""
        header = req.headers.get("Authorization", "")
        if header.startswith("Basic "):
            try:
                login, _, password = base64.b64decode(header[6:]).decode("utf-8").partition(":")
            except Exception:
                raise ApiError(401, "UNAUTHORIZED")
            user = self.store.data["users"].get(login)
            if user and secrets.compare_digest(user["password"], password):
                return login
            raise ApiError(401, "UNAUTHORIZED")
        if required:
            raise ApiError(401, "UNAUTHORIZED")
        return None

    def user_config(self, user_hash):
        cfg = self.store.data["users"][user_hash].setdefault("config", {})
        return {
            "blockNotContact": bool(cfg.get("blockNotContact", False)),
            "lastOnlineVisibility": cfg.get("lastOnlineVisibility", "EACH"),
            "statusVisibility": cfg.get("statusVisibility", "EACH"),
            "avatarVisibility": cfg.get("avatarVisibility", "EACH"),
        }

    def poll_json(self, poll):
        answers = []
        total = 0
        for a in poll["answers"]:
            total += len(a["voters"])
            answers.append({"id": a["id"], "answer": a["answer"], "totalVoteCount": len(a["voters"]),
                            "voters": [] if poll["anonymous"] else list(a["voters"])})
        status = poll["status"]
        if status == "RUNNING" and poll["dueDate"]:
            try:
                due = datetime.strptime(poll["dueDate"], "%Y-%m-%dT%H:%M:%S.%f%z")
            except ValueError:
                due = None
            if due is not None and due < datetime.now(timezone.utc):
                status = "STOPPED"
        result = {k: poll[k] for k in ("id", "username", "groupJid", "title", "dueDate", "createdAt",
                                       "multiAnswers", "customAnswer", "anonymous", "details",
                                       "publishResults", "stoppedManually", "hidden")}
        result.update({"status": status, "totalVoteCount": total, "answers": answers})
        return result

    def poll_get(self, poll_id):
        poll = self.store.data["polls"].get(str(poll_id))
        if not poll:
            raise ApiError(404, "POLL_NOT_FOUND")
        return poll

    def pack_json(self, pack, user_hash):
        base = self.public_url + "api-v3/stickershop/images/"
        viewed = set(self.store.data["users"].get(user_hash, {}).get("viewedPacks", [])) if user_hash else set()
        return {
            "id": pack["id"], "title": pack["title"], "description": pack["description"],
            "iconLink": base + "pack/%d.png" % pack["id"],
            "bannerIconLink": base + "banner/%d.png" % pack["id"],
            "price": pack.get("price"), "productId": pack.get("productId"),
            "meta": json.dumps({"categoryId": pack["categoryId"]}),
            "priority": pack.get("priority"), "isNew": pack.get("isNew", False),
            "isFeatured": pack.get("isFeatured", False), "viewed": pack["id"] in viewed,
            "stickers": [self.sticker_json(pack, s) for s in pack["stickers"]],
        }

    def sticker_json(self, pack, sticker):
        return {"id": sticker["id"], "iconLink": self.public_url + "api-v3/stickershop/images/sticker/%d.png" % sticker["id"],
                "audioLink": None, "meta": json.dumps({"packId": pack["id"]}), "version": 1,
                "priority": sticker.get("priority", 0)}

    def find_pack(self, pack_id):
        for pack in self.catalogue["packs"]:
            if pack["id"] == int(pack_id):
                return pack
        raise ApiError(404, "PACK_NOT_FOUND")

    @staticmethod
    def is_free(pack):
        return not pack.get("price")

    # ---- dispatch ------------------------------------------------------------------------

    def handle(self, req, method, path, query, body):
        """Returns (status, content_type, bytes) or (status, json-able object)."""
        p = path.strip("/")
        s = self.store
        with s.lock:
            # update host
            m = re.fullmatch(r"api-v5/version/from/(\w+)", p)
            if m and method == "GET":
                return 200, {"softFrom": self.version["softFrom"], "forceFrom": self.version["forceFrom"]}
            if m and method == "POST":
                # a release publishes new thresholds (kept until the server restarts)
                for key in ("softFrom", "forceFrom"):
                    if body.get(key):
                        self.version[key] = body[key]
                log("update host: softFrom %s, forceFrom %s", self.version["softFrom"], self.version["forceFrom"])
                return 200, {"softFrom": self.version["softFrom"], "forceFrom": self.version["forceFrom"]}

            # ---- account ----
            if p == "api-v3/account/register" and method == "POST":
                phone = digits(body.get("phoneNumber"))
                if not phone:
                    raise ApiError(400, "WRONG_PHONE", "phoneNumber")
                signature = req.headers.get("platform", "")
                if signature.lower() != platform_signature(body.get("phoneNumber", "")):
                    raise ApiError(403, "WRONG_PLATFORM")
                code = "%06d" % secrets.randbelow(1000000)
                s.data["pending"][phone] = {"code": code, "time": time.time()}
                s.save()
                log("SMS to +%s: registration code %s", phone, code)
                return 200, {"status": "OK"}

            if p == "api-v3/account/confirm-registration" and method == "POST":
                phone = digits(body.get("phoneNumber"))
                pending = s.data["pending"].get(phone)
                if not pending or pending["code"] != (body.get("regCode") or "").strip():
                    raise ApiError(400, "WRONG_REG_CODE", "regCode")
                user_hash, user = s.user_by_phone(phone)
                if not user_hash:
                    user_hash = hashlib.sha1(uuid.uuid4().bytes).hexdigest()  # 40 hex digits, as MentionHelper reads a hash
                password = secrets.token_urlsafe(18)
                self.prosody.register(user_hash, password)
                if user is None:
                    user = {"phone": phone, "created": time.time()}
                user["password"] = password
                s.data["users"][user_hash] = user
                del s.data["pending"][phone]
                s.save()
                log("registered +%s as %s@%s", phone, user_hash, XMPP_DOMAIN)
                return 200, {"password": password, "hash": user_hash}

            if p == "api-v3/account/resolve/username" and method == "GET":
                user_hash, user = s.user_by_phone(query.get("phoneNumber"))
                if not user or not secrets.compare_digest(user["password"], query.get("password") or ""):
                    raise ApiError(404, "USER_NOT_FOUND")
                return 200, {"result": user_hash}

            if p == "api-v3/account" and method == "GET":
                me = self.auth(req)
                created = s.data["users"][me].get("created", time.time())
                left = ACCOUNT_PERIOD_DAYS - int((time.time() - created) // 86400)
                return 200, {"remainingActivePeriod": max(left, 0)}

            if p == "api-v3/account" and method == "DELETE":
                me = self.auth(req)
                self.prosody.delete(me)
                del s.data["users"][me]
                s.save()
                log("deleted account %s", me)
                return 200, {"status": "OK"}

            if p == "api-v3/account/config":
                me = self.auth(req)
                if method == "POST":
                    cfg = s.data["users"][me].setdefault("config", {})
                    for key in ("lastOnlineVisibility", "statusVisibility", "avatarVisibility"):
                        if key in body:
                            if body[key] not in SCOPES:
                                raise ApiError(400, "WRONG_VALUE", key)
                            cfg[key] = body[key]
                    if "blockNotContact" in body:
                        cfg["blockNotContact"] = body["blockNotContact"].lower() == "true"
                    s.save()
                elif method != "GET":
                    raise ApiError(405, "METHOD_NOT_ALLOWED")
                return 200, self.user_config(me)

            if p == "api-v3/account/contacts" and method == "POST":
                self.auth(req)
                by_phone = {u["phone"]: h for h, u in s.data["users"].items()}
                items = []
                for phone in (body.get("contacts") or "").split(","):
                    phone = phone.strip()
                    if phone and digits(phone) in by_phone:
                        items.append({"phoneNumber": phone, "username": by_phone[digits(phone)]})
                return 200, {"items": items}

            if p == "api-v3/account/contacts/exists" and method == "POST":
                self.auth(req)
                hashes = [h.strip() for h in (body.get("contacts") or "").split(",") if h.strip()]
                return 200, {"items": [h for h in hashes if h in s.data["users"]]}

            if p == "api-v3/messages/status" and method == "PUT":
                me = self.auth(req)
                if not body.get("id") or not body.get("to"):
                    raise ApiError(400, "WRONG_VALUE", "id")
                entry = {"user": me, "id": body["id"], "status": body["to"], "time": time.time()}
                if body.get("decryptError"):
                    entry["decryptError"] = body["decryptError"]
                    log("decrypt error reported by %s for %s: %s", me, body["id"], body["decryptError"])
                s.data["messageStatus"] = (s.data["messageStatus"] + [entry])[-1000:]
                s.save()
                return 200, {}

            if p == "api-v3/push/token" and method == "POST":
                me = self.auth(req)
                s.data["pushTokens"][me] = {"token": body.get("token"), "platform": body.get("platform"),
                                            "version": body.get("version")}
                s.save()
                return 200, {}

            # ---- uploads ----
            m = re.fullmatch(r"api-v3/upload/file/(\w+)", p)
            if m and method == "POST":
                kind = m.group(1)
                if kind not in UPLOAD_TYPES:
                    raise ApiError(404, "WRONG_TYPE")
                self.auth(req, required=False)
                upload = body.get("__file__")
                if not upload:
                    raise ApiError(400, "NO_FILE", "file")
                filename, data = upload
                safe = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(filename or "file")) or "file"
                name = "%s_%s" % (uuid.uuid4().hex, safe)
                os.makedirs(os.path.join(self.uploads, kind), exist_ok=True)
                with open(os.path.join(self.uploads, kind, name), "wb") as f:
                    f.write(data)
                url = self.public_url + "files/%s/%s" % (kind, quote(name))
                log("stored %s upload %s (%d bytes)", kind, name, len(data))
                return 200, {"value": url}

            m = re.fullmatch(r"files/(\w+)/([^/]+)", p)
            if m and method == "GET":
                kind, name = m.group(1), unquote(m.group(2))
                full = os.path.join(self.uploads, kind, name)
                if kind not in UPLOAD_TYPES or "/" in name or name.startswith(".") or not os.path.isfile(full):
                    raise ApiError(404, "NOT_FOUND")
                with open(full, "rb") as f:
                    data = f.read()
                ctype = mimetypes.guess_type(name)[0] or "application/octet-stream"
                return 200, ctype, data

            # ---- image search: the local media set ----
            if p == "api-v3/bing/images/search" and method == "GET":
                self.auth(req)
                return 200, self.media.bing(query)
            m = re.fullmatch(r"media/([^/]+)", p)
            if m and method == "GET":
                found = self.media.file(unquote(m.group(1)))
                if not found:
                    raise ApiError(404, "NOT_FOUND")
                return (200,) + found

            # ---- polls ----
            if p == "api-v3/poll" and method == "POST":
                me = self.auth(req)
                pid = s.data["nextPollId"]
                s.data["nextPollId"] += 1
                answers = []
                for a in body.get("answers") or []:
                    answers.append({"id": s.data["nextAnswerId"], "answer": a.get("answer", ""), "voters": [],
                                    "author": me})
                    s.data["nextAnswerId"] += 1
                poll = {"id": pid, "username": me, "groupJid": body.get("jid"), "title": body.get("title"),
                        "details": body.get("details"), "multiAnswers": bool(body.get("multiAnswers")),
                        "customAnswer": bool(body.get("customAnswer")), "anonymous": bool(body.get("anonymous")),
                        "dueDate": body.get("dueDate"), "createdAt": poll_date(datetime.now(timezone.utc)),
                        "status": "RUNNING", "publishResults": False, "stoppedManually": False,
                        "hidden": False, "answers": answers}
                s.data["polls"][str(pid)] = poll
                s.save()
                return 200, self.poll_json(poll)

            m = re.fullmatch(r"api-v3/poll/group/([^/]+)", p)
            if m and method == "GET":
                self.auth(req)
                group = unquote(m.group(1))
                items = [self.poll_json(x) for x in s.data["polls"].values() if x["groupJid"] == group]
                return 200, {"items": sorted(items, key=lambda x: x["id"])}

            m = re.fullmatch(r"api-v3/poll/(\d+)/vote", p)
            if m and method == "POST":
                me = self.auth(req)
                poll = self.poll_get(m.group(1))
                if self.poll_json(poll)["status"] != "RUNNING":
                    raise ApiError(400, "POLL_STOPPED")
                votes = body.get("votes") or []
                if not poll["multiAnswers"]:
                    for a in poll["answers"]:
                        if me in a["voters"]:
                            a["voters"].remove(me)
                for vote in votes:
                    if vote.get("custom"):
                        if not poll["customAnswer"]:
                            raise ApiError(400, "CUSTOM_ANSWER_NOT_ALLOWED", "custom")
                        answer = {"id": s.data["nextAnswerId"], "answer": vote["custom"], "voters": [],
                                  "author": me}
                        s.data["nextAnswerId"] += 1
                        poll["answers"].append(answer)
                    else:
                        answer = next((a for a in poll["answers"] if a["id"] == int(vote.get("answerId", -1))), None)
                        if answer is None:
                            raise ApiError(404, "ANSWER_NOT_FOUND", "answerId")
                    if me not in answer["voters"]:
                        answer["voters"].append(me)
                s.save()
                return 200, self.poll_json(poll)

            m = re.fullmatch(r"api-v3/poll/(\d+)/answer/(\d+)", p)
            if m and method == "DELETE":
                me = self.auth(req)
                poll = self.poll_get(m.group(1))
                answer = next((a for a in poll["answers"] if a["id"] == int(m.group(2))), None)
                if answer is None:
                    raise ApiError(404, "ANSWER_NOT_FOUND")
                if me not in (poll["username"], answer.get("author")):
                    raise ApiError(403, "FORBIDDEN")
                poll["answers"].remove(answer)
                s.save()
                return 200, None

            m = re.fullmatch(r"api-v3/poll/(\d+(?:,\d+)*)", p)
            if m:
                me = self.auth(req)
                ids = m.group(1).split(",")
                if method == "GET" and len(ids) == 1:
                    return 200, self.poll_json(self.poll_get(ids[0]))
                if method == "PUT" and "hidden" in body:
                    polls = [self.poll_get(i) for i in ids]
                    for poll in polls:
                        poll["hidden"] = bool(body["hidden"])
                    s.save()
                    return 200, {"items": [self.poll_json(x) for x in polls]}
                if method == "PUT" and len(ids) == 1:
                    poll = self.poll_get(ids[0])
                    if poll["username"] != me:
                        raise ApiError(403, "FORBIDDEN")
                    if body.get("status") in ("RUNNING", "STOPPED"):
                        if body["status"] == "STOPPED" and poll["status"] == "RUNNING":
                            poll["stoppedManually"] = True
                        poll["status"] = body["status"]
                    if "publishResults" in body:
                        poll["publishResults"] = bool(body["publishResults"])
                    s.save()
                    return 200, self.poll_json(poll)
                if method == "DELETE" and len(ids) == 1:
                    poll = self.poll_get(ids[0])
                    if poll["username"] != me:
                        raise ApiError(403, "FORBIDDEN")
                    del s.data["polls"][ids[0]]
                    s.save()
                    return 200, None

            # ---- sticker shop ----
            if p.startswith("api-v3/stickershop/"):
                return self.stickershop(req, method, p[len("api-v3/stickershop/"):], body)

        raise ApiError(404, "NOT_FOUND")

    def stickershop(self, req, method, p, body):
        s = self.store
        m = re.fullmatch(r"images/(pack|banner|sticker)/(\d+)\.png", p)
        if m and method == "GET":
            kind, ident = m.group(1), int(m.group(2))
            for pack in self.catalogue["packs"]:
                if kind in ("pack", "banner") and pack["id"] == ident:
                    return 200, "image/png", png(pack["color"], 256 if kind == "banner" else 96)
                for sticker in pack["stickers"]:
                    if kind == "sticker" and sticker["id"] == ident:
                        return 200, "image/png", png(sticker["color"], 128)
            raise ApiError(404, "NOT_FOUND")

        me = self.auth(req)
        packs = self.catalogue["packs"]
        if p == "categories" and method == "GET":
            return 200, {"data": {"items": [{"id": c["id"], "title": c["title"]} for c in self.catalogue["categories"]]}}
        m = re.fullmatch(r"categories/(\d+)/packs", p)
        if m and method == "GET":
            return 200, {"data": {"items": [self.pack_json(x, me) for x in packs if x["categoryId"] == int(m.group(1))]}}
        if p == "packs/featured" and method == "GET":
            return 200, {"data": {"items": [self.pack_json(x, me) for x in packs if x.get("isFeatured")]}}
        if p == "packs" and method == "GET":
            owned = set(s.data["users"][me].get("ownedPacks", []))
            return 200, {"data": {"items": [self.pack_json(x, me) for x in packs
                                            if self.is_free(x) or x["id"] in owned]}}
        if p == "packs/viewed/count" and method == "GET":
            viewed = set(s.data["users"][me].get("viewedPacks", []))
            n = sum(1 for x in packs if x["id"] in viewed)
            return 200, {"data": {"viewedCount": n, "notViewedCount": len(packs) - n}}
        if p == "packs/viewed" and method == "PUT":
            viewed = set(s.data["users"][me].get("viewedPacks", []))
            for pid in body.get("packIds") or []:
                self.find_pack(pid)
                if body.get("isViewed", True):
                    viewed.add(int(pid))
                else:
                    viewed.discard(int(pid))
            s.data["users"][me]["viewedPacks"] = sorted(viewed)
            s.save()
            return 200, {}
        m = re.fullmatch(r"packs/(\d+)/has/([^/]+)", p)
        if m and method == "GET":
            pack = self.find_pack(m.group(1))
            who = unquote(m.group(2))
            owned = s.data["users"].get(who, {}).get("ownedPacks", [])
            return 200, {"data": {"username": who, "hasPack": self.is_free(pack) or pack["id"] in owned}}
        m = re.fullmatch(r"packs/(\d+)/stickers/(\d+)", p)
        if m and method == "GET":
            pack = self.find_pack(m.group(1))
            sticker = next((x for x in pack["stickers"] if x["id"] == int(m.group(2))), None)
            if sticker is None:
                raise ApiError(404, "STICKER_NOT_FOUND")
            return 200, {"data": self.sticker_json(pack, sticker)}
        m = re.fullmatch(r"packs/(\d+)/payments/android/check", p)
        if m and method == "POST":
            pack = self.find_pack(m.group(1))
            # No payment provider is reachable from here: every purchase stays unpaid.
            log("payment check by %s for pack %d (order %s): unpaid", me, pack["id"], body.get("token"))
            return 200, {"data": {"status": "UNPAID", "message": "Payment not confirmed"}}
        m = re.fullmatch(r"packs/(\d+)", p)
        if m and method == "GET":
            return 200, {"data": self.pack_json(self.find_pack(m.group(1)), me)}
        raise ApiError(404, "NOT_FOUND")


def parse_body(headers, raw):
    ctype = headers.get("Content-Type", "")
    if not raw:
        return {}
    if ctype.startswith("application/json"):
        value = json.loads(raw.decode("utf-8"))
        return value if isinstance(value, dict) else {"__list__": value}
    if ctype.startswith("application/x-www-form-urlencoded"):
        return {k: v[-1] for k, v in parse_qs(raw.decode("utf-8"), keep_blank_values=True).items()}
    if ctype.startswith("multipart/form-data"):
        msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
            b"Content-Type: " + ctype.encode("latin-1") + b"\r\n\r\n" + raw)
        result = {}
        for part in msg.iter_parts():
            name = part.get_param("name", header="content-disposition")
            filename = part.get_param("filename", header="content-disposition")
            data = part.get_payload(decode=True) or b""
            if filename is not None:
                result["__file__"] = (filename, data)
            elif name:
                result[name] = data.decode("utf-8", "replace")
        return result
    return {}


def make_handler(api):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"
        server_version = "MessengerApiStandIn/1"

        def log_message(self, fmt, *args):
            log("%s %s", self.address_string(), fmt % args)

        def _send(self, status, ctype, data):
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(data)

        def _json(self, status, obj):
            data = b"" if obj is None else json.dumps(obj).encode("utf-8")
            self._send(status, "application/json; charset=utf-8", data)

        def _handle(self):
            url = urlsplit(self.path)
            query = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = parse_body(self.headers, raw)
                host = (self.headers.get("Host") or "").split(":")[0].lower()
                result = api.media.handle(host, url.path, query) if host in media.HOSTS else None
                if host == wallpapers.HOST:
                    result = wallpapers.handle(url.path, png) or (404, {"message": "NOT_FOUND"})
                if result is None:
                    result = api.handle(self, self.command, url.path, query, body)
                if len(result) == 3:
                    self._send(*result)
                else:
                    self._json(*result)
            except ApiError as e:
                err = {"message": e.message, "errors": [{"field": e.field, "message": e.message}]}
                if e.code == 401:
                    self.send_response(401)
                    body = json.dumps(err).encode("utf-8")
                    self.send_header("WWW-Authenticate", 'Basic realm="api"')
                    self.send_header("Content-Type", "application/json; charset=utf-8")
                    self.send_header("Content-Length", str(len(body)))
                    self.end_headers()
                    self.wfile.write(body)
                else:
                    self._json(e.code, err)
            except Exception as e:  # noqa: BLE001 - reported to the client as a 500
                log("error on %s %s: %r", self.command, self.path, e)
                self._json(500, {"message": "INTERNAL_ERROR", "errors": []})

        do_GET = do_POST = do_PUT = do_DELETE = _handle

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--data", required=True, help="directory for state.json and uploads")
    ap.add_argument("--host", default="0.0.0.0")
    ap.add_argument("--port", type=int, default=443, help="API port")
    ap.add_argument("--update-port", type=int, default=8443, help="update host port (0: none)")
    ap.add_argument("--cert", default=os.path.join(HERE, "..", "tls", "server.crt"))
    ap.add_argument("--key", default=os.path.join(HERE, "..", "tls", "server.key"))
    ap.add_argument("--public-url", default="https://api.messenger.example/",
                    help="base URL the app uses; upload and sticker URLs are made under it")
    ap.add_argument("--prosody-config", help="prosody config for prosodyctl register")
    ap.add_argument("--catalogue", default=os.path.join(HERE, "catalogue.json"))
    ap.add_argument("--version-file", default=os.path.join(HERE, "version.json"))
    ap.add_argument("--media", default=os.path.join(HERE, "media.json"), help="the media set that the searches find")
    ap.add_argument("--media-cert", default=os.path.join(HERE, "..", "tls", "media.crt"))
    ap.add_argument("--media-key", default=os.path.join(HERE, "..", "tls", "media.key"))
    args = ap.parse_args()

    os.makedirs(args.data, exist_ok=True)
    with open(args.catalogue) as f:
        catalogue = json.load(f)
    with open(args.version_file) as f:
        version = json.load(f)
    api = Api(Store(args.data), Prosody(args.prosody_config), args.data, args.public_url, catalogue, version)
    api.media = media.MediaSearch(args.media, api.public_url, png)

    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.minimum_version = ssl.TLSVersion.TLSv1_2
    ctx.load_cert_chain(args.cert, args.key)
    media_ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    media_ctx.minimum_version = ssl.TLSVersion.TLSv1_2
    media_ctx.load_cert_chain(args.media_cert, args.media_key)

    def by_name(sock, name, _ctx):
        if name in media.HOSTS or name == wallpapers.HOST:
            sock.context = media_ctx
    ctx.sni_callback = by_name

    servers = []
    for port in (args.port, args.update_port):
        if not port:
            continue
        httpd = ThreadingHTTPServer((args.host, port), make_handler(api))
        httpd.daemon_threads = True
        httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
        servers.append(httpd)
        log("listening on https://%s:%d/", args.host, port)
    for httpd in servers[1:]:
        threading.Thread(target=httpd.serve_forever, daemon=True).start()
    try:
        servers[0].serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
