#!/usr/bin/env python3
"""Stand-in for the QuaroVan app's calling backend, which can't be had here.

A small, working replacement of every route in
src/main/java/com/quarovan/app/api/QuaroVanApi.kt, written from the app's own
data classes: Python 3 standard library only, all data in memory (lost on exit).

    python3 stubs/backend.py --port 8080 [--host 127.0.0.1]

What is simulated and how:
  * E-mail: one-time codes are printed on this console instead of being mailed.
  * Phone lines: the GoIP SIM table below; calls go out on the first online line.
  * Dialled calls: the callee answers ANSWER_AFTER_SEC after dialling (worked
    out lazily whenever the call is read); hangup ends and bills the call.
  * Assistant calls: the stand-in agent speaks the assistant's first message,
    which becomes the transcript, and the call completes at once.
  * Mobile Money: no payment provider is reachable, so top-ups are recorded as
    pending and their status reads "failed"; the balance never goes up.
  * Media: there is no LiveKit server; room names, tokens and WS_URL are issued
    but nothing listens there.
Point the app at it by setting ApiClient.BASE_URL to http://<host>:<port>/.
"""
import argparse
import json
import math
import re
import secrets
import threading
import uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

RATE_UGX_PER_MIN = 250        # price of each started minute of a call
ANSWER_AFTER_SEC = 3          # a dialled callee picks up this long after dialling
OTP_TTL_SEC = 600             # one-time codes expire after ten minutes
MIN_TOPUP_UGX = 500
SPEAK_WORDS_PER_SEC = 2.5     # the stand-in agent's speaking rate
WS_URL = "ws://127.0.0.1:7880"  # where a local media server would listen
PHONE_RE = re.compile(r"^\+256\d{9}$")
# The SIM lines of the GoIP gateway: (id, name, online, rssi)
SIMS = [("goip1", "GoIP line 1", True, 24), ("goip2", "GoIP line 2", True, 19),
        ("goip3", "GoIP line 3", True, 15), ("goip4", "GoIP line 4", False, None)]


class ApiError(Exception):
    def __init__(self, status, detail):
        super().__init__(detail)
        self.status, self.detail = status, detail


def now():
    return datetime.now(timezone.utc)


def iso(t):
    return t.strftime("%Y-%m-%dT%H:%M:%S.%f")[:-3] + "Z" if t else None


def new_id():
    return uuid.uuid4().hex


LOCK = threading.Lock()
DB = {"users": {}, "by_email": {}, "tokens": {}, "otps": {}, "assistants": {},
      "contacts": {}, "calls": {}, "rooms": {}, "tests": {}, "ledger": [], "momo": {}}


# ── helpers (called with LOCK held) ────────────────────────────────────────────
def need_str(body, key, required=True, default=""):
    v = body.get(key) if body.get(key) is not None or required else default
    if not isinstance(v, str) or (required and not v.strip()):
        raise ApiError(422, f"{key} is required" if required else f"{key} must be a string")
    return v.strip() if required else v


def need_phone(body, key="phone_number"):
    p = need_str(body, key)
    if not PHONE_RE.match(p):
        raise ApiError(400, f"Invalid phone number {p!r}: expected +256 followed by 9 digits")
    return p


def profile(u):
    return {k: u[k] for k in ("id", "email", "phone", "company_name", "role", "balance_ugx", "is_active")}


def issue_tokens(u):
    access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
    DB["tokens"][access] = u["id"]
    return {"access_token": access, "refresh_token": refresh, "user": profile(u)}


def take_otp(email, purpose, code):
    rec = DB["otps"].get((email, purpose))
    if not rec or rec["expires"] < now() or not secrets.compare_digest(rec["code"], str(code)):
        raise ApiError(400, "Invalid OTP")
    del DB["otps"][(email, purpose)]  # a code works once


def owned(table, user, oid, what):
    item = DB[table].get(oid)
    if not item or item["user_id"] != user["id"]:
        raise ApiError(404, f"{what} not found")
    return item


def public(item):
    return {k: v for k, v in item.items() if k != "user_id" and not k.startswith("_")}


def assistant_fields(body):
    name = need_str(body, "name")
    vc, phrases = body.get("voice_config", {}), body.get("end_call_phrases", [])
    dur = body.get("max_call_duration", 600)
    if not isinstance(vc, dict):
        raise ApiError(422, "voice_config must be an object")
    if not isinstance(phrases, list) or not all(isinstance(p, str) for p in phrases):
        raise ApiError(422, "end_call_phrases must be a list of strings")
    if not isinstance(dur, int) or isinstance(dur, bool) or dur <= 0:
        raise ApiError(422, "max_call_duration must be a positive integer")
    return {"name": name, "system_prompt": need_str(body, "system_prompt", False),
            "first_message": need_str(body, "first_message", False), "voice_config": vc,
            "max_call_duration": dur, "end_call_phrases": phrases}


