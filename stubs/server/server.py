#!/usr/bin/env python3
"""A stand-in for the app's own server (sign-in part), for runs and tests on this machine.

It is a plain sign-in service: accounts with mail and password, sessions (tokens), the devices of an
account. It holds no key material that passes any check of the app: the billing route answers unpaid and
the licence route (activation/activate) always refuses.

    python3 stubs/server/server.py PORT DATADIR

Listens on 127.0.0.1 only. PORT 0 takes a free port; the first line on stdout is "PORT <n>". The data is
kept as JSON files in DATADIR (accounts.json), so a second install of the app sees the same accounts.

The connection check (account/checkconnectionmobile) and the update check (account/checkforupdatemobile)
answer from the data folder: version.txt ("major#minor#patch#url", the latest version) is their message,
and mandatory.txt (a number above 1) marks an update as required. Without these files there is no update.

Refusals carry the codes that the app maps: login 921 wrong password, 922 too many devices, 923 unknown
mail; register 801 account exists, 802 mail or password missing.

Replies are the JSON envelopes that the app parses:
    {"succeeded": bool, "value": str, "message": str, "items": "[...]" (a JSON text),
     "item": "{...}" (a JSON text), "overallLength": int, "pageNumber": int, "pageSize": int}

Routes: ROUTES maps a route prefix ("account/login") to handler(state, parts, query, body, headers) ->
(status, content_type, body_bytes). parts are the path segments after the prefix, query a dict, body the
raw bytes, headers the request's headers. Unknown routes answer 404. sync.py beside this file may add its
own routes (sync.ROUTES).

state (class State), shared by all handlers, guarded by state.lock:
    state.data_dir             the data folder (str)
    state.accounts             dict uid -> account dict: uid (32 hex, the user id the app sends in paths),
                               mail, password (as sent: Base64 of UTF-8), name, familyName, id (int),
                               tokens {accessToken: expiry}, refreshTokens {refreshToken: expiry},
                               devices [ {clientId, deviceId, deviceName, userId} ]
    state.save()               writes the accounts to the data folder
    state.account_by_uid(uid)  the account of a user id, or None
    state.account_by_mail(m)   the account of a mail, or None
    state.account_of(headers)  the account of the request's "Authorization: Bearer <token>" (a live
                               token), or None
    state.load(name, default) / state.store(name, obj)   other JSON files in the data folder (for sync.py)
"""

import json
import os
import sys
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qsl, unquote

MAX_DEVICES = 2              # devices an account may use at the same time
TOKEN_LIFE = 3600            # seconds an access token lives
REFRESH_LIFE = 30 * 86400    # seconds a refresh token lives


