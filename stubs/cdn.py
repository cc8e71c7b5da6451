#!/usr/bin/env python3
"""Stand-in for a game's CDN, for trying HotFix on this machine; it is not the game's real CDN.

Serves FOLDER on 127.0.0.1:PORT. A request for .../<appkey>/index or .../<appkey>/index_test is
answered with FOLDER's index.json or index_test.json, encoded as HotFix reads it: Base64, then each
byte XORed with the appkey (LocalUtils.encrypt). Any other request is the file of that name in
FOLDER (whatever the path before it), 404 when missing.

    python3 stubs/cdn.py stubs/cdn 8765
"""
import base64
import http.server
import os
import sys


def encode(data, appkey):
    text = base64.b64encode(data)
    key = appkey.encode()
    return bytes(b ^ key[i % len(key)] for i, b in enumerate(text))


class Handler(http.server.BaseHTTPRequestHandler):
    folder = "."

    def do_GET(self):
        parts = self.path.split("?")[0].rstrip("/").split("/")
        name = parts[-1]
        path = os.path.join(self.folder, name + ".json" if name in ("index", "index_test") else name)
        if not name or not os.path.isfile(path):
            self.send_error(404)
            return
        with open(path, "rb") as f:
            body = f.read()
        if name in ("index", "index_test"):
            body = encode(body, parts[-2])
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    Handler.folder = sys.argv[1]
    port = int(sys.argv[2]) if len(sys.argv) > 2 else 8765
    print("stand-in CDN: serving %s on http://127.0.0.1:%d/" % (Handler.folder, port), flush=True)
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
