"""A stand-in for the sync part of the app's own server, loaded by server.py beside it (sync.ROUTES).

It keeps what the app uploads, for each user, in the data folder (DATADIR/sync/): subjects, lessons,
cards, their contents, statistics and the user's settings as JSON files, media files and log files as
files. The id lists and record fetches are answered from what it keeps; nothing is canned.

Records are kept under the field names of the replies that SyncRepository parses ("uId", "lessonId",
"title", ...): an upload's field names (as Gson writes the app's objects: "uId", "LessonId", "Name", ...)
are turned into those by lower-casing their first letter; a subject's or lesson's name is its "title",
a user's "id" its "uId". A user owns the subjects whose userId is theirs, the lessons of those subjects,
the cards of those lessons (and the cards' contents) and the statistics whose userId is theirs.

Which records count as new or modified:
    .../loadnew<kind>idsforsync/<user>          body: the ids the app holds; answer: the ids of the user's
                                                records that are not deleted and not among them
    .../loadmodified<kind>idsforsync/<user>/normal   body: [{uId, ModificationDate}]; answer: the ids whose
                                                kept record has a later modification date
    .../loadmodified<kind>idsforsync/<user>/reverse  answer: the ids whose kept record is older or missing
    add<kind>s, updatemodified<kind>sforsync    store the posted records; value: how many were stored
Every route needs a live session token ("Authorization: Bearer ..."), else it answers 401.
"""

import email
import json
import os
import time
from urllib.parse import unquote

KEYS = {"contents": "contId"}          # the key field of a kind (else "uId")
DATES = {"contents": "modificationDateCont"}
CARD_FIELDS = ("uId", "contentId", "lessonId", "originDate", "lastDate", "nextDate", "level",
               "modificationDate", "bookmark", "repetition", "uncorrect", "correct", "licenceId",
               "deleteDate", "syncDate", "community", "changed", "learnDirection", "sourceId")


def envelope(succeeded, value, message, items=None):
    """The reply envelope that the app parses (the same as server.py's)."""
    env = {"succeeded": succeeded, "value": value, "message": message,
           "overallLength": 0, "pageNumber": 0, "pageSize": 0}
    if items is not None:
        env["items"] = json.dumps(items)
    return env


def reply(obj):
    return 200, "application/json; charset=utf-8", json.dumps(obj).encode("utf-8")


def read_json(body):
    try:
        return json.loads(body.decode("utf-8") or "null")
    except ValueError:
        return None


# --- what is kept ---

def folder(state, *names):
    path = os.path.join(state.data_dir, "sync", *[os.path.basename(n) for n in names])
    os.makedirs(path, exist_ok=True)
    return path


def kept(state, kind):
    """The records of a kind (dict key -> record), loaded once from the data folder."""
    cache = state.__dict__.setdefault("sync_records", {})
    if kind not in cache:
        folder(state)
        cache[kind] = state.load(os.path.join("sync", kind + ".json"), {})
    return cache[kind]


def keep(state, kind, records):
    """Stores the posted records of a kind; returns how many were stored."""
    table = kept(state, kind)
    key = KEYS.get(kind, "uId")
    now = int(time.time())
    count = 0
    for rec in records:
        rec = canonical(kind, rec)
        if not rec.get(key):
            continue
        rec["syncDate" if kind != "contents" else "syncDateCont"] = now
        table[rec[key]] = dict(table.get(rec[key], {}), **rec)
        count += 1
    state.store(os.path.join("sync", kind + ".json"), table)
    return count


def canonical(kind, rec):
    out = {}
    for name, value in rec.items():
        if name.startswith("_"):
            continue
        out[name[:1].lower() + name[1:]] = value
    if "name" in out and kind in ("subjects", "lessons"):
        out["title"] = out.pop("name")
    if kind == "users" and "id" in out:
        out["uId"] = out.pop("id")
    return out


def owned(state, kind, user):
    """The subjects, lessons, cards or statistics that belong to the user, as a list."""
    subjects = [s for s in kept(state, "subjects").values() if s.get("userId") == user]
    if kind == "subjects":
        return subjects
    if kind == "statistics":
        return [s for s in kept(state, "statistics").values() if s.get("userId") == user]
    subject_ids = {s["uId"] for s in subjects}
    lessons = [l for l in kept(state, "lessons").values() if l.get("parentId") in subject_ids]
    if kind == "lessons":
        return lessons
    lesson_ids = {l["uId"] for l in lessons}
    return [c for c in kept(state, "cards").values() if c.get("lessonId") in lesson_ids]


