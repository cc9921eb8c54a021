#!/usr/bin/env python3
"""Stand-in for the app's own backend services, used to run and test the app on this machine.

One loopback HTTP server answers, under one base address (the app's LARATV_SERVICES), the paths of
the fixed service addresses in the code:

  POST /api/app/activity          activity events (ActivityPing): stored, answered with an interval
  POST /report/api.php            crash and user reports (ErrorReports): stored
  GET  /update.json               update feed: a newer version, its download URL and sha256
  GET  /download/<file>           the placeholder installer named by the feed (Range supported)
  POST /pair/api.php?a=open|poll  pairing relay (WebLoginRelay), a plain stand-in for sign-in
  GET  /pair/?c=CODE&l=LANG       phone page whose form posts credentials back to POST /pair/
  GET  /privacy, /sr/privacy, /sr-cyrl/privacy   plain privacy page

Its listening port is also what NetCheck's probe connects to: the app counts as online while this
runs, and stopping it shows offline.

  python3 stubs/services/services.py [--port PORT] [--state DIR] [--interval SEC]
      [--update-version V] [--update-important] [--update-mandatory]

Activity events go to DIR/activity.jsonl and reports to DIR/reports.jsonl, one JSON object a line.
Python 3 standard library only.
"""
import argparse
import hashlib
import html
import json
import os
import re
import shlex
import signal
import sys
import tempfile
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
APP_INFO = os.path.join(HERE, "..", "..", "src", "main", "java", "com", "drabenex", "desktop", "AppInfo.kt")

# WebLoginRelay reopens its session every 8 minutes, so a code lives 10 minutes after its last open.
PAIR_TTL = 600
CODE_RE = re.compile(r"^[a-z0-9]{4,12}$")
SECRET_RE = re.compile(r"^[A-Za-z0-9]{16,64}$")
PHONE_FIELDS = ("server", "username", "password")


def app_version():
    with open(APP_INFO, encoding="utf-8") as f:
        m = re.search(r'VERSION\s*=\s*"([^"]+)"', f.read())
    if not m:
        raise SystemExit("no VERSION in " + APP_INFO + "; pass --update-version")
    return m.group(1)


def bump(version):
    """0.6.51 -> 0.6.52: the last number goes up by one."""
    m = re.match(r"^(.*?)(\d+)(\D*)$", version)
    if not m:
        raise SystemExit("cannot bump version " + version + "; pass --update-version")
    return m.group(1) + str(int(m.group(2)) + 1) + m.group(3)


def make_installer(state, version):
    """A few-KB placeholder installer script; running it only records the run in the state dir."""
    name = "player-%s-setup.sh" % version
    log = shlex.quote(os.path.join(state, "installer-runs.log"))
    lines = [
        "#!/bin/sh",
        "# Placeholder installer for version %s, served by the local update feed stand-in." % version,
        "# It installs nothing: it records that it ran, with its arguments, and exits 0.",
        'echo "$(date -u +%%Y-%%m-%%dT%%H:%%M:%%SZ) %s $*" >> %s' % (version, log),
        "exit 0",
    ]
    lines += ["# padding line %03d to give the download a few kilobytes" % i for i in range(60)]
    data = ("\n".join(lines) + "\n").encode("ascii")
    os.makedirs(os.path.join(state, "download"), exist_ok=True)
    path = os.path.join(state, "download", name)
    with open(path, "wb") as f:
        f.write(data)
    os.chmod(path, 0o755)
    return name, data


L10N = {
    "en": ("Sign in on your TV", "Pairing code", "Server", "Username", "Password", "Send",
           "Done. Go back to the app; it signs in by itself.",
           "This code is unknown or has expired. Check the code on the app's screen.",
           "Fill in every field."),
    "latn": ("Prijava na uređaju", "Kod za uparivanje", "Server", "Korisničko ime", "Lozinka", "Pošalji",
             "Gotovo. Vratite se u aplikaciju; prijava ide sama.",
             "Kod nije poznat ili je istekao. Proverite kod na ekranu aplikacije.",
             "Popunite sva polja."),
    "cyrl": ("Пријава на уређају", "Код за упаривање", "Сервер", "Корисничко име", "Лозинка", "Пошаљи",
             "Готово. Вратите се у апликацију; пријава иде сама.",
             "Код није познат или је истекао. Проверите код на екрану апликације.",
             "Попуните сва поља."),
}