def pick_line(forced=None):
    sim = next((s for s in SIMS if (s[0] == forced if forced else s[2])), None)
    if not sim:
        raise ApiError(400, f"Unknown line {forced!r}") if forced else ApiError(503, "No SIM line is online")
    if not sim[2]:
        raise ApiError(400, f"Line {forced} is offline")
    return sim[0]


def new_call(user, phone, line, assistant_id=None):
    c = {"id": new_id(), "user_id": user["id"], "assistant_id": assistant_id, "campaign_id": None,
         "phone_number": phone, "status": "ringing", "goip_line": line, "started_at": None,
         "ended_at": None, "duration_sec": None, "cost_ugx": 0, "error": None,
         "created_at": iso(now()), "transcript": None, "_created": now()}
    DB["calls"][c["id"]] = c
    return c


def refresh_call(c):
    """Lazily lets a ringing dialled call be answered ANSWER_AFTER_SEC after it was made."""
    answer_at = c["_created"] + timedelta(seconds=ANSWER_AFTER_SEC)
    if c["status"] == "ringing" and now() >= answer_at:
        c["status"], c["_started"], c["started_at"] = "in_progress", answer_at, iso(answer_at)
    return c


def finish_call(c, user, ended):
    if c.get("_started"):
        c["duration_sec"] = max(0, int((ended - c["_started"]).total_seconds()))
        c["status"] = "completed"
    else:
        c["status"] = "no_answer"
    c["ended_at"] = iso(ended)
    c["cost_ugx"] = math.ceil((c["duration_sec"] or 0) / 60) * RATE_UGX_PER_MIN
    if c["cost_ugx"]:
        user["balance_ugx"] -= c["cost_ugx"]
        DB["ledger"].append({"id": new_id(), "user_id": user["id"], "type": "call",
                             "amount_ugx": -c["cost_ugx"], "balance_after": user["balance_ugx"],
                             "description": f"Call to {c['phone_number']} ({c['duration_sec']} s, {c['goip_line']})",
                             "created_at": iso(now())})


def user_calls(user):
    return [refresh_call(c) for c in reversed(list(DB["calls"].values())) if c["user_id"] == user["id"]]


# ── routes ─────────────────────────────────────────────────────────────────────
def send_otp(user, body, m, q):
    email = need_str(body, "email").lower()
    purpose = body.get("purpose", "login")
    if "@" not in email:
        raise ApiError(422, "A valid email is required")
    if purpose not in ("login", "register"):
        raise ApiError(422, "purpose must be 'login' or 'register'")
    code = f"{secrets.randbelow(10**6):06d}"
    DB["otps"][(email, purpose)] = {"code": code, "expires": now() + timedelta(seconds=OTP_TTL_SEC)}
    print(f"OTP for {email} ({purpose}): {code}", flush=True)
    return 200, {"message": "OTP sent", "email": email}


def login(user, body, m, q):
    email, otp = need_str(body, "email").lower(), need_str(body, "otp")
    uid = DB["by_email"].get(email)
    if not uid:
        raise ApiError(404, "No account for this email")
    take_otp(email, "login", otp)
    return 200, issue_tokens(DB["users"][uid])


def register(user, body, m, q):
    email, otp = need_str(body, "email").lower(), need_str(body, "otp")
    if email in DB["by_email"]:
        raise ApiError(400, "An account with this email already exists")
    take_otp(email, "register", otp)
    u = {"id": new_id(), "email": email, "phone": body.get("phone") or None,
         "company_name": body.get("company_name") or None, "role": "user",
         "balance_ugx": 0, "is_active": True}
    DB["users"][u["id"]], DB["by_email"][email] = u, u["id"]
    return 200, issue_tokens(u)


def me(user, body, m, q):
    return 200, profile(user)


def crud(table, what, fields):
    def list_(user, body, m, q):
        return 200, [public(i) for i in DB[table].values() if i["user_id"] == user["id"]]

    def create(user, body, m, q):
        item = {"id": new_id(), "user_id": user["id"], **fields(body), "created_at": iso(now())}
        DB[table][item["id"]] = item
        return 200, public(item)

    def update(user, body, m, q):
        item = owned(table, user, m[0], what)
        item.update(fields(body))
        return 200, public(item)

    def delete(user, body, m, q):
        owned(table, user, m[0], what)
        del DB[table][m[0]]
        return 200, {"ok": True}
    return list_, create, update, delete


