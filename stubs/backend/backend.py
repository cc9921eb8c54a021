#!/usr/bin/env python3
"""Stand-in for the app's own backend service (the LARATV account kind), used to run and test the app on this machine.

    python3 stubs/backend/backend.py [--port 8091] [--data stubs/backend/data.json] [--streams URL]
        [--legacy-only] [--state FILE]

Prints "backend ready on http://127.0.0.1:PORT" once it listens (PORT 0 picks a free port); stops on SIGTERM/SIGINT.
Users, catalogue, guide shows and rail rules come from the data file; every answer is computed from it, the current
time and what clients sent. Favourites, progress and sessions are kept in memory and, with --state, in FILE.

The API answers under /api/laratv/v1 and under the legacy /api/player/v1 (--legacy-only: the first one answers a
bare 404, so the client falls back):
  POST auth/login {username, password, device}  -> 200 config with token and session; 401 wrong password;
                                                   403 a disabled account. An expired account gets status "expired".
  with "Authorization: Bearer TOKEN" (unknown token -> 401 unauthorized, revoked -> 401 session_revoked):
  GET  config, me; POST auth/logout
  GET  categories, live, radio, movie, series     (ETag; If-None-Match -> 304)
  GET  movie/ID, series/ID, epg/now?limit=N, epg/CHANNEL_ID, recommended, home
  GET|PUT me/favorites; PUT|DELETE me/favorites/TYPE/ID     (TYPE live, radio, movie or series)
  GET  me/progress; PUT|DELETE me/progress/TYPE/ID {position_sec, duration_sec, series_id}  (TYPE movie or episode)
Playback templates carry the session's 32-character stream key: /p/KEY/live/{id}.{ext} (?slot=N for multiview),
/p/KEY/radio/..., /p/KEY/movie/..., /p/KEY/episode/..., /p/KEY/catchup/{id}/{start}/{duration}.{ext}, /p/KEY/xmltv.xml.
A revoked or logged-out key answers 401, an inactive account or a slot past max_screens 403.

Streams: without --streams, clips made at start by ffmpeg are served here (live looped in real time, .m3u8 as a
sliding HLS window, films, episodes and catch-up as files with Range). With --streams http://USER:PASS@HOST:PORT (the
stand-in panel, stubs/panel/panel.py) each stream URL is checked here and answered with a 302 to the panel's
/live, /movie, /series or /timeshift path of a panel item of the same kind.

Revoking: POST /_stub/revoke?user=NAME marks every current session of NAME revoked; their tokens then answer
401 {"error": {"code": "session_revoked", ...}} and their stream keys 401.

Python 3 standard library and the ffmpeg command only.
"""
import argparse
import hashlib
import json
import os
import re
import secrets
import shutil
import signal
import sys
import tempfile
import threading
import time
import urllib.request
from datetime import datetime
from http.server import BaseHTTPRequestHandler
from urllib.parse import parse_qs, quote, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr
from zoneinfo import ZoneInfo

# The panel stand-in's clip maker, placeholder images, ranged file replies and server serve here too.
sys.path.insert(0, os.path.join(os.path.dirname(os.path.abspath(__file__)), os.pardir, "panel"))
from panel import Panel, Server, ffmpeg, hls_segments, hls_window, live_feed, make_live_clips, png  # noqa: E402

DAY = 86400
PRIMARY, LEGACY = "/api/laratv/v1/", "/api/player/v1/"
FAV_TYPES = ("live", "radio", "movie", "series")
JSON_TYPE = "application/json; charset=utf-8"
TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska", "png": "image/png"}
IMAGE_SIZES = {"logo": (128, 128), "poster": (200, 300), "backdrop": (640, 360), "still": (320, 180)}