class State:
    def __init__(self, data_dir):
        self.data_dir = data_dir
        self.lock = threading.RLock()
        os.makedirs(data_dir, exist_ok=True)
        self.accounts = self.load("accounts.json", {})

    def load(self, name, default):
        path = os.path.join(self.data_dir, name)
        if not os.path.exists(path):
            return default
        with open(path, encoding="utf-8") as f:
            return json.load(f)

    def store(self, name, obj):
        path = os.path.join(self.data_dir, name)
        with open(path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(obj, f)
        os.replace(path + ".tmp", path)

    def save(self):
        self.store("accounts.json", self.accounts)

    def account_by_uid(self, uid):
        return self.accounts.get(uid)

    def account_by_mail(self, mail):
        mail = (mail or "").strip().lower()
        for acc in self.accounts.values():
            if acc["mail"] == mail:
                return acc
        return None

    def account_of(self, headers):
        auth = headers.get("Authorization", "") or ""
        token = auth[len("Bearer "):].strip() if auth.startswith("Bearer ") else ""
        if not token:
            return None
        now = time.time()
        for acc in self.accounts.values():
            if acc["tokens"].get(token, 0) > now:
                return acc
        return None


def envelope(succeeded, value="", message="", items=None, item=None, overall=0):
    env = {"succeeded": succeeded, "value": value, "message": message,
           "overallLength": overall, "pageNumber": 0, "pageSize": 0}
    if items is not None:
        env["items"] = json.dumps(items)
    if item is not None:
        env["item"] = json.dumps(item)
    return env


def reply(obj, status=200):
    return status, "application/json; charset=utf-8", json.dumps(obj).encode("utf-8")


def read_json(body):
    try:
        return json.loads(body.decode("utf-8") or "null")
    except ValueError:
        return None


def new_session(acc):
    """A fresh token pair for the account, as the item of a login/refresh reply."""
    now = int(time.time())
    access, refresh = uuid.uuid4().hex + uuid.uuid4().hex, uuid.uuid4().hex + uuid.uuid4().hex
    acc["tokens"] = {t: e for t, e in acc["tokens"].items() if e > now}
    acc["refreshTokens"] = {t: e for t, e in acc["refreshTokens"].items() if e > now}
    acc["tokens"][access] = now + TOKEN_LIFE
    acc["refreshTokens"][refresh] = now + REFRESH_LIFE
    # k2/iv/ik: per-account values the app stores with the session; random, no key of any check
    return {"accessToken": access, "refreshToken": refresh, "expiresIn": now + TOKEN_LIFE,
            "rfExpiresIn": now + REFRESH_LIFE, "id": acc["id"], "currentUTCServerTime": now,
            "dn": acc["id"], "ri": acc["uid"], "k2": acc["k2"], "iv": acc["iv"], "ik": acc["ik"]}


def add_device(acc, req):
    """The login's device joins the account's devices; False when the account has too many."""
    client = req.get("ClientId", "")
    for dev in acc["devices"]:
        if dev["clientId"] == client:
            return True
    if len(acc["devices"]) >= MAX_DEVICES:
        return False
    acc["devices"].append({"clientId": client, "deviceId": req.get("DeviceId", ""),
                           "deviceName": req.get("DeviceName", ""), "userId": acc["uid"]})
    return True


# --- account/... ---

def register(state, parts, query, body, headers):
    req = read_json(body) or {}
    mail = (req.get("Email") or "").strip().lower()
    if not mail or not req.get("Password"):
        return reply(envelope(False, "802", "Mail und Kennwort fehlen"))
    with state.lock:
        if state.account_by_mail(mail):
            return reply(envelope(False, "801", "Konto existiert bereits"))
        acc = {"uid": uuid.uuid4().hex, "mail": mail, "password": req["Password"],
               "name": req.get("Name", ""), "familyName": req.get("FamilyName", ""),
               "id": len(state.accounts) + 1, "tokens": {}, "refreshTokens": {}, "devices": [],
               "k2": uuid.uuid4().hex[:16], "iv": uuid.uuid4().hex[:16], "ik": uuid.uuid4().hex}
        state.accounts[acc["uid"]] = acc
        add_device(acc, req)
        item = new_session(acc)
        state.save()
    return reply(envelope(True, acc["uid"], "", item=item))


def login(state, parts, query, body, headers):
    req = read_json(body) or {}
    with state.lock:
        acc = state.account_by_mail(req.get("Email"))
        if acc is None:
            return reply(envelope(False, "923", "Unbekannte E-Mail-Adresse"))
        if acc["password"] != req.get("Password"):
            return reply(envelope(False, "921", "Benutzername oder Kennwort falsch"))
        if not add_device(acc, req):
            return reply(envelope(False, "922", "Zu viele Geräte"))
        item = new_session(acc)
        state.save()
    return reply(envelope(True, acc["uid"], "", item=item))


def refreshtoken(state, parts, query, body, headers):
    req = read_json(body) or {}
    with state.lock:
        acc = state.account_by_uid(req.get("userId", ""))
        if acc is None or acc["refreshTokens"].pop(req.get("refreshToken", ""), 0) < time.time():
            return 401, "application/json; charset=utf-8", b""
        item = new_session(acc)
        state.save()
    return reply(envelope(True, acc["uid"], "", item=item))


def loadalldevices(state, parts, query, body, headers):
    key = unquote(parts[0]) if parts else ""
    with state.lock:
        acc = state.account_by_uid(key) or state.account_by_mail(key)
        if acc is None:
            return reply(envelope(False, "0", "Unbekanntes Konto", items=[]))
        return reply(envelope(True, "1", "", items=acc["devices"]))


def updateremovedevice(state, parts, query, body, headers):
    # path: userId / registrationId / deviceId / clientId
    parts = [unquote(p) for p in parts] + ["", "", "", ""]
    user, client = parts[0], parts[3]
    with state.lock:
        acc = state.account_by_uid(user) or state.account_by_mail(user)
        if acc is None:
            return reply(envelope(False, "0", "Unbekanntes Konto"))
        left = [d for d in acc["devices"] if d["clientId"] != client]
        if len(left) == len(acc["devices"]):
            return reply(envelope(False, "0", "Unbekanntes Gerät"))
        acc["devices"] = left
        state.save()
    return reply(envelope(True, "1", ""))


def data_text(state, name):
    # the stripped text of a file in the data folder, which a test puts there; None without it
    path = os.path.join(state.data_dir, name)
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return f.read().strip()


def checkconnectionmobile(state, parts, query, body, headers):
    # value: the server's day (10 characters) and the version mark that the app reads after them: the
    # number in mandatory.txt (above 1: an update is required), else 1; message: as checkforupdatemobile's
    mark = data_text(state, "mandatory.txt") or "1"
    return reply(envelope(True, time.strftime("%Y-%m-%d", time.gmtime()) + mark, data_text(state, "version.txt") or ""))


def checkforupdatemobile(state, parts, query, body, headers):
    # the version and download text "major#minor#patch#url" of the file version.txt in the data folder;
    # without it, none (this version, no update)
    text = data_text(state, "version.txt")
    if text is None:
        return reply(envelope(True, "", ""))
    return reply(envelope(True, "1", text))


def verifyusersproducts(state, parts, query, body, headers):
    # billing, for a signed-in user only (a stale token gets 401, so the app refreshes it): unpaid
    with state.lock:
        if state.account_of(headers) is None:
            return 401, "application/json; charset=utf-8", b""
    return reply(envelope(False, "0", "", items=[]))


def activate(state, parts, query, body, headers):
    # licence server: always refuses
    return reply(envelope(False, "0", "Aktivierung abgelehnt"))


ROUTES = {
    "account/register": register,
    "account/login": login,
    "account/refreshtoken": refreshtoken,
    "account/loadalldevices": loadalldevices,
    "account/updateremovedevice": updateremovedevice,
    "account/checkconnectionmobile": checkconnectionmobile,
    "account/checkforupdatemobile": checkforupdatemobile,
    "account/verifyusersproducts": verifyusersproducts,
    "activation/activate": activate,
}

try:
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import sync
    ROUTES.update(sync.ROUTES)
except ImportError:
    pass


def make_handler(state):
    class Handler(BaseHTTPRequestHandler):
        def dispatch(self):
            url = urlsplit(self.path)
            segs = [s for s in url.path.split("/") if s]
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length) if length else b""
            route = None
            for n in range(len(segs), 0, -1):
                route = ROUTES.get("/".join(segs[:n]))
                if route:
                    parts = segs[n:]
                    break
            if route is None:
                status, ctype, data = 404, "text/plain", b"not found"
            else:
                try:
                    status, ctype, data = route(state, parts, dict(parse_qsl(url.query)), body, self.headers)
                except Exception as ex:
                    status, ctype, data = 500, "text/plain", str(ex).encode("utf-8")
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

        do_GET = do_POST = do_PUT = do_DELETE = dispatch

        def log_message(self, fmt, *args):
            sys.stderr.write("%s\n" % (fmt % args))

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    data_dir = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.getcwd(), "server-data")
    server = ThreadingHTTPServer(("127.0.0.1", port), make_handler(State(data_dir)))
    print("PORT %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