def contact_fields(body):
    return {"name": need_str(body, "name"), "phone_number": need_str(body, "phone_number")}


def balance(user, body, m, q):
    return 200, {"balance_ugx": user["balance_ugx"]}


def transactions(user, body, m, q):
    return 200, [public(t) for t in reversed(DB["ledger"]) if t["user_id"] == user["id"]]


def momo_start(user, body, m, q):
    amount, phone = body.get("amount_ugx"), need_str(body, "phone")
    if not isinstance(amount, int) or isinstance(amount, bool):
        raise ApiError(422, "amount_ugx must be a whole number")
    if amount < MIN_TOPUP_UGX:
        raise ApiError(400, f"Minimum top-up is UGX {MIN_TOPUP_UGX}")
    ref = "MOMO-" + secrets.token_hex(6).upper()
    DB["momo"][ref] = {"user_id": user["id"], "reference": ref, "amount_ugx": amount,
                       "phone": phone, "status": "pending", "created_at": iso(now())}
    return 200, {"status": "pending", "reference": ref,
                 "message": f"Top-up of UGX {amount} from {phone} recorded; no Mobile Money provider is connected"}


def momo_status(user, body, m, q):
    p = owned("momo", user, m[0], "Payment")
    p["status"] = "failed"  # no payment provider is reachable from the stand-in
    return 200, {"reference": p["reference"], "status": p["status"], "amount_ugx": p["amount_ugx"]}


def room_reply(prefix, table, owner_id, extra):
    room = f"{prefix}-{secrets.token_hex(6)}"
    DB[table][room] = {"user_id": owner_id, **extra}
    return {"room_name": room, "token": secrets.token_urlsafe(32), "ws_url": WS_URL}


def dial(user, body, m, q):
    c = new_call(user, need_phone(body), pick_line())
    reply = room_reply("dial", "rooms", user["id"], {"call_id": c["id"]})
    return 200, {"call_id": c["id"], **reply, "phone_number": c["phone_number"]}


def dial_hangup(user, body, m, q):
    c = refresh_call(DB["calls"][owned("rooms", user, m[0], "Room")["call_id"]])
    if c["status"] in ("ringing", "in_progress"):
        finish_call(c, user, now())
    return 200, {"ok": True, "call_id": c["id"], "status": c["status"]}


def single_call(user, body, m, q):
    phone = need_phone(body)
    a = owned("assistants", user, need_str(body, "assistant_id"), "Assistant")
    forced = body.get("force_goip")
    if forced is not None and not isinstance(forced, str):
        raise ApiError(422, "force_goip must be a string")
    c = new_call(user, phone, pick_line(forced or None), a["id"])
    # The stand-in agent answers at once and speaks the first message, then ends the call.
    start = c["_created"]
    words = len(a["first_message"].split())
    speak = min(a["max_call_duration"], math.ceil(words / SPEAK_WORDS_PER_SEC)) if words else 0
    c["status"], c["_started"], c["started_at"] = "in_progress", start, iso(start)
    if a["first_message"]:
        c["transcript"] = [{"role": "assistant", "text": a["first_message"], "timestamp": iso(start)}]
    finish_call(c, user, start + timedelta(seconds=speak))
    return 200, {"call_id": c["id"], "status": c["status"], "goip_line": c["goip_line"]}


def list_calls(user, body, m, q):
    return 200, [public(c) for c in user_calls(user)]


def get_call(user, body, m, q):
    return 200, public(refresh_call(owned("calls", user, m[0], "Call")))


def transcripts(user, body, m, q):
    try:
        limit = int(q.get("limit", ["100"])[0])
    except ValueError:
        raise ApiError(422, "limit must be an integer")
    if limit < 1:
        raise ApiError(422, "limit must be at least 1")
    def last(t, role):
        return next((e["text"] for e in reversed(t) if e["role"] == role), "")
    return 200, [{"id": c["id"], "phone_number": c["phone_number"], "status": c["status"],
                  "created_at": c["created_at"], "duration_sec": c["duration_sec"],
                  "msg_count": len(t), "preview": {"user": last(t, "user"), "assistant": last(t, "assistant")}}
                 for c in user_calls(user) for t in [c["transcript"]] if t][:limit]