def l10n(lang):
    if lang == "sr":
        return L10N["cyrl"]
    if lang in ("sr-Latn", "bs", "hr"):
        return L10N["latn"]
    return L10N["en"]


PRIVACY = {
    "/privacy": ("en", "Privacy", [
        "When usage statistics are on, the app sends start, ping and stop events with an anonymous install id, "
        "the app version, the device type, operating system, locale and time zone, and the state of the active "
        "account (type, status, expiry, connection limit, trial).",
        "When error reports are on, crash reports and the reports you send by hand carry the error, the app log "
        "and the device details. Account names, passwords and stream keys are masked before they leave.",
        "Both can be turned off in Settings. Your playlists and account data stay on this computer.",
    ]),
    "/sr/privacy": ("sr-Latn", "Privatnost", [
        "Kada je statistika korišćenja uključena, aplikacija šalje događaje pokretanja, provere i zatvaranja sa "
        "anonimnim ID-jem instalacije, verzijom aplikacije, vrstom uređaja, operativnim sistemom, jezikom i "
        "vremenskom zonom, i stanjem aktivnog naloga (vrsta, status, ističe, broj veza, probni period).",
        "Kada su izveštaji o greškama uključeni, izveštaji o padu i oni koje pošaljete ručno nose grešku, dnevnik "
        "aplikacije i podatke o uređaju. Korisnička imena, lozinke i ključevi strimova se sakrivaju pre slanja.",
        "Oboje se isključuje u Podešavanjima. Vaše liste i podaci o nalogu ostaju na ovom računaru.",
    ]),
    "/sr-cyrl/privacy": ("sr", "Приватност", [
        "Када је статистика коришћења укључена, апликација шаље догађаје покретања, провере и затварања са "
        "анонимним ИД-јем инсталације, верзијом апликације, врстом уређаја, оперативним системом, језиком и "
        "временском зоном, и стањем активног налога (врста, статус, истиче, број веза, пробни период).",
        "Када су извештаји о грешкама укључени, извештаји о паду и они које пошаљете ручно носе грешку, дневник "
        "апликације и податке о уређају. Корисничка имена, лозинке и кључеви стримова се сакривају пре слања.",
        "Обоје се искључује у Подешавањима. Ваше листе и подаци о налогу остају на овом рачунару.",
    ]),
}


def page(lang, title, body):
    return ('<!doctype html><html lang="%s"><head><meta charset="utf-8">'
            '<meta name="viewport" content="width=device-width, initial-scale=1"><title>%s</title></head>'
            '<body style="font-family:sans-serif;max-width:32em;margin:2em auto;padding:0 1em">'
            '<h1>%s</h1>%s</body></html>' % (html.escape(lang), html.escape(title), html.escape(title), body))


class State:
    def __init__(self, args, port):
        self.dir = args.state
        self.interval = args.interval
        self.lock = threading.Lock()
        self.counts = {}
        self.pairs = {}  # code -> {"secret", "expires", "credentials"}
        version = args.update_version or bump(app_version())
        name, data = make_installer(self.dir, version)
        self.download_name, self.download = name, data
        self.feed = {"version": version, "notes": "Placeholder update %s for testing on this machine." % version,
                     "sha256": hashlib.sha256(data).hexdigest(),
                     "important": args.update_important, "mandatory": args.update_mandatory}
        self.port = port

    def append(self, name, obj):
        """Appends one JSON line to DIR/name and returns how many lines this run has written there."""
        line = json.dumps(obj, ensure_ascii=False, separators=(",", ":")) + "\n"
        with self.lock:
            with open(os.path.join(self.dir, name), "a", encoding="utf-8") as f:
                f.write(line)
            self.counts[name] = self.counts.get(name, 0) + 1
            return self.counts[name]

    def pair(self, code):
        """The live pairing session for code, dropping every expired one. Call under lock."""
        now = time.time()
        for c in [c for c, p in self.pairs.items() if p["expires"] < now]:
            del self.pairs[c]
        return self.pairs.get(code)


