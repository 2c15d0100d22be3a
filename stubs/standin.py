#!/usr/bin/env python3
"""Stand-in HTTPS host for the servers MuuiShortlinks talks to, which can't be reached here.

It listens on 127.0.0.1:443 and answers by Host header:
  * shortlink providers (bit.ly, tinyurl.com, lootlink.xyz, link-hub.net, ...): a shortener
    working from the table in shortlinks.json (redirects, second hops, pages listing links);
  * www.omdown.site: the page, script chunks and server action that OmdownClient speaks,
    answering from the catalogue in omdown/catalog.json and serving the files in omdown/files;
  * api.github.com and github.com: the "latest release" API and asset downloads, from the
    release folders under DIR/releases/<owner>/<repo>/<tag>/ (NOTES.md plus asset files).

The app reaches it through JVM settings only, never through a change of its URLs:
  python3 standin.py prepare DIR [OWNER/REPO TAG APK NOTES]
                                   makes DIR/cert.pem, key.pem, trust.p12 (password "standin")
                                   and DIR/hosts, which maps every served name to 127.0.0.1, and
                                   lays out the release given, if any;
  python3 standin.py serve DIR     serves until stopped.
Run the JVM with -Djdk.net.hosts.file=DIR/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12
-Djavax.net.ssl.trustStorePassword=standin.
"""
import html
import json
import os
import re
import secrets
import shutil
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, quote

HERE = os.path.dirname(os.path.abspath(__file__))
OMDOWN = "www.omdown.site"
GITHUB_HOSTS = ("api.github.com", "github.com")


def load_json(path):
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def shortlinks():
    """The shortener's table keyed by host + path (+ ?query when the entry names one)."""
    table = {}
    for entry in load_json(os.path.join(HERE, "shortlinks.json")):
        parts = urlsplit(entry["link"])
        table[parts.netloc + parts.path + ("?" + parts.query if parts.query else "")] = entry
    return table


def served_names():
    return sorted({key.split("/")[0] for key in shortlinks()} | {OMDOWN, *GITHUB_HOSTS})


def prepare(out, release=None):
    """release, when given: owner/repo, tag, APK file and notes of a release to lay out."""
    os.makedirs(os.path.join(out, "releases"), exist_ok=True)
    if release:
        repo, tag, apk, notes = release
        folder = os.path.join(out, "releases", repo, tag)
        os.makedirs(folder, exist_ok=True)
        shutil.copy(apk, folder)
        with open(os.path.join(folder, "NOTES.md"), "w", encoding="utf-8") as f:
            f.write(notes)
    names = served_names()
    with open(os.path.join(out, "hosts"), "w") as f:
        f.write("127.0.0.1 " + " ".join(names) + "\n")
    cert, key, trust = (os.path.join(out, n) for n in ("cert.pem", "key.pem", "trust.p12"))
    if os.path.exists(trust):
        os.remove(trust)
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=MuuiShortlinks stand-in", "-keyout", key, "-out", cert,
                    "-addext", "subjectAltName=" + ",".join("DNS:" + n for n in names)],
                   check=True, capture_output=True)
    subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "standin", "-file", cert,
                    "-keystore", trust, "-storetype", "PKCS12", "-storepass", "standin"],
                   check=True, capture_output=True)


# ---------------------------------------------------------------- omdown

ACTION_ID = secrets.token_hex(21)          # 42 lowercase hex characters, new at every start
CHUNKS = {
    "webpack-%s.js" % secrets.token_hex(4): 'self.__next_f=self.__next_f||[];',
    "main-app-%s.js" % secrets.token_hex(4):
        '(0,n.createServerReference)("%s",n.callServer,void 0,n.findSourceMapURL,"trackVisitAction")'
        % secrets.token_hex(21),
    "page-%s.js" % secrets.token_hex(4):
        'let o=(0,r.createServerReference)("%s",r.callServer,void 0,r.findSourceMapURL,"resolveMediaAction");'
        % ACTION_ID,
}


def flight(result):
    """A React flight row stream whose row 1 holds result; long strings become T rows."""
    rows = []

    def pull(value):
        if isinstance(value, dict):
            return {k: pull(v) for k, v in value.items()}
        if isinstance(value, list):
            return [pull(v) for v in value]
        if value is None:
            return "$undefined"
        if isinstance(value, str) and len(value) > 40:
            row_id = "%x" % (len(rows) + 2)
            rows.append("%s:T%x,%s" % (row_id, len(value.encode("utf-8")), value))
            return "$" + row_id
        return value

    body = pull(result)
    head = '0:{"a":"$@1","f":"","b":"%s"}\n' % secrets.token_hex(6)
    return head + "".join(rows) + "1:" + json.dumps(body, ensure_ascii=False, separators=(",", ":")) + "\n"


def media_data(item):
    """The catalogue entry as the server's data object, sizes read from the files served."""
    data = {k: v for k, v in item.items() if k != "url"}
    for fmt in data.get("formats", []):
        path = fmt.get("downloadUrl", "")
        local = os.path.join(HERE, "omdown", urlsplit(path).path.lstrip("/"))
        if path.startswith(("/", "https://" + OMDOWN)) and os.path.isfile(local):
            fmt["size"] = os.path.getsize(local)
    return data


# ---------------------------------------------------------------- github

def version_key(tag):
    return [int(p) if p.isdigit() else 0 for p in re.split(r"[.\-]", tag.lstrip("vV"))]


