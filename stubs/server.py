#!/usr/bin/env python3
"""Stand-in for the app's backend and for Sieve (under /v2/), which can't be had here.

GET /version answers stubs/version.json, read at each request; POST /login checks the form against
stubs/users.json. POST /v2/push stores the job and answers its id; GET /v2/jobs/{id} answers its
output, a silent WAV as long as the job's duration input. No X-API-Key: 401; unknown job: 404.
Usage: python3 stubs/server.py [PORT]   (on 127.0.0.1, port 8000 by default)
"""
import io
import json
import os
import sys
import uuid
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
JOBS = {}


def read_json(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


def silent_wav(seconds, rate=8000):
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"\0\0" * int(rate * seconds))
    return out.getvalue()


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()

    def do_GET(self):
        path = self.path.split("?")[0]
        job_id = path.rsplit("/", 1)[-1].removesuffix(".wav")
        if path == "/version":
            self.send(200, read_json("version.json"))
        elif not path.startswith(("/v2/files/", "/v2/jobs/")):
            self.send(404, {"detail": "Not found"})
        elif job_id not in JOBS:
            self.send(404, {"detail": "Job not found"})
        elif path.startswith("/v2/files/"):
            self.send(200, silent_wav(JOBS[job_id].get("duration", 12)), "audio/wav")
        elif not self.headers.get("X-API-Key"):
            self.send(401, {"detail": "Missing API key"})
        else:
            url = "http://%s/v2/files/%s.wav" % (self.headers.get("Host"), job_id)
            self.send(200, {"id": job_id, "status": "finished", "outputs": [{"url": None, "data": [{"url": url}]}]})

    def do_POST(self):
        if self.path == "/login":
            form = parse_qs(self.body())
            name, password = form.get("username", [""])[0], form.get("password", [""])[0]
            user = next((u for u in read_json("users.json") if u["username"] == name and u["password"] == password), None)
            if user:
                self.send(200, {"message": "Welcome, %s!" % name, "user_id": user["id"], "success": True})
            else:
                self.send(200, {"message": "Invalid user name or password.", "user_id": None, "success": False})
        elif self.path != "/v2/push":
            self.send(404, {"detail": "Not found"})
        elif not self.headers.get("X-API-Key"):
            self.send(401, {"detail": "Missing API key"})
        else:
            job_id = str(uuid.uuid4())
            JOBS[job_id] = json.loads(self.body())["inputs"]
            self.send(200, {"id": job_id, "status": "queued"})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
    print("Stand-in backend and Sieve on http://127.0.0.1:%d/" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
