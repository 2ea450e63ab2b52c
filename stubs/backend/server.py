#!/usr/bin/env python3
"""Replacement for the messenger's REST backend (the real one cannot be had).

A small working server, Python 3 standard library only, for runs and tests on this machine. It
serves the paths of network/api/RestApi.kt with the JSON shapes of network/api/requests and
responses: login, session status, forgot/reset/change password, the module catalogue, and through
the proxy path (/rest-proxy/restproxy/?url=<backend path>, headers Authorization + Mobile-Id) the
user profile, user search, licence info, user keys, device registration, push-police flags and
the rooms of group chats (room key pairs, member status, active rooms).

Users are held in memory, seeded from users.json next to this file (or --users FILE); passwords
are kept as PBKDF2 hashes and checked, logins issue random session tokens bound to the device's
Mobile-Id, and every proxied call checks its token. No licence is ever granted: logins answer
hasLicense=false with no licence, and licence info always answers a blocked, inactive licence.
Mails (password recovery) are not sent: they are printed to stdout.

Map tiles (maps/tiles/, asked with lat and lon for a location row) are a placeholder: this is not a
map renderer, every tile is the same plain PNG of one flat colour, made here at start.

    python3 stubs/backend/server.py [--port 8780] [--bind 127.0.0.1] [--users FILE]
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

API = "/api/chat/rallavik-services/v1"
BSD = "/bsd/chat/rallavik-services/v1"
PROXY = "/rest-proxy/restproxy/"


def placeholder_png(width, height, rgb):
    """A plain PNG of one colour: the placeholder map tile (not a rendered map)."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\x00" + bytes(rgb) * width) * height
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


MAP_TILE = placeholder_png(400, 300, (0xC8, 0xE6, 0xC9))


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status, self.message = status, message


def hash_password(password, salt=None):
    salt = salt or secrets.token_bytes(16)
    return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 100_000)


class Store:
    """The users and their sessions, devices and password resets; one lock for all."""

    def __init__(self, seed):
        self.lock = threading.Lock()
        self.modules = seed.get("modules", [])
        self.users = {}
        for u in seed["users"]:
            u = dict(u)
            u["salt"], u["hash"] = hash_password(u.pop("password"))
            u["modifiedAt"] = int(time.time() * 1000)
            self.users[u["email"].lower()] = u
        self.sessions = {}      # token -> {"email", "mobileId"}
        self.devices = {}       # email -> {"jid", "notificationToken", "deviceType", ...}
        self.offline_push = set()
        self.resets = {}        # email -> reset code mailed by forgotPassword
        self.rooms = {}         # room name (local part of its jid) -> keys, members
        self.qr_tokens = {}     # QR token -> {"email" of the contact it adds, "config" of shared fields}
        self.portal_codes = {}  # one-time portal access code -> email

    def find(self, name):
        """A user by email, user name or (bare) jid; None when unknown."""
        name = (name or "").strip().lower()
        for u in self.users.values():
            if name in (u["email"].lower(), u["username"].lower(), u["jid"].lower()) \
                    or name.split("/")[0] == u["jid"].lower():
                return u
        return None

    def active_mobile(self, email):
        return next((s["mobileId"] for s in self.sessions.values() if s["email"] == email), None)

    def end_sessions(self, email):
        for token in [t for t, s in self.sessions.items() if s["email"] == email]:
            del self.sessions[token]


def need(body, *fields):
    """The named fields of a JSON body, refused when missing or blank."""
    if not isinstance(body, dict):
        raise HttpError(400, "A JSON object body is required")
    values = []
    for f in fields:
        v = body.get(f)
        if v is None or (isinstance(v, str) and not v.strip()):
            raise HttpError(400, "Missing field: " + f)
        values.append(v)
    return values


def jid_entry(u):
    return {"jidId": u["userId"], "jid": u["jid"], "jidOrigin": "xmpp", "loggedOnDevice": True,
            "organizationId": u["organizationId"], "rallavikModulesId": 1, "userId": u["userId"]}