def latest_release(root, owner, repo):
    folder = os.path.join(root, "releases", owner, repo)
    tags = [t for t in os.listdir(folder) if os.path.isdir(os.path.join(folder, t))] if os.path.isdir(folder) else []
    if not tags:
        return None
    tag = max(tags, key=version_key)
    files = sorted(os.listdir(os.path.join(folder, tag)))
    notes_path = os.path.join(folder, tag, "NOTES.md")
    notes = open(notes_path, encoding="utf-8").read() if os.path.isfile(notes_path) else ""
    return {
        "tag_name": tag, "name": tag, "draft": False, "prerelease": False, "body": notes,
        "assets": [{
            "name": name, "size": os.path.getsize(os.path.join(folder, tag, name)),
            "content_type": "application/vnd.android.package-archive" if name.endswith(".apk") else "application/octet-stream",
            "browser_download_url": "https://github.com/%s/%s/releases/download/%s/%s" % (owner, repo, quote(tag), quote(name)),
        } for name in files if name != "NOTES.md"],
    }


# ---------------------------------------------------------------- server

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    root = "."

    def log_message(self, fmt, *args):
        sys.stderr.write("standin: %s %s\n" % (self.headers.get("Host", "-"), fmt % args))

    def reply(self, status, body=b"", ctype="text/plain; charset=utf-8", headers=()):
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def send_file(self, path, ctype="application/octet-stream"):
        if not os.path.isfile(path):
            return self.reply(404, "Not Found")
        with open(path, "rb") as f:
            self.reply(200, f.read(), ctype)

    def host(self):
        return self.headers.get("Host", "").split(":")[0].lower()

    def do_GET(self):
        host, parts = self.host(), urlsplit(self.path)
        if host == OMDOWN:
            return self.omdown_get(parts.path)
        if host == "api.github.com":
            m = re.fullmatch(r"/repos/([^/]+)/([^/]+)/releases/latest", parts.path)
            release = m and latest_release(self.root, m.group(1), m.group(2))
            if not release:
                return self.reply(404, json.dumps({"message": "Not Found"}), "application/json")
            return self.reply(200, json.dumps(release), "application/json")
        if host == "github.com":
            m = re.fullmatch(r"/([^/]+)/([^/]+)/releases/download/([^/]+)/([^/]+)", parts.path)
            if not m or ".." in parts.path:
                return self.reply(404, "Not Found")
            return self.send_file(os.path.join(self.root, "releases", *m.groups()))
        return self.shortlink(host, parts)

    do_HEAD = do_GET

    def shortlink(self, host, parts):
        table = shortlinks()
        entry = table.get(host + parts.path + "?" + parts.query) or table.get(host + parts.path)
        if entry is None:
            return self.reply(404, "<h1>404</h1><p>Link tidak ditemukan.</p>", "text/html; charset=utf-8")
        if "redirect" in entry:
            return self.reply(entry.get("status", 302), "", headers=[("Location", entry["redirect"])])
        if "page" in entry:
            links = "".join('<li><a href="%s">%s</a></li>' % (html.escape(u), html.escape(u)) for u in entry["page"])
            page = "<html><body><h1>%s</h1><ul>%s</ul></body></html>" % (html.escape(entry.get("title", "Tautan")), links)
            return self.reply(200, page, "text/html; charset=utf-8")
        return self.reply(entry.get("status", 500), "<h1>%d</h1>" % entry.get("status", 500), "text/html; charset=utf-8")

    def omdown_get(self, path):
        if path == "/id":
            scripts = "".join('<script src="/_next/static/chunks/%s" async></script>' % c for c in CHUNKS)
            return self.reply(200, "<!DOCTYPE html><html><head>%s</head><body>omdown</body></html>" % scripts,
                              "text/html; charset=utf-8")
        if path.startswith("/_next/static/chunks/"):
            chunk = CHUNKS.get(path[len("/_next/static/chunks/"):])
            return self.reply(200, chunk, "application/javascript") if chunk else self.reply(404, "Not Found")
        if path.startswith("/files/") and ".." not in path:
            return self.send_file(os.path.join(HERE, "omdown", path.lstrip("/")))
        return self.reply(404, "Not Found")

    def do_POST(self):
        length = int(self.headers.get("Content-Length", "0"))
        body = self.rfile.read(length).decode("utf-8")
        if self.host() != OMDOWN or urlsplit(self.path).path != "/id":
            return self.reply(404, "Not Found")
        if self.headers.get("Next-Action") != ACTION_ID:
            return self.reply(404, "Server action not found.", headers=[("x-nextjs-action-not-found", "1")])
        try:
            url = json.loads(body)[0]
        except (ValueError, IndexError, TypeError):
            url = ""
        item = next((m for m in load_json(os.path.join(HERE, "omdown", "catalog.json"))
                     if m["url"].rstrip("/") == (url if "?" in m["url"] else url.split("?")[0]).rstrip("/")), None)
        if item is None or "error" in item:
            result = {"success": False, "error": item["error"] if item else
                      "Media tidak ditemukan. Pastikan tautannya publik dan belum dihapus."}
        else:
            result = {"success": True, "data": media_data(item)}
        self.reply(200, flight(result), "text/x-component",
                   headers=[("Set-Cookie", "omd_sid=%s; Path=/; HttpOnly; Secure" % secrets.token_hex(8)),
                            ("Set-Cookie", "omd_lang=id; Path=/")])


def serve(root):
    Handler.root = root
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(root, "cert.pem"), os.path.join(root, "key.pem"))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    sys.stderr.write("standin: serving %s on 127.0.0.1:443\n" % ", ".join(served_names()))
    server.serve_forever()


if __name__ == "__main__":
    if len(sys.argv) not in (3, 7) or sys.argv[1] not in ("prepare", "serve"):
        sys.exit("usage: standin.py prepare DIR [OWNER/REPO TAG APK NOTES] | serve DIR")
    if sys.argv[1] == "serve":
        serve(os.path.abspath(sys.argv[2]))
    else:
        prepare(os.path.abspath(sys.argv[2]), sys.argv[3:] or None)
