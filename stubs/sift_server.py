"""Stand-in for the Sift server, for running and testing the app on this machine.

Serves the areas, tasks, cards, examples and instructions in data/sift.json, draws each card's
image as a plain PNG, and keeps the reviewers' swipes in memory for next, undo, stats and export.
Usage: python3 stubs/sift_server.py [port]   (default 8740, on 127.0.0.1)
"""
import json
import os
import statistics
import sys
from http.server import ThreadingHTTPServer

from common import Handler, png

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "sift.json")


class Sift(Handler):
    data = {}
    reviews = []  # swipe bodies as sent, in order

    routes = [
        ("GET", "/api/health", "health"), ("GET", "/api/areas", "areas"), ("GET", "/api/tasks", "tasks"),
        ("GET", "/api/next", "next_card"), ("POST", "/api/swipe", "swipe"), ("POST", "/api/undo", "undo"),
        ("GET", "/api/instructions", "instructions"), ("GET", "/api/stats", "stats"),
        ("GET", "/api/export", "export"), ("POST", "/api/rescan", "rescan"),
        ("GET", "/api/orion/card", "orion_card"), ("GET", "/static/examples/", "examples"),
        ("GET", "/img/", "image"),
    ]

    @classmethod
    def load(cls):
        with open(DATA) as f:
            cls.data = json.load(f)

    def task(self, area, task):
        t = self.data["areas"].get(area, {}).get(task)
        if t is None:
            raise KeyError("no task %s/%s" % (area, task))
        return t

    def card(self, area, task, item):
        t = self.task(area, task)
        return {"uid": "%s/%s/%s" % (area, task, item["id"]), "id": item["id"], "area": area, "task": task,
                "source": "stub", "image_url": "/img/%s/%s/%s.png" % (area, task, item["id"]),
                "width": item["width"], "height": item["height"], "proposed": item["proposed"],
                "kind": t["kind"], "proposed_by": "model"}

    def swipes(self, area, task):
        return [r for r in self.reviews if r.get("uid", "").startswith("%s/%s/" % (area, task))]

    def progress(self, area, task, who):
        items = self.task(area, task)["items"]
        rs = self.swipes(area, task)
        return {"total": len(items), "reviewed": len({r["uid"] for r in rs}),
                "mine": len({r["uid"] for r in rs if r.get("reviewer") == who})}

    def health(self, _, q):
        n = sum(len(t["items"]) for a in self.data["areas"].values() for t in a.values())
        self.reply(200, {"": True, "items": n, "reviews": len(self.reviews)})

    def areas(self, _, q):
        self.reply(200, {"areas": [{"area": a, "tasks": {t: len(v["items"]) for t, v in ts.items()}}
                                   for a, ts in self.data["areas"].items()]})

    def tasks(self, _, q):
        ts = self.data["areas"].get(q.get("area", ""))
        if ts is None:
            return self.reply(404, {"error": "no area"})
        self.reply(200, {"tasks": [{"task": t, "items": len(v["items"]), "kind": v["kind"], "classes": v["classes"]}
                                   for t, v in ts.items()]})

    def next_card(self, _, q):
        area, task, who = q["area"], q["task"], q.get("reviewer", "")
        mine = {r["uid"] for r in self.swipes(area, task) if r.get("reviewer") == who}
        out = {"progress": self.progress(area, task, who)}
        for item in self.task(area, task)["items"]:
            c = self.card(area, task, item)
            if c["uid"] not in mine:
                out.update(c)
                return self.reply(200, out)
        out["done"] = True
        self.reply(200, out)

    def swipe(self, _, q):
        r = json.loads(self.body())
        if not r.get("uid") or not r.get("verdict"):
            return self.reply(400, {"error": "uid and verdict are required"})
        self.reviews.append(r)
        self.reply(200, {"": True})

    def undo(self, _, q):
        b = json.loads(self.body())
        prefix = "%s/%s/" % (b.get("area", ""), b.get("task", ""))
        for i in range(len(self.reviews) - 1, -1, -1):
            r = self.reviews[i]
            if r.get("reviewer") == b.get("reviewer") and r.get("uid", "").startswith(prefix):
                del self.reviews[i]
                area, task, item_id = r["uid"].split("/", 2)
                item = next(it for it in self.task(area, task)["items"] if it["id"] == item_id)
                return self.reply(200, {"": True, "card": self.card(area, task, item)})
        self.reply(200, {"": False, "card": None})

    def instructions(self, _, q):
        t = self.data["areas"].get(q.get("area", ""), {}).get(q.get("task", ""), {})
        self.reply(200, {"markdown": t.get("instructions", "")})

    def stats(self, _, q):
        area = q.get("area", "")
        out = []
        for task, t in self.data["areas"].get(area, {}).items():
            rs = self.swipes(area, task)
            by_item = {}
            for r in rs:
                by_item.setdefault(r["uid"], set()).add(r["verdict"])
            people = {}
            for r in rs:
                people.setdefault(r.get("reviewer", ""), []).append(r)
            reviewers = {}
            for who, mine in people.items():
                row = {"swipes": len(mine)}
                for v in ("correct", "wrong", "unsure", "skip"):
                    row[v] = sum(1 for r in mine if r["verdict"] == v)
                ms = [r[""] for r in mine if isinstance(r.get(""), (int, float))]
                row["median_ms"] = int(statistics.median(ms)) if ms else None
                reviewers[who] = row
            out.append({"task": task, "total": len(t["items"]), "reviewed": len(by_item),
                        "agreed": sum(1 for v in by_item.values() if len(v) == 1),
                        "disputed": sum(1 for v in by_item.values() if len(v) > 1),
                        "remaining": len(t["items"]) - len(by_item), "reviewers": reviewers})
        self.reply(200, {"tasks": out})

    def export(self, _, q):
        rs = self.swipes(q.get("area", ""), q.get("task", ""))
        self.reply(200, "".join(json.dumps(r) + "\n" for r in rs).encode(), "application/x-ndjson")

    def rescan(self, _, q):
        self.load()
        self.reply(200, {"": True})

    def orion_card(self, _, q):
        p = self.data["orion"].get(q.get("paper", ""))
        f = q.get("factor", "")
        if p is None or f not in p["scores"]:
            return self.reply(404, {"error": "no such paper or factor"})
        self.reply(200, {"paper": q["paper"], "title": p["title"], "factor": f,
                         "image_url": "/img/orion/papers/%s.png" % q["paper"], "score": p["scores"][f]})

    def examples(self, rest, q):
        area, name = rest.split("/", 1)
        task = name[:-5] if name.endswith(".json") else name
        t = self.data["areas"].get(area, {}).get(task)
        if not t or "examples" not in t:
            return self.reply(404, {"error": "no examples"})
        items = {it["id"]: it for it in t["items"]}
        ex = [dict(e, image_url="/img/%s/%s/%s.png" % (area, task, e["id"]),
                   width=items[e["id"]]["width"], height=items[e["id"]]["height"]) for e in t["examples"]]
        self.reply(200, {"kind": t["kind"], "examples": ex})

    def image(self, rest, q):
        area, task, name = rest.split("/", 2)
        item_id = name.rsplit(".", 1)[0]
        if area == "orion":
            return self.reply(200, png(160, 200, self.data["orion"][item_id]["color"]), "image/png")
        it = next(i for i in self.task(area, task)["items"] if i["id"] == item_id)
        self.reply(200, png(it["width"], it["height"], it["color"]), "image/png")


if __name__ == "__main__":
    Sift.load()
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8740
    ThreadingHTTPServer(("127.0.0.1", port), Sift).serve_forever()
