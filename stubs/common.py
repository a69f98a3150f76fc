"""Shared helpers for the two stand-in servers: JSON replies, query parsing and PNG drawing."""
import json
import struct
import zlib
from http.server import BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs


def png(w, h, rgb):
    """A w x h PNG filled with one colour, written with zlib alone."""
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    row = b"\x00" + bytes((r, g, b)) * w
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    """Routes each request to a method named like do_GET_api_next, with path pieces as arguments."""
    routes = []  # (method, prefix, function name)

    def log_message(self, *args):
        pass

    def reply(self, code, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def dispatch(self, method):
        u = urlparse(self.path)
        q = {k: v[-1] for k, v in parse_qs(u.query, keep_blank_values=True).items()}
        for m, prefix, fn in self.routes:
            if m == method and (u.path == prefix or (prefix.endswith("/") and u.path.startswith(prefix))):
                try:
                    return getattr(self, fn)(u.path[len(prefix):] if prefix.endswith("/") else "", q)
                except Exception as e:  # a bad request gets its reason back
                    return self.reply(400, {"error": str(e)})
        self.reply(404, {"error": "not found: " + u.path})

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")
