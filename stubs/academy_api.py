#!/usr/bin/env python3
"""Stand-in for the academy API (not the real server): a small HTTP server on 127.0.0.1 that answers
the kiosk's four calls from a JSON data file, with tokens and today's attendance kept in memory.

    python3 stubs/academy_api.py <port> <data file>

Every reply is the envelope {success, response, error} that Api.request reads.
"""
import datetime
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlparse

DATA = {}
TOKENS = set()
ATTENDANCE = {}  # (날짜, studentSeq) -> {"in": datetime, "out": datetime 또는 None}


def digits_of(text):
    return "".join(c for c in (text or "") if c.isdigit())


def call_number(student):
    key = "studentPhone" if DATA.get("numberSource") == "STUDENT" else "motherPhone"
    return student.get(key, "")


def checkin(student, now):
    seq = student["studentSeq"]
    answer = {"studentName": student["name"], "checkedClasses": list(student.get("classes", []))}
    record = ATTENDANCE.get((now.date(), seq))
    if record is None:
        if answer["checkedClasses"]:
            ATTENDANCE[(now.date(), seq)] = {"in": now, "out": None}
        answer["checkedAt"] = now.strftime("%H:%M")
        answer["birthday"] = student.get("birthday") == now.strftime("%m-%d")
        return answer
    answer["checkedAt"] = record["in"].strftime("%H:%M")
    if record["out"] is not None:
        answer.update(alreadyCheckedIn=True, leftAt=record["out"].strftime("%H:%M"))
    elif now - record["in"] < datetime.timedelta(minutes=DATA.get("windowMinutes", 10)):
        answer["alreadyCheckedIn"] = True
    else:
        record["out"] = now
        answer.update(checkedOut=True, leftAt=now.strftime("%H:%M"))
    return answer


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, response=None, message=None):
        body = json.dumps({"success": message is None, "response": response,
                           "error": None if message is None else {"message": message}},
                          ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return None

    def authorized(self):
        scheme, _, token = (self.headers.get("api_key") or "").partition(" ")
        return scheme.lower() == "bearer" and token in TOKENS

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.body()
        if body is None:
            return self.reply(400, message="요청 본문을 읽을 수 없어요.")
        if path == "/api/auth/company":
            academy = DATA["academy"]
            if body.get("principal") != academy["loginId"] or body.get("credentials") != academy["password"]:
                return self.reply(400, message="아이디 또는 비밀번호가 맞지 않아요.")
            token = secrets.token_hex(16)
            TOKENS.add(token)
            return self.reply(200, {"apiToken": token, "company": {"name": academy["name"]}})
        if path != "/api/attendance/keypad-checkin":
            return self.reply(404, message="없는 주소예요.")
        if not self.authorized():
            return self.reply(401, message="로그인이 필요해요.")
        student = next((s for s in DATA["students"] if s["studentSeq"] == body.get("studentSeq")), None)
        if student is None:
            return self.reply(404, message="학생을 찾을 수 없어요.")
        self.reply(200, checkin(student, datetime.datetime.now()))

    def do_GET(self):
        url = urlparse(self.path)
        if url.path not in ("/api/attendance/keypad-settings", "/api/attendance/keypad-match"):
            return self.reply(404, message="없는 주소예요.")
        if not self.authorized():
            return self.reply(401, message="로그인이 필요해요.")
        if url.path == "/api/attendance/keypad-settings":
            return self.reply(200, {"numberSource": DATA.get("numberSource", "MOTHER")})
        wanted = digits_of(parse_qs(url.query).get("digits", [""])[0])
        self.reply(200, [{"studentSeq": s["studentSeq"], "name": s["name"], "callNumber": call_number(s)}
                         for s in DATA["students"] if digits_of(call_number(s)).endswith(wanted)])


def main():
    if len(sys.argv) != 3:
        sys.exit("usage: academy_api.py <port> <data file>")
    with open(sys.argv[2], encoding="utf-8") as f:
        DATA.update(json.load(f))
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("academy API stand-in on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