def user_api(u):
    """UserApiResponse: the public profile; no password, no private key."""
    return {"userId": u["userId"], "login": u["username"], "email": u["email"],
            "firstName": u["firstName"], "lastName": u["lastName"], "cellPhoneNumber": u["phone"],
            "isEnabled": str(u["enabled"]).lower(), "platform": 1, "publickey": u["publicKey"],
            "jid": jid_entry(u), "jids": [jid_entry(u)], "modifiedAt": u["modifiedAt"],
            "appcompany": u["organizationId"], "appid": 1}


def refused_licence(u):
    """The only licence answer there is: inactive, unassigned, blocked. Its one order add-on tells
    the refusal as a failed payment: a message, and how many checks of this user were refused."""
    u["refusedChecks"] = u.get("refusedChecks", 0) + 1
    return {"active": False, "assigned": False, "organizationId": u["organizationId"],
            "licenseStatusId": 3,
            "licenseStatus": {"licenseStatusId": 3, "name": "Blocked", "description": "Blocked",
                              "uuid": "no-licence"},
            "orderAddons": [{"addonId": 0, "orderId": 0, "currentAttemptCount": u["refusedChecks"],
                             "paymentMessage": "No payment can be taken: this server grants no licence."}]}


def new_key_pair():
    """A fresh RSA key pair as the app reads keys: Base64 of the X.509 public and PKCS#8 private
    DER (made with openssl, which hosts/start.sh needs anyway)."""
    import base64
    import subprocess
    pem = subprocess.run(["openssl", "genpkey", "-algorithm", "RSA", "-pkeyopt", "rsa_keygen_bits:2048"],
                         check=True, capture_output=True).stdout
    private = subprocess.run(["openssl", "pkcs8", "-topk8", "-nocrypt", "-outform", "DER"], input=pem,
                             check=True, capture_output=True).stdout
    public = subprocess.run(["openssl", "pkey", "-pubout", "-outform", "DER"], input=pem,
                            check=True, capture_output=True).stdout
    return base64.b64encode(public).decode(), base64.b64encode(private).decode()