def media_size(state, user):
    path = folder(state, "media", user)
    return sum(os.path.getsize(os.path.join(path, f)) for f in os.listdir(path))


def as_reply(state, kind, rec, user):
    rec = dict(rec)
    if kind == "cards":
        rec.update(kept(state, "contents").get(rec["contentId"], {}))
    if kind == "users":
        rec["currentStorageSize"] = media_size(state, user)
    return rec


# --- routes ---

def route(kind, action):
    """A handler for one sync route of a kind; action(state, kind, user, mode, body) -> envelope."""
    def handler(state, parts, query, body, headers):
        with state.lock:
            if state.account_of(headers) is None:
                return 401, "application/json; charset=utf-8", b""
            parts = [unquote(p) for p in parts] + ["", ""]
            return reply(action(state, kind, parts[0], parts[1], body))
    return handler


def new_ids(state, kind, user, mode, body):
    held = set(read_json(body) or [])
    return envelope(True, "1", "", items=[r["uId"] for r in owned(state, kind, user)
                                          if r["uId"] not in held and not r.get("deleteDate")])


def all_ids(state, kind, user, mode, body):
    return envelope(True, "1", "", items=[r["uId"] for r in owned(state, kind, user)])


def modified_ids(state, kind, user, mode, body):
    table = kept(state, kind)
    date = DATES.get(kind, "modificationDate")
    ids = []
    for stamp in read_json(body) or []:
        rec = table.get(stamp.get("uId"))
        held = rec.get(date, 0) if rec else None
        if mode == "reverse" and (rec is None or held < stamp.get("ModificationDate", 0)):
            ids.append(stamp["uId"])
        elif mode != "reverse" and rec is not None and held > stamp.get("ModificationDate", 0):
            ids.append(stamp["uId"])
    return envelope(True, "1", "", items=ids)


def records(state, kind, user, mode, body):
    table = kept(state, kind)
    found = [table[i] for i in read_json(body) or [] if i in table]
    if kind == "cards":
        # a card goes out with its content's fields (the app reads them flat)
        found = [c for c in found if c.get("contentId") in kept(state, "contents")]
    return envelope(True, "1", "", items=[as_reply(state, kind, r, user) for r in found])


def store(state, kind, user, mode, body):
    posted = read_json(body) or []
    if kind == "cards":
        keep(state, "contents", [{k: v for k, v in r.items() if k[:1].lower() + k[1:] not in CARD_FIELDS}
                                 for r in posted if r.get("ContId")])
        posted = [{k: v for k, v in r.items() if k[:1].lower() + k[1:] in CARD_FIELDS} for r in posted]
    return envelope(True, str(keep(state, kind, posted)), "")


# --- media and log files ---

def authorized(handler):
    def check(state, parts, query, body, headers):
        with state.lock:
            if state.account_of(headers) is None:
                return 401, "application/json; charset=utf-8", b""
            return handler(state, [unquote(p) for p in parts] + ["", "", ""], body, headers)
    return check


def uploaded(body, headers):
    """The file of a multipart form upload ("uploadfile"): (name, content type, bytes), or None."""
    head = "Content-Type: %s\r\n\r\n" % headers.get("Content-Type", "")
    msg = email.message_from_bytes(head.encode("utf-8") + body)
    for part in msg.walk() if msg.is_multipart() else []:
        if part.get_param("name", header="content-disposition") == "uploadfile":
            name = os.path.basename(part.get_filename() or "")
            if name and not name.startswith("."):
                return name, part.get_content_type(), part.get_payload(decode=True) or b""
    return None


@authorized
def storage_size(state, parts, body, headers):
    return reply(envelope(True, str(media_size(state, parts[0])), ""))


@authorized
def media_ids(state, parts, body, headers):
    return reply(envelope(True, "1", "", items=sorted(os.listdir(folder(state, "media", parts[0])))))


