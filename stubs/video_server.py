"""Stand-in for the Sift video server, for running and testing the app's video mode on this machine.

Takes chunked uploads (kept in a temporary folder), lists and streams them, and runs the
identify -> scan -> keep/reject flow. Recognising objects and scoring frames needs a vision model
that can't be had here: identify and scan are plain stand-ins that derive their answers from the
request (video id, time and touched point) and the weights sent, so equal requests get equal
answers. Frame images are the JPEG the app sent with identify, or else a plain PNG.
Usage: python3 stubs/video_server.py [port]   (default 8741, on 127.0.0.1)
"""
import base64
import hashlib
import json
import os
import sys
import tempfile
from http.server import ThreadingHTTPServer

from common import Handler, png

CLASSES = ["bird", "car", "cat", "dog", "person"]
WEIGHTS = ["sharpness", "motion", "size", "inside", "composition", "exposure", "contrast", "noise"]


def unit(*parts):
    """A number in [0, 1) fixed by the parts."""
    h = hashlib.sha256("|".join(str(p) for p in parts).encode()).digest()
    return int.from_bytes(h[:4], "big") / 2 ** 32


class Video(Handler):
    folder = tempfile.mkdtemp(prefix="sift-video-")
    uploads = {}  # vid -> {"name", "size"}
    frames = {}  # (vid, sid) -> jpeg bytes sent with identify
    jobs = {}  # job id -> job
    routes = [
        ("GET", "/video/api/health", "health"), ("POST", "/video/api/upload/", "begin"),
        ("PUT", "/video/api/upload/", "chunk"), ("GET", "/video/api/footage", "footage"),
        ("GET", "/video/api/stream/", "stream"), ("GET", "/video/api/classes", "classes"),
        ("POST", "/video/api/identify", "identify"), ("POST", "/video/api/scan", "scan"),
        ("GET", "/video/api/scan/", "job"), ("GET", "/video/api/frame/", "frame"),
        ("POST", "/video/api/verdict", "verdict"), ("POST", "/video/api/undo", "undo"),
    ]

    def path_of(self, vid):
        if not vid.isalnum():
            raise ValueError("bad video id")
        return os.path.join(self.folder, vid)

    def received(self, vid):
        p = self.path_of(vid)
        return os.path.getsize(p) if os.path.exists(p) else 0

    def state(self, vid):
        n = self.received(vid)
        return {"received": n, "complete": n >= self.uploads[vid]["size"]}

    def health(self, _, q):
        self.reply(200, {"": True, "footage": len(self.done())})

    def begin(self, vid, q):
        self.uploads.setdefault(vid, {"name": q.get("name", vid), "size": int(q["size"])})
        self.reply(200, self.state(vid))

    def chunk(self, vid, q):
        if vid not in self.uploads:
            return self.reply(404, {"error": "upload not begun"})
        off, data = int(q.get("offset", 0)), self.body()
        if off != self.received(vid):
            return self.reply(409, self.state(vid))
        with open(self.path_of(vid), "ab") as f:
            f.write(data)
        self.reply(200, self.state(vid))

    def done(self):
        return [v for v in self.uploads if self.state(v)["complete"]]

    def footage(self, _, q):
        self.reply(200, {"footage": [{"vid": v, "name": self.uploads[v]["name"], "duration": 0, "width": 0,
                                      "height": 0, "size": self.uploads[v]["size"], "source": "upload"}
                                     for v in self.done()]})

    def stream(self, vid, q):
        with open(self.path_of(vid), "rb") as f:
            self.reply(200, f.read(), "video/mp4")

    def classes(self, _, q):
        self.reply(200, {"classes": CLASSES})

    def guess(self, vid, t, x, y, sid):
        ranked = sorted(CLASSES, key=lambda c: -unit(vid, round(t), round(x, 1), round(y, 1), c))
        out = []
        for i, c in enumerate(ranked[:3]):
            s = round(0.95 - 0.3 * i - 0.4 * unit(vid, sid, c), 3)
            out.append({"sid": sid, "t": t, "x": x, "y": y, "found": s >= 0.5, "cls": c, "score": max(s, 0.01),
                        "box": [max(x - 0.15, 0), max(y - 0.15, 0), 0.3, 0.3], "polygon": None,
                        "alternatives": [], "ms": 40})
        return out

    def identify(self, _, q):
        b = json.loads(self.body())
        vid, t, x, y = b["vid"], float(b["t"]), float(b["x"]), float(b["y"])
        if vid not in self.uploads:
            return self.reply(404, {"error": "unknown video"})
        sid = hashlib.sha1(("%s|%s|%s|%s" % (vid, t, x, y)).encode()).hexdigest()[:12]
        if "jpeg" in b:
            self.frames[(vid, sid)] = base64.b64decode(b["jpeg"])
        best, *alts = self.guess(vid, t, x, y, sid)
        best["alternatives"] = alts
        self.reply(200, best)

    def scan(self, _, q):
        b = json.loads(self.body())
        n, gap = max(1, int(b.get("n", 5))), float(b.get("min_gap", 1))
        job = hashlib.sha1(json.dumps(b, sort_keys=True).encode()).hexdigest()[:10] + str(len(self.jobs))
        results = []
        for k in range(n):
            t = float(b.get("t", 0)) + k * gap
            scores = {w: round(unit(b["vid"], b["cls"], t, w), 3) for w in WEIGHTS}
            ws = {w: float(b.get("w_" + w, 1)) for w in WEIGHTS}
            total = sum(ws[w] * scores[w] for w in WEIGHTS) / (sum(ws.values()) or 1)
            results.append({"uid": "%s-%d" % (job, k), "t": t, "width": 320, "height": 180,
                            "box": b.get("box", []), "label": b["cls"], "total": round(total, 3), "scores": scores})
        results.sort(key=lambda r: -r["total"])
        for rank, r in enumerate(results):
            r["rank"] = rank + 1
            r["image_url"] = "/video/api/frame/%s/%d" % (job, rank + 1)
        self.jobs[job] = {"vid": b["vid"], "sid": b.get("sid", ""), "polls": 0, "results": results, "kept": {}}
        self.reply(200, {"job": job})

    def job(self, job, q):
        j = self.jobs[job]
        j["polls"] += 1
        if j["polls"] < 3:
            return self.reply(200, {"state": "running", "info": "Scoring frames", "progress": j["polls"] / 3})
        self.reply(200, {"state": "done", "info": "%d frames" % len(j["results"]), "progress": 1.0,
                         "results": j["results"]})

    def frame(self, rest, q):
        job, rank = rest.split("/")
        j = self.jobs[job]
        jpeg = self.frames.get((j["vid"], j["sid"]))
        if jpeg:
            return self.reply(200, jpeg, "image/jpeg")
        self.reply(200, png(320, 180, "%02x6080" % (40 * int(rank) % 256)), "image/png")

    def verdict(self, _, q):
        b = json.loads(self.body())
        self.jobs[b["job"]]["kept"][b["uid"]] = bool(b["keep"])
        self.reply(200, {"": True})

    def undo(self, _, q):
        b = json.loads(self.body())
        self.jobs[b["job"]]["kept"].pop(b["uid"], None)
        self.reply(200, {"": True})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8741
    ThreadingHTTPServer(("127.0.0.1", port), Video).serve_forever()