class Api:
    def __init__(self, store):
        self.s = store

    # -- direct calls, no auth headers -------------------------------------------------------

    def login(self, body):
        email, password, mobile_id = need(body, "email", "password", "mobileId")
        with self.s.lock:
            u = self.s.find(email)
            if u is None or not hmac.compare_digest(hash_password(password, u["salt"])[1], u["hash"]):
                raise HttpError(401, "Wrong email or password")
            if not u["enabled"]:
                raise HttpError(403, "This account is disabled")
            other = self.s.active_mobile(u["email"])
            if other is not None and other != mobile_id:
                # The app reads a message holding "401" as "signed in on another device".
                raise HttpError(409, "401: this account has an active session on another device")
            self.s.end_sessions(u["email"])
            token = secrets.token_urlsafe(32)
            self.s.sessions[token] = {"email": u["email"], "mobileId": mobile_id}
        return 200, {
            "userId": u["userId"], "uuid": u["uuid"], "username": u["username"], "email": u["email"],
            "firstName": u["firstName"], "lastName": u["lastName"], "secondLastName": "",
            "cellPhoneNumber": u["phone"], "phoneNumber": u["phone"], "enabled": True,
            "organizationId": u["organizationId"], "roleId": u["roleId"], "userStatusId": 1,
            "loggedOnDevice": True, "modifiedAt": u["modifiedAt"], "jids": [jid_entry(u)],
            "publicKey": u["publicKey"], "privateKey": u["privateKey"],
            "userWebLogin": {"token": token},
            "hasLicense": False, "license": None}

    def session_status(self, body):
        email, _ = need(body, "email", "rallavikModulesId")
        logged = bool(body.get("loggedStatus"))
        with self.s.lock:
            u = self.s.find(email)
            if u is None:
                raise HttpError(404, "No account with this email")
            if not logged:
                self.s.end_sessions(u["email"])
            active = self.s.active_mobile(u["email"]) is not None
        return 200, {"email": u["email"], "loggedStatus": active}

    def forgot_password(self, body):
        (email,) = need(body, "email")
        with self.s.lock:
            u = self.s.find(email)
            if u is None:
                raise HttpError(404, "No account with this email")
            code = secrets.token_hex(4)
            self.s.resets[u["email"]] = code
        print(f"MAIL to {u['email']}: password reset requested, code {code}", flush=True)
        return 200, {"message": "A password reset mail was sent to " + u["email"]}

    def reset_password(self, body):
        (email,) = need(body, "email")
        with self.s.lock:
            u = self.s.find(email)
            if u is None:
                raise HttpError(404, "No account with this email")
            if self.s.resets.pop(u["email"], None) is None:
                raise HttpError(409, "No password reset was requested for this account")
            temporary = secrets.token_urlsafe(9)
            u["salt"], u["hash"] = hash_password(temporary)
            self.s.end_sessions(u["email"])
        print(f"MAIL to {u['email']}: your temporary password is {temporary}", flush=True)
        return 200, {"message": "A temporary password was sent to " + u["email"]}

    def modules(self):
        return 200, self.s.modules

    # -- proxied calls, token checked ----------------------------------------------------------

    def caller(self, headers):
        token, mobile_id = headers.get("Authorization", ""), headers.get("Mobile-Id", "")
        with self.s.lock:
            session = self.s.sessions.get(token)
            if session is None:
                raise HttpError(401, "Not signed in")
            if session["mobileId"] != mobile_id:
                raise HttpError(403, "The session belongs to another device")
            return self.s.users[session["email"]]

    def proxied(self, method, target, headers, body):
        me = self.caller(headers)
        parts = urlsplit(target)
        path = parts.path
        if not path.startswith(API + "/"):
            raise HttpError(404, "Unknown backend path")
        path = path[len(API):]
        m = re.fullmatch(r"/jid/([^/]+)/user/", path)
        if m and method == "GET":
            u = self.s.find(unquote(m.group(1)))
            if u is None or u["organizationId"] != me["organizationId"]:
                raise HttpError(404, "No such user")
            return 200, user_api(u)
        m = re.fullmatch(r"/byEmail/([^/]+)/user/", path)
        if m and method == "GET":
            u = self.s.find(unquote(m.group(1)))
            if u is None or u is not me:
                raise HttpError(403, "Licence info is only given for the signed-in user")
            with self.s.lock:
                return 200, {"license": refused_licence(u)}
        if path == "/user/search/" and method == "POST":
            org, word = need(body, "organizationId", "wordToSearch")
            word = word.strip().lower()
            with self.s.lock:
                found = [user_api(u) for u in self.s.users.values()
                         if u["organizationId"] == org and u is not me and any(
                             word in u[k].lower() for k in ("username", "email", "firstName", "lastName"))]
            return 200, found
        if path == "/keys/public/userKey/jid/" and method == "POST":
            (jid,) = need(body, "jid")
            u = self.s.find(jid)
            if u is None or u["organizationId"] != me["organizationId"]:
                raise HttpError(404, "No key for this jid")
            return 200, {"userId": str(u["userId"]), "userJids": [jid_entry(u)],
                         "userUuid": u["uuid"], "publicKey": u["publicKey"]}
        if path == "/devicePush/" and method == "POST":
            jid, token = need(body, "jid", "notificationToken")
            if self.s.find(jid) is not me:
                raise HttpError(403, "A device can only be registered for the signed-in user")
            with self.s.lock:
                self.s.devices[me["email"]] = dict(body)
            return 200, None
        m = re.fullmatch(r"/userOffline/jid/([^/]+)/", path)
        if m and method in ("POST", "DELETE"):
            u = self.s.find(unquote(m.group(1)))
            if u is None:
                raise HttpError(404, "No such user")
            with self.s.lock:
                (self.s.offline_push.add if method == "POST" else self.s.offline_push.discard)(u["email"])
            return 200, None
        if path == "/changePassword/" and method == "POST":
            user_id, old, new = need(body, "userId", "oldPassword", "newPassword")
            with self.s.lock:
                if user_id != me["userId"]:
                    raise HttpError(403, "Only the signed-in user's password can be changed")
                if not hmac.compare_digest(hash_password(old, me["salt"])[1], me["hash"]):
                    raise HttpError(401, "Wrong password")
                if len(new) < 8:
                    raise HttpError(400, "The new password must have at least 8 characters")
                me["salt"], me["hash"] = hash_password(new)
            return 200, None
        answer = self.rooms(method, path, me, body)
        if answer is None:
            answer = self.qr_and_portal(me, method, path, body)
        if answer is not None:
            return answer
        raise HttpError(404, "Unknown backend path")

    # -- rooms (group chats): key pairs, member status, active rooms ---------------------------

    def rooms(self, method, path, me, body):
        """The room endpoints; None when the path is not one of them. A room is known from its
        key pair on; its members are the creator and whoever updateUserMucStatus enabled."""
        s, now = self.s, int(time.time())
        if path == "/keys/mucKey/" and method == "POST":
            (muc_id,) = need(body, "mucId")
            with s.lock:
                room = s.rooms.get(muc_id)
                if room is not None and room["organizationId"] != me["organizationId"]:
                    raise HttpError(403, "This room belongs to another organization")
            if room is None:
                public, private = new_key_pair()
                with s.lock:
                    room = s.rooms.setdefault(muc_id, {
                        "roomId": len(s.rooms) + 1, "name": muc_id, "organizationId": me["organizationId"],
                        "publicKey": public, "privateKey": private, "created": now,
                        "members": {me["jid"]: {"enabled": True, "changed": now}}})
            return 200, {"mucId": muc_id, "publicKey": room["publicKey"], "privateKey": room["privateKey"]}
        m = re.fullmatch(r"/keys/muckey/mucId/([^/]+)", path)
        if m and method == "GET":
            with s.lock:
                room = s.rooms.get(unquote(m.group(1)))
            if room is None or room["organizationId"] != me["organizationId"]:
                raise HttpError(404, "No keys for this room")
            return 200, {"mucId": room["name"], "publicKey": room["publicKey"], "privateKey": room["privateKey"]}
        if path == "/muc/user/status" and method == "POST":
            jid, name = need(body, "jid", "roomName")
            u = s.find(jid)
            with s.lock:
                room = s.rooms.get(name.split("@")[0])
                if room is None or u is None or room["organizationId"] != me["organizationId"]:
                    raise HttpError(404, "No such room or user")
                leaving = u is me and not body.get("enabled")
                if not leaving and not room["members"].get(me["jid"], {}).get("enabled"):
                    raise HttpError(403, "Only a member changes the members of a room")
                room["members"][u["jid"]] = {"enabled": bool(body.get("enabled")), "changed": now}
            return 200, {"roomName": room["name"], "jid": u["jid"], "enabled": bool(body.get("enabled"))}
        if path == "/muc/active/jid" and method == "POST":
            jid, start = need(body, "jid", "startDate")
            if s.find(jid) is not me:
                raise HttpError(403, "Active rooms are only given for the signed-in user")
            with s.lock:
                found = [{"roomId": r["roomId"], "roomName": r["name"], "roomNaturalName": r["name"],
                          "creationDate": r["created"] * 1000}
                         for r in s.rooms.values() if me["jid"] in r["members"]
                         and r["members"][me["jid"]]["enabled"] and r["members"][me["jid"]]["changed"] >= start]
            return 200, found
        m = re.fullmatch(r"/muc/rallaVikModule/(\d+)", path)
        if m and method == "POST":
            conference, group, asking, kicked = need(body, "conferenceName", "groupName", "jidRequest", "jidToKick")
            u = s.find(kicked)
            with s.lock:
                room = s.rooms.get(group.split("@")[0])
                if room is None or u is None or s.find(asking) is not me:
                    raise HttpError(404, "No such room or user")
                if u is not me and not room["members"].get(me["jid"], {}).get("enabled"):
                    raise HttpError(403, "Only a member removes others from a room")
                room["members"][u["jid"]] = {"enabled": False, "changed": now}
            return 200, {"conferenceName": conference, "groupName": room["name"], "jidRequest": me["jid"],
                         "jidToKick": u["jid"]}
        return None

    # -- QR tokens (contact invitations) and the portal access link ------------------------------

    def new_qr_token(self, me, body):
        """A 20-character token that adds the signed-in user, with the fields its config shares."""
        config, jid = need(body, "config", "jid")
        if not isinstance(config, int) or config < 0:
            raise HttpError(400, "config must be a non-negative integer")
        if self.s.find(jid) is not me:
            raise HttpError(403, "A QR token can only be made for the signed-in user")
        with self.s.lock:
            token = secrets.token_hex(10)
            self.s.qr_tokens[token] = {"email": me["email"], "config": config}
        return token

    def qr_and_portal(self, me, method, path, body):
        if path == "/access/qrToken/" and method == "POST":
            return 200, {"qrToken": self.new_qr_token(me, body)}
        if path == "/access/qrToken/sendByMail/" and method == "POST":
            (email,) = need(body, "verificationEmail")
            if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email.strip()):
                raise HttpError(400, "Not an e-mail address: " + email)
            token = self.new_qr_token(me, body)
            print(f"MAIL to {email.strip()}: {me['firstName']} {me['lastName']} invites you, QR token:{token}", flush=True)
            return 200, {"qrToken": token}
        if path == "/access/qrToken/consume/" and method == "POST":
            (token,) = need(body, "token")
            with self.s.lock:
                entry = self.s.qr_tokens.get(token.strip())
                owner = entry and self.s.users.get(entry["email"])
            if owner is None or owner["organizationId"] != me["organizationId"]:
                raise HttpError(404, "Unknown QR token")
            return 200, {"jid": jid_entry(owner), "config": entry["config"]}
        if path == "/maps/tiles/" and method == "GET":
            return 200, MAP_TILE  # the placeholder, whatever lat and lon ask for
        if path == "/access/generate" and method == "POST":
            access_type, email, _ = need(body, "accessType", "email", "rallavikModuleId")
            if self.s.find(email) is not me:
                raise HttpError(403, "Portal access is only given to the signed-in user")
            with self.s.lock:
                code = secrets.token_urlsafe(16)
                self.s.portal_codes[code] = me["email"]
            return 200, {"rallavikModuleId": body["rallavikModuleId"], "status": "OK",
                         "redirectUrl": "https://chat.appvendor.example/portal/?type=%s&code=%s" % (access_type, code)}
        return None

    def route(self, method, raw_path, headers, body):
        parts = urlsplit(raw_path)
        path = parts.path
        if method == "POST" and path == BSD + "/mobileLogin/":
            return self.login(body)
        if method == "POST" and path == BSD + "/login/status/":
            return self.session_status(body)
        if method == "POST" and path == BSD + "/forgotPassword":
            return self.forgot_password(body)
        if method == "POST" and path == BSD + "/resetPassword/":
            return self.reset_password(body)
        if method == "GET" and path == BSD + "/catalogs/rallavikModules/":
            return self.modules()
        if path == PROXY:
            target = parse_qs(parts.query).get("url", [""])[0]
            return self.proxied(method, target, headers, body)
        raise HttpError(404, "Unknown path")


class Handler(BaseHTTPRequestHandler):
    api = None
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            try:
                body = json.loads(raw) if raw.strip() else None
            except ValueError:
                raise HttpError(400, "The body is not JSON")
            status, answer = self.api.route(self.command, self.path, self.headers, body)
        except HttpError as e:
            status, answer = e.status, {"message": e.message}
            sys.stderr.write("%s refused %d: %s\n" % (self.path.split("?")[0], e.status, e.message))
        image = isinstance(answer, bytes)
        data = answer if image else b"" if answer is None else json.dumps(answer).encode()
        self.send_response(status)
        self.send_header("Content-Type", "image/png" if image else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument("--port", type=int, default=int(os.environ.get("RALLAVIK_REST_PORT", 8780)))
    p.add_argument("--bind", default="127.0.0.1")
    p.add_argument("--users", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.json"))
    a = p.parse_args()
    with open(a.users) as f:
        Handler.api = Api(Store(json.load(f)))
    server = ThreadingHTTPServer((a.bind, a.port), Handler)
    print(f"REST replacement listening on http://{a.bind}:{a.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