class Handler(BaseHTTPRequestHandler):
    server_version = "services-stand-in"
    state = None  # set in main

    def log_message(self, fmt, *args):
        pass

    # ---- plumbing ----

    def reply(self, code, body=b"", ctype="application/json; charset=utf-8", headers=()):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode("utf-8")
        elif isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        if code != 204:
            self.send_header("Content-Length", str(len(body)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD" and code != 204:
            self.wfile.write(body)

    def html(self, code, text):
        self.reply(code, text, "text/html; charset=utf-8")

    def read_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def read_json(self):
        try:
            obj = json.loads(self.read_body().decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            return None
        return obj if isinstance(obj, dict) else None

    def read_form(self):
        q = parse_qs(self.read_body().decode("utf-8", "replace"), keep_blank_values=True)
        return {k: v[0] for k, v in q.items()}

    def base(self):
        return "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.state.port)

    # ---- routing ----

    def do_GET(self):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        if path == "/update.json":
            feed = dict(self.state.feed, url=self.base() + "/download/" + quote(self.state.download_name))
            self.reply(200, feed)
        elif path == "/download/" + self.state.download_name:
            self.send_download()
        elif path in ("/pair", "/pair/"):
            self.phone_page(query.get("c", ""), query.get("l", "en"))
        elif path in PRIVACY:
            lang, title, paras = PRIVACY[path]
            self.html(200, page(lang, title, "".join("<p>%s</p>" % html.escape(p) for p in paras)))
        elif path in ("/api/app/activity", "/report/api.php", "/pair/api.php"):
            self.reply(405, {"error": "method not allowed"}, headers=[("Allow", "POST")])
        else:
            self.reply(404, {"error": "not found"})

    do_HEAD = do_GET

    def do_POST(self):
        url = urlsplit(self.path)
        path, query = url.path, {k: v[0] for k, v in parse_qs(url.query).items()}
        if path == "/api/app/activity":
            event = self.read_json()
            if event is None or event.get("event") not in ("start", "ping", "stop") or not event.get("install_id"):
                return self.reply(400, {"error": "expected a JSON event with install_id and event start|ping|stop"})
            self.state.append("activity.jsonl", event)
            self.reply(200, {"ok": True, "interval": self.state.interval})
        elif path == "/report/api.php":
            report = self.read_json()
            if report is None or report.get("kind") not in ("crash", "user"):
                return self.reply(400, {"error": "expected a JSON report with kind crash|user"})
            self.reply(200, {"ok": True, "id": self.state.append("reports.jsonl", report)})
        elif path == "/pair/api.php":
            self.relay(query.get("a", ""), self.read_form())
        elif path in ("/pair", "/pair/"):
            self.phone_post(self.read_form())
        elif path in ("/update.json", "/privacy", "/sr/privacy", "/sr-cyrl/privacy") or path.startswith("/download/"):
            self.reply(405, {"error": "method not allowed"}, headers=[("Allow", "GET")])
        else:
            self.reply(404, {"error": "not found"})

    # ---- download with Range ----

    def send_download(self):
        data, size = self.state.download, len(self.state.download)
        ctype = "application/x-sh"
        rng = self.headers.get("Range")
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip()) if rng else None
        if not m or m.group(1) == m.group(2) == "":
            return self.reply(200, data, ctype, [("Accept-Ranges", "bytes")])
        if m.group(1) == "":
            start, end = max(0, size - int(m.group(2))), size - 1
        else:
            start = int(m.group(1))
            end = min(int(m.group(2)), size - 1) if m.group(2) else size - 1
        if start >= size or start > end:
            return self.reply(416, b"", ctype, [("Content-Range", "bytes */%d" % size)])
        self.reply(206, data[start:end + 1], ctype,
                   [("Accept-Ranges", "bytes"), ("Content-Range", "bytes %d-%d/%d" % (start, end, size))])

    # ---- pairing relay ----

    def relay(self, action, form):
        code, secret = form.get("c", ""), form.get("s", "")
        if action not in ("open", "poll") or not CODE_RE.match(code) or not SECRET_RE.match(secret):
            return self.reply(400, {"error": "expected a=open|poll with form fields c and s"})
        st = self.state
        with st.lock:
            p = st.pair(code)
            if action == "open":
                if p is None:
                    p = st.pairs[code] = {"secret": secret, "credentials": None}
                if p["secret"] != secret:
                    answer = 409, {"error": "code in use"}
                else:
                    p["expires"] = time.time() + PAIR_TTL
                    answer = 200, {"ok": True, "expires_in": PAIR_TTL}
            elif p is None:
                answer = 404, {"error": "no such session"}
            elif p["secret"] != secret:
                answer = 403, {"error": "wrong secret"}
            elif p["credentials"] is None:
                answer = 204, b""
            else:
                del st.pairs[code]
                answer = 200, {"credentials": p["credentials"]}
        self.reply(*answer)

    def phone_page(self, code, lang, note="", status=200, values=None):
        t = l10n(lang)
        values = values or {}
        field = ('<p><label>%s<br><input name="%s" value="%s" %s style="width:100%%"></label></p>')
        body = (('<p>%s</p>' % html.escape(note)) if note else "") + '<form method="post" action="/pair/">'
        body += '<input type="hidden" name="l" value="%s">' % html.escape(lang)
        body += field % (html.escape(t[1]), "c", html.escape(code), 'required autocapitalize="characters"')
        for label, name, extra in ((t[2], "server", 'inputmode="url" required'), (t[3], "username", 'required'),
                                   (t[4], "password", 'type="password" required')):
            body += field % (html.escape(label), name, html.escape(values.get(name, "")), extra)
        body += '<p><button type="submit">%s</button></p></form>' % html.escape(t[5])
        self.html(status, page(lang, t[0], body))

    def phone_post(self, form):
        lang = form.get("l", "en")
        t = l10n(lang)
        code = re.sub(r"[\s-]", "", form.get("c", "")).lower()
        creds = {k: form.get(k, "").strip() for k in PHONE_FIELDS}
        if not code or not all(creds.values()):
            return self.phone_page(code, lang, t[8], 400, dict(creds, password=""))
        with self.state.lock:
            p = self.state.pair(code)
            if p is not None:
                p["credentials"] = creds
        if p is None:
            return self.phone_page(code, lang, t[7], 404, dict(creds, password=""))
        self.html(200, page(lang, t[0], "<p>%s</p>" % html.escape(t[6])))


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the app's backend services on loopback.")
    ap.add_argument("--port", type=int, default=8790, help="port on 127.0.0.1; 0 picks a free one")
    ap.add_argument("--state", help="directory for activity.jsonl, reports.jsonl and the download "
                    "(default: a new temp dir)")
    ap.add_argument("--interval", type=int, default=300, help="ping interval answered to the app, 60..3600 s")
    ap.add_argument("--update-version", help="version the feed offers (default: AppInfo.VERSION, last number + 1)")
    ap.add_argument("--update-important", action="store_true", help="mark the update important (ignores snooze)")
    ap.add_argument("--update-mandatory", action="store_true", help="mark the update mandatory")
    args = ap.parse_args()
    if not 60 <= args.interval <= 3600:
        ap.error("--interval must be 60..3600")
    args.state = os.path.abspath(args.state) if args.state else tempfile.mkdtemp(prefix="services-")
    os.makedirs(args.state, exist_ok=True)

    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    port = server.server_address[1]
    Handler.state = State(args, port)

    def stop(signum, frame):
        raise KeyboardInterrupt
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)

    print("services ready on http://127.0.0.1:%d" % port, flush=True)
    print("state in %s" % args.state, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    sys.exit(main())