class Catalogue:
    """The data file, indexed, plus what is computed from it."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            d = json.load(f)
        self.started = int(time.time())
        self.server, self.epg, self.rails = d["server"], d["epg"], d["rails"]
        self.tz = ZoneInfo(self.server.get("timezone", "UTC"))
        self.users = {u["username"]: u for u in d["users"]}
        self.categories = d["categories"]
        self.channels = {str(c["id"]): c for c in d["channels"]}
        self.movies = {str(m["id"]): m for m in d["movies"]}
        self.series = {str(s["id"]): s for s in d["series"]}
        self.episodes = {}  # episode id -> (series, season number, episode)
        for s in d["series"]:
            for season in s["seasons"]:
                for e in season["episodes"]:
                    self.episodes[str(e["id"])] = (s, season["number"], e)

    def items(self, kind):
        """The items of one kind (live, radio, movie, series), in the provider's order."""
        if kind in ("live", "radio"):
            return sorted((c for c in self.channels.values() if bool(c.get("radio")) == (kind == "radio")),
                          key=lambda c: c["num"])
        return list((self.movies if kind == "movie" else self.series).values())

    def known(self, kind, item_id):
        if kind == "live":  # the client files radio favourites under live too
            return item_id in self.channels
        return any(str(i["id"]) == item_id for i in self.items(kind))

    def account(self, u, devices):
        exp = None if u.get("expires_in_days") is None else self.started + u["expires_in_days"] * DAY
        status = "expired" if exp is not None and exp < time.time() else u.get("status", "active")
        return {"username": u["username"], "status": status, "plan": u.get("plan"), "expires_at": exp,
                "created_at": self.started - u.get("created_days_ago", 0) * DAY,
                "max_connections": u.get("max_connections"), "active_connections": devices,
                "is_trial": bool(u.get("is_trial"))}

    # ---- lists ----

    @staticmethod
    def sort(item, rows):
        """Position of the item within each of its categories, in list order."""
        return {str(cat): 1 + [r["id"] for r in rows if cat in r["categories"]].index(item["id"])
                for cat in item["categories"]}

    def channel_rows(self, base, kind):
        rows = self.items(kind)
        return [{"id": c["id"], "num": c["num"], "name": c["name"], "logo": f"{base}/img/logo/{c['id']}.png",
                 "category_ids": c["categories"], "archive_days": c.get("archive_days", 0),
                 "epg_id": c.get("epg_id"), "sort": self.sort(c, rows)} for c in rows]

    def movie_rows(self, base):
        rows = self.items("movie")
        return [{"id": m["id"], "name": m["name"], "poster": f"{base}/img/poster/{m['id']}.png",
                 "category_ids": m["categories"], "rating": m["rating"],
                 "added": self.started - m["added_days_ago"] * DAY, "ext": m["ext"], "sort": self.sort(m, rows),
                 "genre": m["genre"], "year": m["year"]} for m in rows]

    def series_rows(self, base):
        rows = self.items("series")
        return [{"id": s["id"], "name": s["name"], "cover": f"{base}/img/poster/{s['id']}.png",
                 "category_ids": s["categories"], "rating": s["rating"],
                 "updated": self.started - s["updated_days_ago"] * DAY, "genre": s["genre"], "year": s["year"],
                 "sort": self.sort(s, rows)} for s in rows]

    def info(self, base, item, minutes):
        return {"id": item["id"], "name": item["name"], "plot": item["plot"], "cast": item["cast"],
                "director": item["director"], "genre": item["genre"], "year": item["year"],
                "duration_sec": minutes * 60, "rating": item["rating"],
                "backdrops": [f"{base}/img/backdrop/{item['id']}.png"], "poster": f"{base}/img/poster/{item['id']}.png",
                "trailer": "", "original_name": item["name"], "age_rating": item["age"], "country": item["country"]}

    def series_info(self, base, s):
        secs = s["episode_minutes"] * 60
        return {**self.info(base, s, s["episode_minutes"]), "seasons": [{
            "number": season["number"], "episodes": [{
                "id": e["id"], "number": n, "title": e["title"], "ext": s["ext"],
                "image": f"{base}/img/still/{e['id']}.png", "duration_sec": secs,
                "plot": f"{s['name']}, season {season['number']}, episode {n}: {e['title']}.",
            } for n, e in enumerate(season["episodes"], 1)]} for season in s["seasons"]]}

    # ---- guide ----

    def programmes(self, c, t0, t1):
        """Fixed-length programmes aligned to their length, covering [t0, t1); none without an epg_id."""
        if not c.get("epg_id"):
            return []
        length = c.get("programme_minutes", self.epg["programme_minutes"]) * 60
        shows, now, archive = self.epg["shows"], time.time(), c.get("archive_days", 0) * DAY
        out, start = [], t0 // length * length
        while start < t1:
            show = shows[(start // length + c["id"]) % len(shows)]
            clock = datetime.fromtimestamp(start, self.tz).strftime("%H:%M")
            out.append({"title": show, "description": f"{show} at {clock} on {c['name']}.", "start": start,
                        "end": start + length, "has_archive": bool(archive) and start + length <= now
                        and start >= now - archive})
            start += length
        return out

    def guide_window(self, c):
        now = int(time.time())
        return (now - max(c.get("archive_days", 0) * DAY, self.epg["past_hours"] * 3600),
                now + self.epg["future_hours"] * 3600)


class State:
    """Sessions, favourites and progress: seeded from the data file, changed by clients, saved to --state."""

    def __init__(self, cat, path):
        self.cat, self.path, self.lock = cat, path, threading.RLock()
        self.sessions = {}  # token -> {id, user, key, device, created_at, revoked}
        self.favorites = {n: {t: [str(i) for i in u.get("favorites", {}).get(t, [])] for t in FAV_TYPES}
                          for n, u in cat.users.items()}
        self.progress = {n: {} for n in cat.users}
        now = int(time.time())
        for n, u in cat.users.items():
            for p in u.get("progress", []):
                self.put_progress(n, p["type"], str(p["id"]), p["position_sec"], p["duration_sec"],
                                  now - p["minutes_ago"] * 60)
        if path and os.path.exists(path):
            with open(path, encoding="utf-8") as f:
                saved = json.load(f)
            self.sessions = saved["sessions"]
            self.favorites.update(saved["favorites"])
            self.progress.update(saved["progress"])

    def save(self):
        if not self.path:
            return
        with self.lock:
            tmp = self.path + ".tmp"
            with open(tmp, "w", encoding="utf-8") as f:
                json.dump({"sessions": self.sessions, "favorites": self.favorites, "progress": self.progress}, f)
            os.replace(tmp, self.path)

    def devices(self, user):
        with self.lock:
            return len({s["device"].get("id") for s in self.sessions.values()
                        if s["user"] == user and not s["revoked"]})

    def by_key(self, key):
        with self.lock:
            return next((s for s in self.sessions.values() if s["key"] == key), None)

    def put_progress(self, user, kind, item_id, pos, dur, when):
        series_id = int(self.cat.episodes[item_id][0]["id"]) if kind == "episode" else None
        self.progress[user][f"{kind}:{item_id}"] = {
            "type": kind, "id": int(item_id), "series_id": series_id, "position_sec": pos, "duration_sec": dur,
            "updated_at": when}
        return self.progress[user][f"{kind}:{item_id}"]

    def recent(self, user):
        return sorted(self.progress[user].values(), key=lambda p: -p["updated_at"])


# ---- streams ----



class LocalStreams:
    """Clips made by ffmpeg at start, served from here."""
    procs = set()

    def __init__(self, cat, work):
        secs = str(cat.server.get("clip_seconds", 20))
        self.clips = {k: os.path.join(work, k + ".ts") for k in ("live", "radio", "vod")}
        make_live_clips(secs, self.clips["live"], self.clips["radio"])
        # Films, episodes and catch-up: the TV clip repeated, long enough to seek and resume in.
        ffmpeg("-stream_loop", str(cat.server.get("vod_loops", 6) - 1), "-i", self.clips["live"], "-c", "copy",
               "-f", "mpegts", self.clips["vod"])
        self.files = {"ts": self.clips["vod"]}
        exts = {m["ext"] for m in cat.movies.values()} | {s["ext"] for s in cat.series.values()}
        for ext in sorted(exts - {"ts"}):
            self.files[ext] = os.path.join(work, "vod." + ext)
            ffmpeg("-i", self.clips["vod"], "-c", "copy", *(["-movflags", "+faststart"] if ext == "mp4" else []),
                   self.files[ext])
        self.hls = {kind: hls_segments(self.clips[kind], work, kind) for kind in ("live", "radio")}

    def serve(self, h, kind, item, ext, start=None, minutes=None):
        if kind in ("live", "radio"):
            return self.playlist(h, kind) if ext == "m3u8" else self.loop(h, kind)
        h.send_file(self.clips["vod"] if kind == "catchup" else self.files[ext], TYPES.get(ext, TYPES["ts"]))

    def loop(self, h, kind):
        """A live feed: the clip looped in real time."""
        h.send_response(200)
        h.send_header("Content-Type", TYPES["ts"])
        h.end_headers()
        live_feed(self.procs, self.clips[kind], h.wfile)

    def playlist(self, h, kind):
        url_of = lambda n: f"{h.stream_base}/hls/{kind}/{n}.ts"
        h.reply(200, hls_window(self.hls[kind], url_of), "application/vnd.apple.mpegurl")

    def segment(self, h, kind, n):
        segs = self.hls[kind]
        h.send_file(segs[n % len(segs)][1], TYPES["ts"])


class PanelStreams:
    """Redirects to the stand-in panel: each item maps to the panel item of its kind at the same position."""
    procs = set()

    def __init__(self, url):
        u = urlsplit(url)
        if not (u.scheme and u.hostname and u.username and u.password):
            sys.exit("--streams wants http://USER:PASS@HOST:PORT")
        self.base = f"{u.scheme}://{u.hostname}" + (f":{u.port}" if u.port else "")
        self.user, self.password = quote(unquote(u.username), safe=""), quote(unquote(u.password), safe="")
        self.known, self.lock = None, threading.Lock()

    def api(self, **params):
        q = "&".join(f"{k}={quote(str(v), safe='')}" for k, v in
                     {"username": unquote(self.user), "password": unquote(self.password), **params}.items())
        with urllib.request.urlopen(f"{self.base}/player_api.php?{q}", timeout=15) as r:
            return json.load(r)

    def discover(self):
        """What the panel offers, asked once (again after a failure)."""
        with self.lock:
            if self.known is None:
                streams = self.api(action="get_live_streams")
                episodes = []
                for s in self.api(action="get_series"):
                    eps = self.api(action="get_series_info", series_id=s["series_id"]).get("episodes") or {}
                    for season in (eps.values() if isinstance(eps, dict) else eps):
                        episodes += [(e["id"], e["container_extension"]) for e in season]

                def archive(c):  # the client's rule: up to 60 are days, more are minutes
                    d = int(c.get("tv_archive_duration") or 0) if str(c.get("tv_archive")) == "1" else 0
                    return d * 60 if d > 60 else d * DAY
                tv = [c for c in streams if not str(c.get("stream_type", "")).startswith("radio")]
                self.known = {
                    "tz": ZoneInfo(self.api()["server_info"].get("timezone") or "UTC"),
                    "live": [c["stream_id"] for c in tv],
                    "radio": [c["stream_id"] for c in streams if c not in tv],
                    "catchup": max(((archive(c), c["stream_id"]) for c in tv), default=(0, None)),
                    "movie": [(m["stream_id"], m["container_extension"]) for m in self.api(action="get_vod_streams")],
                    "episode": episodes,
                }
            return self.known

    def serve(self, h, kind, item, ext, start=None, minutes=None):
        try:
            k = self.discover()
        except (OSError, ValueError, KeyError) as e:
            return h.error(502, "streams_unavailable", f"The stream server did not answer: {e}")
        creds = f"{self.user}/{self.password}"
        if kind == "catchup":
            span, cid = k["catchup"]
            if not span:
                return h.error(404, "not_in_archive", "The stream server keeps no archive.")
            now = time.time()
            begin = min(max(start, now - span + 120), now - 60)
            when = datetime.fromtimestamp(begin, k["tz"]).strftime("%Y-%m-%d:%H-%M")
            target = f"/timeshift/{creds}/{minutes}/{when}/{cid}.ts"
        else:
            pool = k["radio" if kind == "radio" else kind]
            if not pool:
                return h.error(404, "not_found", f"The stream server has no {kind}.")
            pick = pool[h.position % len(pool)]
            if kind in ("live", "radio"):
                target = f"/live/{creds}/{pick}.{ext if kind == 'live' else 'ts'}"
            else:
                target = f"/{'movie' if kind == 'movie' else 'series'}/{creds}/{pick[0]}.{pick[1]}"
        h.send_response(302)
        h.send_header("Location", self.base + target)
        h.send_header("Content-Length", "0")
        h.end_headers()


# ---- HTTP ----

class Backend(BaseHTTPRequestHandler):
    server_version = "backend"
    head = False
    send_file = Panel.send_file
    cat = state = streams = None
    legacy_only = False

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_address[1])
        size = int(self.headers.get("Content-Length") or 0)
        self.body = self.rfile.read(size) if size else b""
        parts = [unquote(p) for p in url.path.split("/")[1:]]
        try:
            if url.path.startswith(LEGACY) or url.path.startswith(PRIMARY) and not self.legacy_only:
                self.api(method, parts[3:])
            elif parts[0] == "p" and len(parts) > 2 and method == "GET":
                self.stream(parts[1], parts[2:])
            elif parts[0] == "img" and len(parts) == 3 and method == "GET":
                self.image(parts[1], parts[2])
            elif url.path == "/_stub/revoke" and method == "POST":
                self.revoke()
            else:  # a bare 404, not the API's JSON error: the client reads it as "no API on this route"
                self.reply(404, "<html><body>Not found</body></html>", "text/html")
        except (BrokenPipeError, ConnectionResetError):
            pass

    # ---- answers ----

    def reply(self, code, body, ctype, headers=()):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def json(self, value, code=200):
        self.reply(code, json.dumps(value, ensure_ascii=False), JSON_TYPE)

    def error(self, code, err, message):
        self.json({"error": {"code": err, "message": message}}, code)

    def tagged(self, value):
        """A list download: ETag from the body; a matching If-None-Match gets 304 without one."""
        data = json.dumps(value, ensure_ascii=False).encode("utf-8")
        tag = '"%s"' % hashlib.sha1(data).hexdigest()[:24]
        sent = [t.strip().removeprefix("W/") for t in self.headers.get("If-None-Match", "").split(",")]
        if tag in sent or "*" in sent:
            self.send_response(304)
            self.send_header("ETag", tag)
            self.end_headers()
        else:
            self.reply(200, data, JSON_TYPE, [("ETag", tag)])

    # ---- API ----

    def api(self, method, parts):
        try:
            body = json.loads(self.body or b"{}")
        except ValueError:
            return self.error(400, "bad_request", "The body is not JSON.")
        if not isinstance(body, dict):
            return self.error(400, "bad_request", "The body must be a JSON object.")
        if method == "POST" and parts == ["auth", "login"]:
            return self.login(body)
        token = self.headers.get("Authorization", "").removeprefix("Bearer ").strip()
        with self.state.lock:
            session = self.state.sessions.get(token)
        if session is None:
            return self.error(401, "unauthorized", "Sign in again.")
        if session["revoked"]:
            return self.error(401, "session_revoked", "This device was signed out of the account.")
        user = self.cat.users[session["user"]]
        path = "/".join(parts)
        if (method, path) == ("POST", "auth/logout"):
            with self.state.lock:
                self.state.sessions.pop(token, None)
            self.state.save()
            return self.json({"ok": True})
        if (method, path) == ("GET", "config"):
            return self.json(self.config(session))
        if (method, path) == ("GET", "me"):
            return self.json({"account": self.account(user), "session": self.public(session)})
        if parts[:2] == ["me", "favorites"]:
            return self.favorites(method, user["username"], parts[2:], body)
        if parts[:2] == ["me", "progress"]:
            return self.progress(method, user["username"], parts[2:], body)
        if method != "GET" or not parts or parts[0] in ("auth", "me"):
            return self.error(404, "not_found", "No such route.")
        status = self.account(user)["status"]
        if status != "active":
            return self.error(403, "account_inactive", f"The subscription is {status}.")
        self.content(user["username"], parts)

    def login(self, body):
        u = self.cat.users.get(str(body.get("username", "")).strip())
        if u is None or u["password"] != str(body.get("password", "")):
            return self.error(401, "invalid_credentials", "Wrong username or password.")
        if u.get("status") == "disabled":
            return self.error(403, "account_disabled", "This account is disabled.")
        device = body.get("device") if isinstance(body.get("device"), dict) else {}
        token = secrets.token_hex(24)
        session = {"id": secrets.token_hex(6), "user": u["username"], "key": secrets.token_hex(16),
                   "device": device, "created_at": int(time.time()), "revoked": False}
        with self.state.lock:
            self.state.sessions[token] = session
        self.state.save()
        self.json({"token": token, "session": self.public(session), **self.config(session)})

    def account(self, u):
        return self.cat.account(u, self.state.devices(u["username"]))

    @staticmethod
    def public(session):
        return {"id": session["id"], "device": session["device"], "created_at": session["created_at"]}

    def config(self, session):
        u = self.cat.users[session["user"]]
        k = f"{self.base}/p/{session['key']}"
        return {
            "account": self.account(u),
            "server": {"timezone": self.cat.server.get("timezone", "UTC"), "time": int(time.time())},
            "features": ["favorites", "progress", "rails", "epg", "catchup", "multiview"],
            "playback": {
                "live": k + "/live/{id}.{ext}", "radio": k + "/radio/{id}.{ext}", "movie": k + "/movie/{id}.{ext}",
                "episode": k + "/episode/{id}.{ext}", "catchup": k + "/catchup/{id}/{start}/{duration}.{ext}",
                "xmltv": k + "/xmltv.xml", "multiview": {"max_screens": u.get("max_screens", 4)},
            },
        }

    def content(self, user, parts):
        cat, base = self.cat, self.base
        lists = {"categories": lambda: cat.categories, "live": lambda: cat.channel_rows(base, "live"),
                 "radio": lambda: cat.channel_rows(base, "radio"), "movie": lambda: cat.movie_rows(base),
                 "series": lambda: cat.series_rows(base)}
        if len(parts) == 1 and parts[0] in lists:
            return self.tagged(lists[parts[0]]())
        if len(parts) == 1 and parts[0] in ("recommended", "home"):
            return self.json({"rails": self.rails(parts[0], user)})
        if len(parts) != 2:
            return self.error(404, "not_found", "No such route.")
        kind, item_id = parts
        if kind == "movie" and item_id in cat.movies:
            m = cat.movies[item_id]
            return self.json({**cat.info(base, m, m["minutes"]), "ext": m["ext"]})
        if kind == "series" and item_id in cat.series:
            return self.json(cat.series_info(base, cat.series[item_id]))
        if kind == "epg" and item_id == "now":
            now, limit = int(time.time()), self.query.get("limit", "3")
            limit = int(limit) if limit.isdigit() else 3
            return self.json({"channels": {cid: [p for p in cat.programmes(c, now, now + DAY) if p["end"] > now][:limit]
                                           for cid, c in cat.channels.items() if c.get("epg_id")}})
        if kind == "epg" and item_id in cat.channels:
            c = cat.channels[item_id]
            return self.json({"programs": cat.programmes(c, *cat.guide_window(c))})
        self.error(404, "not_found", f"No {kind} {item_id}.")

    def favorites(self, method, user, rest, body):
        st = self.state
        with st.lock:
            mine = st.favorites[user]
            if not rest and method == "GET":
                pass
            elif not rest and method == "PUT":  # whole lists, for the types the body names
                for t in FAV_TYPES:
                    if isinstance(body.get(t), list):
                        ids = [str(i) for i in body[t]]
                        mine[t] = [i for n, i in enumerate(ids) if i not in ids[:n] and self.cat.known(t, i)]
            elif len(rest) == 2 and rest[0] in FAV_TYPES and method in ("PUT", "DELETE"):
                t, item_id = rest
                if method == "PUT" and not self.cat.known(t, item_id):
                    return self.error(404, "not_found", f"No {t} {item_id}.")
                mine[t] = [i for i in mine[t] if i != item_id] + ([item_id] if method == "PUT" else [])
            else:
                return self.error(404, "not_found", "No such route.")
            answer = {t: [int(i) for i in mine[t]] for t in FAV_TYPES}
        if method != "GET":
            st.save()
        self.json(answer)

    def progress(self, method, user, rest, body):
        st = self.state
        if not rest and method == "GET":
            with st.lock:
                return self.json({"items": st.recent(user)})
        if len(rest) != 2 or rest[0] not in ("movie", "episode") or method not in ("PUT", "DELETE"):
            return self.error(404, "not_found", "No such route.")
        kind, item_id = rest
        if item_id not in (self.cat.movies if kind == "movie" else self.cat.episodes):
            return self.error(404, "not_found", f"No {kind} {item_id}.")
        with st.lock:
            if method == "DELETE":
                st.progress[user].pop(f"{kind}:{item_id}", None)
                answer = {"ok": True}
            else:
                pos, dur = body.get("position_sec"), body.get("duration_sec")
                if not (isinstance(pos, int) and isinstance(dur, int) and 0 <= pos <= dur <= DAY):
                    return self.error(422, "invalid_progress",
                                      "position_sec and duration_sec must be whole seconds, 0 <= position <= "
                                      "duration <= 86400.")
                answer = st.put_progress(user, kind, item_id, pos, dur, int(time.time()))
        st.save()
        self.json(answer)

    # ---- rails ----

    def rails(self, feed, user):
        cat, st = self.cat, self.state
        with st.lock:
            recent = st.recent(user)
            favs = {t: list(v) for t, v in st.favorites[user].items()}
            everyone = [p for n in cat.users for p in st.recent(n)]
            all_favs = [st.favorites[n] for n in cat.users]
        # what each progress entry is about: ("movie", id) or ("series", series id)
        watched = [("movie", str(p["id"])) if p["type"] == "movie" else ("series", str(p["series_id"])) for p in recent]

        def ranked(kind, score):
            return [int(i["id"]) for i in sorted(cat.items(kind), key=score)]

        def newest(i):
            return i.get("added_days_ago", i.get("updated_days_ago", 0))
        out = []
        for r in cat.rails[feed]:
            kind, rule, seed = r.get("type"), r["rule"], None
            if rule == "progress":
                ids = [int(i) for n, (k, i) in enumerate(watched) if (k, i) not in watched[:n]]
            elif rule == "newest":
                ids = ranked(kind, newest)
            elif rule == "rating":
                ids = ranked(kind, lambda i: -i["rating"])
            elif rule == "picks":  # not yet watched or liked, categories the user watches or likes first
                seen = {i for k, i in watched if k == kind} | set(favs[kind])
                liked = [c for i in cat.items(kind) if str(i["id"]) in seen for c in i["categories"]]
                ids = [i for i in ranked(kind, lambda i: (-sum(liked.count(c) for c in i["categories"]), -i["rating"]))
                       if str(i) not in seen]
            elif rule == "trending":  # everyone's progress and favourites
                counts = {}
                for p in everyone:
                    key = str(p["id"]) if p["type"] == "movie" else str(p["series_id"])
                    if (p["type"] == "movie") == (kind == "movie"):
                        counts[key] = counts.get(key, 0) + 1
                for f in all_favs:
                    for i in f[kind]:
                        counts[i] = counts.get(i, 0) + 1
                ids = [i for i in ranked(kind, lambda i: (-counts.get(str(i["id"]), 0), newest(i)))
                       if counts.get(str(i))]
            elif rule == "popular":  # everyone's channel favourites, radio ones filed under live included
                counts = {}
                for f in all_favs:
                    for i in f["live"] + f["radio"]:
                        counts[i] = counts.get(i, 0) + 1
                ids = [i for i in ranked(kind, lambda c: (-counts.get(str(c["id"]), 0), c["num"]))
                       if counts.get(str(i))]
            elif rule == "because" and watched:  # the last thing watched, and what shares its categories
                kind, seed_id = watched[0]
                item = (cat.movies if kind == "movie" else cat.series)[seed_id]
                seed = item["name"]
                ids = [int(i["id"]) for i in sorted(cat.items(kind), key=lambda i: -i["rating"])
                       if str(i["id"]) != seed_id and set(i["categories"]) & set(item["categories"])]
            else:
                continue
            if ids:
                rail = {"key": r["key"], "title": r["title"], "type": kind, "items": ids[:cat.rails.get("limit", 12)]}
                out.append({**rail, "seed": {"title": seed}} if seed else rail)
        return out

    # ---- streams, guide file, images, revocation ----

    def stream(self, key, parts):
        session = self.state.by_key(key)
        if session is None or session["revoked"]:
            return self.error(401, "session_revoked" if session else "unauthorized", "This stream key is not valid.")
        user = self.cat.users[session["user"]]
        status = self.account(user)["status"]
        if status != "active":
            return self.error(403, "account_inactive", f"The subscription is {status}.")
        self.stream_base = f"{self.base}/p/{key}"
        kind, cat = parts[0], self.cat
        if parts == ["xmltv.xml"]:
            return self.xmltv()
        if kind == "hls" and len(parts) == 3 and isinstance(self.streams, LocalStreams):
            n, _, ext = parts[2].partition(".")
            if parts[1] in ("live", "radio") and n.isdigit() and ext == "ts":
                return self.streams.segment(self, parts[1], int(n))
            return self.error(404, "not_found", "No such segment.")
        slot = self.query.get("slot", "0")
        if not slot.isdigit() or int(slot) >= user.get("max_screens", 4):
            return self.error(403, "screen_limit", f"This plan plays on {user.get('max_screens', 4)} screens at once.")
        last, _, ext = parts[-1].partition(".")
        start = minutes = None
        ok, self.position = False, 0  # position: where the item stands among those of its kind
        if kind in ("live", "radio", "movie") and len(parts) == 2:
            ids = [str(i["id"]) for i in cat.items(kind)]
            item = (cat.movies if kind == "movie" else cat.channels).get(last)
            ok = last in ids and ext in (("ts", "m3u8") if kind != "movie" else (item["ext"],))
            self.position = ids.index(last) if ok else 0
        elif kind == "episode" and len(parts) == 2 and last in cat.episodes:
            item = cat.episodes[last][0]
            ok, self.position = ext == item["ext"], list(cat.episodes).index(last)
        elif kind == "catchup" and len(parts) == 4 and parts[2].isdigit() and last.isdigit():
            item, start, minutes = cat.channels.get(parts[1]), int(parts[2]), int(last)
            span = (item or {}).get("archive_days", 0) * DAY
            ok = ext == "ts" and minutes > 0 and bool(span) and time.time() - span <= start <= time.time()
        if not ok:
            return self.error(404, "not_found", "No such stream.")
        self.streams.serve(self, kind, item, ext, start, minutes)

    def xmltv(self):
        cat = self.cat
        guide = [c for c in cat.channels.values() if c.get("epg_id")]
        stamp = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
        out = ['<?xml version="1.0" encoding="utf-8" ?>\n<tv generator-info-name="backend">\n']
        for c in guide:
            logo = quoteattr(f"{self.base}/img/logo/{c['id']}.png")
            out.append(f'  <channel id={quoteattr(c["epg_id"])}><display-name>{escape(c["name"])}</display-name>'
                       f'<icon src={logo} /></channel>\n')
        for c in guide:
            for p in cat.programmes(c, *cat.guide_window(c)):
                out.append(f'  <programme start="{stamp(p["start"])}" stop="{stamp(p["end"])}" '
                           f'channel={quoteattr(c["epg_id"])}><title lang="en">{escape(p["title"])}</title>'
                           f'<desc lang="en">{escape(p["description"])}</desc></programme>\n')
        out.append("</tv>\n")
        self.reply(200, "".join(out), "application/xml; charset=utf-8")

    def image(self, kind, name):
        key, _, ext = name.partition(".")
        cat = self.cat
        known = {"logo": cat.channels, "poster": {**cat.movies, **cat.series}, "backdrop": {**cat.movies, **cat.series},
                 "still": cat.episodes}.get(kind, {})
        if key not in known or ext != "png":
            return self.reply(404, "<html><body>Not found</body></html>", "text/html")
        self.reply(200, png(*IMAGE_SIZES[kind], kind + key), TYPES["png"])

    def revoke(self):
        name = self.query.get("user", "")
        if name not in self.cat.users:
            return self.error(404, "not_found", f"No user {name}.")
        with self.state.lock:
            hit = [s for s in self.state.sessions.values() if s["user"] == name and not s["revoked"]]
            for s in hit:
                s["revoked"] = True
        self.state.save()
        self.json({"user": name, "revoked": len(hit)})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in for the app's own backend service")
    ap.add_argument("--port", type=int, default=8091)
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    ap.add_argument("--streams", help="stand-in panel to redirect streams to, as http://USER:PASS@HOST:PORT")
    ap.add_argument("--legacy-only", action="store_true", help="answer only on the legacy API route")
    ap.add_argument("--state", help="file that keeps sessions, favourites and progress across runs")
    args = ap.parse_args()

    work = tempfile.mkdtemp(prefix="backend-")
    try:
        Backend.cat = Catalogue(args.data)
        Backend.state = State(Backend.cat, args.state)
        Backend.legacy_only = args.legacy_only
        Backend.streams = PanelStreams(args.streams) if args.streams else LocalStreams(Backend.cat, work)
        server = Server(("127.0.0.1", args.port), Backend)
        stop = lambda *_: threading.Thread(target=server.shutdown).start()
        signal.signal(signal.SIGTERM, stop)
        signal.signal(signal.SIGINT, stop)
        print(f"backend ready on http://127.0.0.1:{server.server_address[1]}", flush=True)
        server.serve_forever()
        for proc in list(Backend.streams.procs):
            proc.kill()
        server.server_close()
    finally:
        shutil.rmtree(work, ignore_errors=True)


if __name__ == "__main__":
    main()