@authorized
def media_upload(state, parts, body, headers):
    # route "media/<user>": the file joins the user's media files
    got = uploaded(body, headers)
    if got is None or not parts[0]:
        return reply(envelope(False, "0", "Keine Datei"))
    name, ctype, data = got
    with open(os.path.join(folder(state, "media", parts[0]), name), "wb") as f:
        f.write(data)
    types = state.load(os.path.join("sync", "mediatypes.json"), {})
    types[parts[0] + "/" + name] = ctype
    state.store(os.path.join("sync", "mediatypes.json"), types)
    return reply(envelope(True, "1", ""))


@authorized
def media_file(state, parts, body, headers):
    name = os.path.basename(parts[1])
    path = os.path.join(folder(state, "media", parts[0]), name)
    if not name or not os.path.isfile(path):
        return 404, "text/plain", b"not found"
    ctype = state.load(os.path.join("sync", "mediatypes.json"), {}).get(parts[0] + "/" + name)
    with open(path, "rb") as f:
        return 200, ctype or "application/octet-stream", f.read()


@authorized
def log_ids(state, parts, body, headers):
    return reply(envelope(True, "1", "", items=sorted(os.listdir(folder(state, "logs", parts[0])))))


@authorized
def log_upload(state, parts, body, headers):
    # route "media/transferlogfile/<user>/m/<modification time, s>"
    got = uploaded(body, headers)
    if got is None or not parts[0]:
        return reply(envelope(False, "0", "Keine Datei"))
    path = os.path.join(folder(state, "logs", parts[0]), got[0])
    with open(path, "wb") as f:
        f.write(got[2])
    if parts[2].isdigit():
        os.utime(path, (int(parts[2]), int(parts[2])))
    return reply(envelope(True, "1", ""))


# --- device sync time, product check flag ---

def device_mark(field):
    def handler(state, parts, query, body, headers):
        # updatesynctimeofdevice/<user>/<app id>/<device id>;
        # updatemandatoryflagofdevice/<user>/<device id>/<user id>
        parts = [unquote(p) for p in parts] + ["", "", ""]
        with state.lock:
            if state.account_of(headers) is None:
                return 401, "application/json; charset=utf-8", b""
            if state.account_by_uid(parts[0]) is None:
                return reply(envelope(False, "0", "Unbekanntes Konto"))
            marks = state.load(os.path.join("sync", "devices.json"), {})
            marks.setdefault(parts[0] + "/" + parts[1] + "/" + parts[2], {})[field] = int(time.time())
            folder(state)
            state.store(os.path.join("sync", "devices.json"), marks)
        return reply(envelope(True, "1", ""))
    return handler


ROUTES = {
    "account/updatesynctimeofdevice": device_mark("syncTime"),
    "account/updatemandatoryflagofdevice": device_mark("verified"),
    "media": media_upload,
    "media/getcloudstoragesizeofuser": storage_size,
    "media/loadmediaidsofuserforsync": media_ids,
    "media/loadmediafile": media_file,
    "media/loadlogfileidsofuserforsync": log_ids,
    "media/transferlogfile": log_upload,
    "cards/loadmodifiedcardsforsync": route("cards", records),
    "cards/loadmodifiedcontentidsforsync": route("contents", modified_ids),
    "cards/loadmodifiedcontentforsync": route("contents", records),
    "cards/updatemodifiedcontentforsync": route("contents", store),
    "statistics/addstatistics": route("statistics", store),
    "users/loadmodifieduseridsforsync": route("users", modified_ids),
    "users/loadnewusersforsync": route("users", records),
    "users/updatemodifiedusersforsync": route("users", store),
}

for _kind, _one in (("cards", "card"), ("lessons", "lesson"), ("subjects", "subject"),
                    ("statistics", "statistic")):
    ROUTES.update({
        "%s/loadnew%sidsforsync" % (_kind, _one): route(_kind, new_ids),
        "%s/loadnew%ssforsync" % (_kind, _one): route(_kind, records),
        "%s/load%sidsofuserforsync" % (_kind, _one): route(_kind, all_ids),
    })
    if _kind != "statistics":
        ROUTES.update({
            "%s/loadmodified%sidsforsync" % (_kind, _one): route(_kind, modified_ids),
            "%s/add%ss" % (_kind, _one): route(_kind, store),
            "%s/updatemodified%ssforsync" % (_kind, _one): route(_kind, store),
        })