def sims(user, body, m, q):
    lst = [{"id": i, "name": n, "online": on, "rssi": r} for i, n, on, r in SIMS]
    up = sum(1 for s in lst if s["online"])
    return 200, {"sims": lst, "total": len(lst), "online": up, "offline": len(lst) - up}


def test_start(user, body, m, q):
    cfg = assistant_fields(body)
    return 200, room_reply("test", "tests", user["id"], {"config": cfg, "started_at": iso(now())})


def test_hangup(user, body, m, q):
    owned("tests", user, m[0], "Room").setdefault("ended_at", iso(now()))
    return 200, {"ok": True}


a_list, a_create, a_update, a_delete = crud("assistants", "Assistant", assistant_fields)
c_list, c_create, c_update, c_delete = crud("contacts", "Contact", contact_fields)
ID = r"([^/]+)"
# (method, path pattern, handler, needs sign-in); literal paths come before {id} ones.
ROUTES = [(meth, re.compile(f"^/{pat}/?$"), fn, auth) for meth, pat, fn, auth in [
    ("POST", "api/auth/send-otp", send_otp, False), ("POST", "api/auth/login", login, False),
    ("POST", "api/auth/register", register, False), ("GET", "api/auth/me", me, True),
    ("GET", "api/assistants", a_list, True), ("POST", "api/assistants", a_create, True),
    ("PUT", f"api/assistants/{ID}", a_update, True), ("DELETE", f"api/assistants/{ID}", a_delete, True),
    ("GET", "api/phonebook", c_list, True), ("POST", "api/phonebook", c_create, True),
    ("PUT", f"api/phonebook/{ID}", c_update, True), ("DELETE", f"api/phonebook/{ID}", c_delete, True),
    ("GET", "api/billing/balance", balance, True), ("GET", "api/billing/transactions", transactions, True),
    ("POST", "api/payments/momo", momo_start, True), ("GET", f"api/payments/momo/status/{ID}", momo_status, True),
    ("GET", "api/calls", list_calls, True), ("GET", "api/calls/transcripts", transcripts, True),
    ("GET", "api/calls/sims/status", sims, True), ("POST", "api/calls/single", single_call, True),
    ("POST", "api/calls/dial", dial, True), ("POST", f"api/calls/dial/{ID}/hangup", dial_hangup, True),
    ("POST", "api/calls/test-browser", test_start, True),
    ("POST", f"api/calls/test-browser/{ID}/hangup", test_hangup, True),
    ("GET", f"api/calls/{ID}", get_call, True)]]


class Handler(BaseHTTPRequestHandler):
    server_version = "QuaroVanStandIn/1.0"

    def send_json(self, status, obj, headers=()):
        data = json.dumps(obj).encode()
        self.send_response(status)
        for k, v in [("Content-Type", "application/json"), ("Content-Length", str(len(data))), *headers]:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self):
        url = urlsplit(self.path)
        matches = [(r, mt) for r in ROUTES for mt in [r[1].match(url.path)] if mt]
        hit = next(((r, mt) for r, mt in matches if r[0] == self.command), None)
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            if not matches:
                raise ApiError(404, "Not Found")
            if not hit:
                raise ApiError(405, "Method Not Allowed")
            (_, _, fn, auth), mt = hit
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise ApiError(400, "Request body is not valid JSON")
            if not isinstance(body, dict):
                raise ApiError(422, "Request body must be a JSON object")
            with LOCK:
                user = None
                if auth:
                    h = self.headers.get("Authorization", "")
                    uid = DB["tokens"].get(h[7:].strip()) if h.lower().startswith("bearer ") else None
                    user = DB["users"].get(uid)
                    if not user:
                        raise ApiError(401, "Not authenticated")
                status, obj = fn(user, body, mt.groups(), parse_qs(url.query))
            self.send_json(status, obj)
        except ApiError as e:
            extra = [("WWW-Authenticate", "Bearer")] if e.status == 401 else []
            self.send_json(e.status, {"detail": e.detail}, extra)
        except Exception as e:  # keep serving; report the fault to the client
            self.log_error("internal error: %r", e)
            self.send_json(500, {"detail": "Internal Server Error"})

    do_GET = do_POST = do_PUT = do_DELETE = do_PATCH = handle_any


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=8080)
    args = ap.parse_args()
    with ThreadingHTTPServer((args.host, args.port), Handler) as srv:
        print(f"stand-in backend on http://{args.host}:{srv.server_address[1]}/", flush=True)
        try:
            srv.serve_forever()
        except KeyboardInterrupt:
            pass


if __name__ == "__main__":
    main()
