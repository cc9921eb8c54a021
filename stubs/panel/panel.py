#!/usr/bin/env python3
"""Stand-in for an Xtream-style IPTV panel, used to run and test the app on this machine.

It answers what the app's client asks for: player_api.php (login and the catalogue, detail and EPG
actions), get.php (M3U playlist), xmltv.php (guide), and the stream paths /live, /movie, /series and
/timeshift, plus /hls segments for .m3u8 live and /images placeholders for logos and posters. Every
answer is computed from one data file (data.json beside this script); EPG times and dates are
computed around the current time. The streams are short MPEG-TS clips made at start by ffmpeg.

    python3 stubs/panel/panel.py [--port 8080] [--host 127.0.0.1] [--data stubs/panel/data.json]

Python 3 standard library and the ffmpeg command only.
"""
import argparse
import base64
import colorsys
import json
import math
import os
import re
import shutil
import signal
import struct
import subprocess
import sys
import tempfile
import threading
import time
import zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit
from xml.sax.saxutils import escape, quoteattr
from zoneinfo import ZoneInfo

DAY = 86400
TYPES = {"ts": "video/mp2t", "mp4": "video/mp4", "mkv": "video/x-matroska", "avi": "video/x-msvideo",
         "png": "image/png"}
IMAGE_SIZES = {"logo": (128, 128), "poster": (200, 300), "backdrop": (640, 360)}


class Catalogue:
    """The data file, indexed, plus everything computed from it."""

    def __init__(self, path):
        with open(path, encoding="utf-8") as f:
            d = json.load(f)
        self.server = d["server"]
        self.tz = ZoneInfo(self.server.get("timezone", "UTC"))
        self.users = {u["username"]: u for u in d["users"]}
        self.live_categories = d["live_categories"]
        self.vod_categories = d["vod_categories"]
        self.series_categories = d["series_categories"]
        self.channels = {str(c["id"]): c for c in d["channels"]}
        self.movies = {str(m["id"]): m for m in d["movies"]}
        self.series = {str(s["id"]): s for s in d["series"]}
        self.episodes = {}  # episode id -> (series, season number, episode number, episode)
        for s in d["series"]:
            for season in s["seasons"]:
                for n, e in enumerate(season["episodes"], 1):
                    self.episodes[str(e["id"])] = (s, season["season"], n, e)
        self.epg = d["epg"]
        self.started = int(time.time())
        self.active = {}  # username -> open stream connections
        self.lock = threading.Lock()

    # ---- users ----

    def user_state(self, name, password):
        """(user, active) for matching credentials, else (None, False)."""
        u = self.users.get(name)
        if u is None or u["password"] != password:
            return None, False
        return u, self.status(u) == "Active"

    def status(self, u):
        exp = self.exp_date(u)
        if u.get("status", "Active") == "Active" and exp is not None and exp < time.time():
            return "Expired"
        return u.get("status", "Active")

    def exp_date(self, u):
        days = u.get("expires_in_days")
        return None if days is None else self.started + days * DAY

    def connections(self, name, delta):
        with self.lock:
            self.active[name] = self.active.get(name, 0) + delta

    # ---- live ----

    def archive_seconds(self, c):
        return c.get("archive_days", 0) * DAY + c.get("archive_minutes", 0) * 60

    def archive_field(self, c):
        # Panels send days; values above 60 are read by the client as minutes.
        return c["archive_minutes"] if c.get("archive_minutes") else c.get("archive_days", 0)

    def programmes(self, c, t0, t1):
        """Fixed-length programmes, aligned to the hour, covering [t0, t1)."""
        length = c.get("programme_minutes", self.epg["programme_minutes"]) * 60
        shows = self.epg["shows"]
        start = t0 // length * length
        while start < t1:
            show = shows[(start // length + c["id"]) % len(shows)]
            clock = datetime.fromtimestamp(start, self.tz).strftime("%H:%M")
            yield start, start + length, show, f"{show} at {clock} on {c['name']}."
            start += length

    def has_archive(self, c, start, stop, now):
        return self.archive_seconds(c) > 0 and stop <= now and start >= now - self.archive_seconds(c)

    def local(self, t):
        return datetime.fromtimestamp(t, self.tz).strftime("%Y-%m-%d %H:%M:%S")


def b64(s):
    return base64.b64encode(s.encode("utf-8")).decode("ascii")


def png(width, height, key):
    """A solid-colour PNG whose hue follows the key."""
    r, g, b = (int(v * 255) for v in colorsys.hsv_to_rgb((zlib.crc32(key.encode()) % 360) / 360, 0.55, 0.75))
    raw = (b"\x00" + bytes((r, g, b)) * width) * height

    def chunk(tag, body):
        return struct.pack(">I", len(body)) + tag + body + struct.pack(">I", zlib.crc32(tag + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


# ---- clips ----

def ffmpeg(*args):
    subprocess.run(["ffmpeg", "-hide_banner", "-loglevel", "error", "-y", *args], check=True,
                   stdin=subprocess.DEVNULL)


def make_live_clips(secs, tv, radio):
    """Makes the TV clip (a test picture with a beep) and the radio clip (a beep) of secs seconds, as MPEG-TS."""
    encoders = subprocess.run(["ffmpeg", "-hide_banner", "-encoders"], capture_output=True, text=True).stdout
    if " libx264 " in encoders:
        video, audio = ["-c:v", "libx264", "-preset", "veryfast", "-pix_fmt", "yuv420p", "-g", "25",
                        "-b:v", "900k"], ["-c:a", "aac", "-b:a", "128k"]
    else:
        video, audio = ["-c:v", "mpeg2video", "-g", "25", "-b:v", "1500k"], ["-c:a", "mp2", "-b:a", "128k"]
    ffmpeg("-f", "lavfi", "-i", f"testsrc2=size=640x360:rate=25:duration={secs}",
           "-f", "lavfi", "-i", f"sine=frequency=440:beep_factor=4:sample_rate=48000:duration={secs}",
           *video, *audio, "-f", "mpegts", tv)
    ffmpeg("-f", "lavfi", "-i", f"sine=frequency=330:beep_factor=2:sample_rate=48000:duration={secs}",
           *audio, "-f", "mpegts", radio)


def hls_segments(clip, work, name):
    """Cuts clip into HLS segments of about 2 s in work: a list of (seconds, path)."""
    listing = os.path.join(work, name + ".m3u8")
    ffmpeg("-i", clip, "-c", "copy", "-f", "hls", "-hls_time", "2", "-hls_list_size", "0",
           "-hls_segment_filename", os.path.join(work, name + "_%03d.ts"), listing)
    lines = open(listing).read().split("\n")
    return [(float(l[8:].rstrip(",")), os.path.join(work, lines[i + 1]))
            for i, l in enumerate(lines) if l.startswith("#EXTINF:")]


def hls_window(segs, url_of):
    """A sliding live playlist over the segments; the clip restarts after a discontinuity. url_of(n) names segment n."""
    count = len(segs)
    current = int(time.time() // (sum(d for d, _ in segs) / count))
    first = current - 4
    out = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{math.ceil(max(d for d, _ in segs))}",
           f"#EXT-X-MEDIA-SEQUENCE:{first}", f"#EXT-X-DISCONTINUITY-SEQUENCE:{first // count}"]
    for n in range(first, current + 1):
        if n % count == 0 and n != first:
            out.append("#EXT-X-DISCONTINUITY")
        out += [f"#EXTINF:{segs[n % count][0]:.3f},", url_of(n)]
    return "\n".join(out) + "\n"


def live_feed(procs, clip, out):
    """Writes the clip to out, looped in real time with running timestamps, until the client leaves."""
    proc = subprocess.Popen(["ffmpeg", "-hide_banner", "-loglevel", "error", "-re", "-stream_loop", "-1",
                             "-i", clip, "-c", "copy", "-f", "mpegts", "pipe:1"],
                            stdin=subprocess.DEVNULL, stdout=subprocess.PIPE, stderr=subprocess.DEVNULL)
    procs.add(proc)
    try:
        while chunk := proc.stdout.read1(65536):
            out.write(chunk)
    finally:
        proc.kill()
        proc.wait()
        procs.discard(proc)


def make_clips(cat, work):
    """Makes the TV and radio clips, their HLS segments and one copy per container the catalogue uses."""
    clips = {"tv": os.path.join(work, "tv.ts"), "radio": os.path.join(work, "radio.ts")}
    make_live_clips(cat.server.get("clip_seconds", 20), clips["tv"], clips["radio"])
    hls = {kind: hls_segments(clip, work, kind) for kind, clip in clips.items()}
    files = {"ts": clips["tv"]}
    exts = {m["ext"] for m in cat.movies.values()} | {s["ext"] for s in cat.series.values()}
    for ext in sorted(exts - {"ts"}):
        files[ext] = os.path.join(work, "movie." + ext)
        ffmpeg("-i", clips["tv"], "-c", "copy", *(["-movflags", "+faststart"] if ext == "mp4" else []),
               files[ext])
    return clips, hls, files


# ---- HTTP ----

class Panel(BaseHTTPRequestHandler):
    server_version = "panel"
    cat = clips = hls = files = None
    procs = set()
    head = False

    def log_message(self, *args):
        pass

    def do_HEAD(self):
        self.head = True
        self.do_GET()

    def do_GET(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        parts = [unquote(p) for p in url.path.split("/")[1:]]
        self.base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])
        route = {"player_api.php": self.player_api, "get.php": self.playlist, "xmltv.php": self.xmltv,
                 "live": self.live, "hls": self.hls_segment, "movie": self.movie, "series": self.episode,
                 "timeshift": self.timeshift, "images": self.image}.get(parts[0])
        try:
            if route is None:
                self.send_error(404)
            else:
                route(parts[1:])
        except (BrokenPipeError, ConnectionResetError):
            pass

    # ---- answers ----

    def reply(self, code, body, ctype):
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if not self.head:
            self.wfile.write(data)

    def json(self, value):
        self.reply(200, json.dumps(value, ensure_ascii=False), "application/json; charset=utf-8")

    def refuse(self, user):
        """401 for unknown credentials, 403 for an account that is not active."""
        self.send_error(403 if user else 401)

    def stream_user(self, parts, count):
        """Checks /kind/U/P/... credentials; returns the user or answers the refusal."""
        if len(parts) < count + 2:
            self.send_error(404)
            return None
        user, ok = self.cat.user_state(parts[0], parts[1])
        if not ok:
            self.refuse(user)
            return None
        return user

    def send_file(self, path, ctype):
        size = os.path.getsize(path)
        start, end, code = 0, size - 1, 200
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m[1] or m[2]):
            if m[1]:
                start, end = int(m[1]), min(int(m[2]) if m[2] else size - 1, size - 1)
            else:
                start = max(0, size - int(m[2]))
            if start >= size or start > end:
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{size}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            code = 206
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("Content-Length", str(end - start + 1))
        if code == 206:
            self.send_header("Content-Range", f"bytes {start}-{end}/{size}")
        self.end_headers()
        if self.head:
            return
        with open(path, "rb") as f:
            f.seek(start)
            left = end - start + 1
            while left > 0:
                chunk = f.read(min(left, 65536))
                if not chunk:
                    break
                self.wfile.write(chunk)
                left -= len(chunk)

    # ---- player_api.php ----

    def login_answer(self, u):
        cat, now = self.cat, int(time.time())
        exp = cat.exp_date(u)
        return {
            "user_info": {
                "username": u["username"], "password": u["password"], "message": u.get("message", ""),
                "auth": 1, "status": cat.status(u),
                "exp_date": None if exp is None else str(exp),
                "is_trial": "1" if u.get("is_trial") else "0",
                "active_cons": str(cat.active.get(u["username"], 0)),
                "created_at": str(cat.started - u.get("created_days_ago", 0) * DAY),
                "max_connections": str(u["max_connections"]),
                "allowed_output_formats": ["m3u8", "ts"],
            },
            "server_info": {
                "url": self.server.server_address[0], "port": str(self.server.server_address[1]),
                "https_port": "", "server_protocol": "http", "rtmp_port": "",
                "timezone": cat.server.get("timezone", "UTC"), "timestamp_now": now, "time_now": cat.local(now),
            },
        }

    def player_api(self, _):
        q, cat = self.query, self.cat
        user, ok = cat.user_state(q.get("username", ""), q.get("password", ""))
        action = q.get("action")
        if user is None or (action and not ok):
            return self.json({"user_info": {"auth": 0}})
        if not action:
            return self.json(self.login_answer(user))
        actions = {
            "get_live_categories": lambda: self.categories(cat.live_categories),
            "get_vod_categories": lambda: self.categories(cat.vod_categories),
            "get_series_categories": lambda: self.categories(cat.series_categories),
            "get_live_streams": self.live_streams, "get_vod_streams": self.vod_streams,
            "get_series": self.series_list, "get_vod_info": self.vod_info, "get_series_info": self.series_info,
            "get_short_epg": lambda: self.epg_listings(True), "get_simple_data_table": lambda: self.epg_listings(False),
        }
        if action not in actions:
            return self.send_error(400, "unknown action")
        self.json(actions[action]())

    @staticmethod
    def categories(rows):
        return [{"category_id": c["id"], "category_name": c["name"], "parent_id": 0} for c in rows]

    def in_category(self, row):
        want = self.query.get("category_id")
        return not want or want == row["category"] or want in row.get("also_in", [])

    @staticmethod
    def category_ids(row):
        return [int(i) for i in [row["category"], *row.get("also_in", [])]]

    def live_streams(self):
        return [{
            "num": c["num"], "name": c["name"], "stream_type": "radio_streams" if c.get("radio") else "live",
            "stream_id": c["id"], "stream_icon": f"{self.base}/images/logo/{c['id']}.png",
            "epg_channel_id": c.get("epg_id"), "added": str(self.cat.started - 30 * DAY), "is_adult": "0",
            "category_id": c["category"], "category_ids": self.category_ids(c), "custom_sid": "",
            "tv_archive": 1 if self.cat.archive_seconds(c) else 0, "direct_source": "",
            "tv_archive_duration": self.cat.archive_field(c),
        } for c in self.cat.channels.values() if self.in_category(c)]

    def vod_streams(self):
        return [{
            "num": n, "name": m["name"], "stream_type": "movie", "stream_id": m["id"],
            "stream_icon": f"{self.base}/images/poster/{m['id']}.png", "rating": str(m["rating"]),
            "rating_5based": round(m["rating"] / 2, 1), "added": str(self.cat.started - m["added_days_ago"] * DAY),
            "is_adult": "0", "category_id": m["category"], "category_ids": self.category_ids(m),
            "container_extension": m["ext"], "genre": m["genre"], "year": str(m["year"]),
            "custom_sid": "", "direct_source": "",
        } for n, m in enumerate(self.cat.movies.values(), 1) if self.in_category(m)]

    def series_row(self, s):
        return {
            "name": s["name"], "series_id": s["id"], "cover": f"{self.base}/images/poster/{s['id']}.png",
            "plot": s["plot"], "cast": s["cast"], "director": s["director"], "genre": s["genre"],
            "releaseDate": f"{s['year']}-01-01", "last_modified": str(self.cat.started - s["updated_days_ago"] * DAY),
            "rating": str(s["rating"]), "rating_5based": round(s["rating"] / 2, 1),
            "backdrop_path": [f"{self.base}/images/backdrop/{s['id']}.png"], "youtube_trailer": "",
            "episode_run_time": str(s["episode_minutes"]), "category_id": s["category"],
            "category_ids": self.category_ids(s),
        }

    def series_list(self):
        return [{"num": n, **self.series_row(s)} for n, s in enumerate(self.cat.series.values(), 1)
                if self.in_category(s)]

    def vod_info(self):
        m = self.cat.movies.get(self.query.get("vod_id", ""))
        if m is None:
            return []
        secs = m["minutes"] * 60
        return {
            "info": {
                "movie_image": f"{self.base}/images/poster/{m['id']}.png",
                "backdrop_path": [f"{self.base}/images/backdrop/{m['id']}.png"], "youtube_trailer": "",
                "genre": m["genre"], "plot": m["plot"], "cast": m["cast"], "director": m["director"],
                "rating": str(m["rating"]), "releasedate": f"{m['year']}-01-01", "duration_secs": secs,
                "duration": "%02d:%02d:00" % (secs // 3600, secs // 60 % 60), "country": m["country"],
                "o_name": m["name"], "age": m["age"],
            },
            "movie_data": {
                "stream_id": m["id"], "name": m["name"], "added": str(self.cat.started - m["added_days_ago"] * DAY),
                "category_id": m["category"], "category_ids": self.category_ids(m),
                "container_extension": m["ext"], "custom_sid": "", "direct_source": "",
            },
        }

    def series_info(self):
        s = self.cat.series.get(self.query.get("series_id", ""))
        if s is None:
            return []
        secs = s["episode_minutes"] * 60
        episodes = {}
        for season in s["seasons"]:
            episodes[str(season["season"])] = [{
                "id": str(e["id"]), "episode_num": n, "title": e["title"], "container_extension": s["ext"],
                "info": {"movie_image": f"{self.base}/images/poster/{e['id']}.png",
                         "plot": f"{s['name']}, season {season['season']}, episode {n}: {e['title']}.",
                         "duration_secs": secs, "duration": "%02d:%02d:00" % (secs // 3600, secs // 60 % 60)},
                "custom_sid": "", "added": str(self.cat.started - s["updated_days_ago"] * DAY),
                "season": season["season"], "direct_source": "",
            } for n, e in enumerate(season["episodes"], 1)]
        return {
            "seasons": [{"season_number": x["season"], "name": f"Season {x['season']}",
                         "episode_count": len(x["episodes"]), "id": x["season"],
                         "cover": f"{self.base}/images/poster/{s['id']}.png"} for x in s["seasons"]],
            "info": {**self.series_row(s), "age": s["age"], "o_name": s["name"]},
            "episodes": episodes,
        }

    def epg_listings(self, short):
        cat = self.cat
        c = cat.channels.get(self.query.get("stream_id", ""))
        if c is None or not c.get("epg_id"):
            return {"epg_listings": []}
        now = int(time.time())
        if short:
            limit = int(self.query.get("limit") or 4)
            progs = [p for p in cat.programmes(c, now, now + DAY) if p[1] > now][:limit]
        else:
            progs = list(cat.programmes(c, now - cat.epg["past_hours"] * 3600, now + cat.epg["future_hours"] * 3600))
        out = []
        for start, stop, title, desc in progs:
            row = {"id": f"{c['id']}{start}", "epg_id": str(c["id"]), "title": b64(title), "lang": "en",
                   "start": cat.local(start), "end": cat.local(stop), "description": b64(desc),
                   "channel_id": c["epg_id"], "start_timestamp": str(start), "stop_timestamp": str(stop)}
            if not short:
                row["now_playing"] = 1 if start <= now < stop else 0
                row["has_archive"] = 1 if cat.has_archive(c, start, stop, now) else 0
            out.append(row)
        return {"epg_listings": out}

    # ---- get.php and xmltv.php ----

    def query_user(self):
        user, ok = self.cat.user_state(self.query.get("username", ""), self.query.get("password", ""))
        if not ok:
            self.refuse(user)
            return None
        return user

    def playlist(self, _):
        u = self.query_user()
        if u is None:
            return
        cat, plus = self.cat, self.query.get("type", "m3u_plus") == "m3u_plus"
        creds = f"{u['username']}/{u['password']}"
        fmt = "m3u8" if self.query.get("output") in ("m3u8", "hls") else "ts"
        names = {c["id"]: c["name"] for c in cat.live_categories + cat.vod_categories + cat.series_categories}

        def entry(name, url, **attrs):
            if not plus:
                return f"#EXTINF:-1,{name}\n{url}\n"
            text = " ".join(f'{k.replace("_", "-")}="{v}"' for k, v in attrs.items() if v is not None)
            return f"#EXTINF:-1 {text},{name}\n{url}\n"

        def groups(row):
            return ";".join(names[i] for i in [row["category"], *row.get("also_in", [])])
        head = f'#EXTM3U url-tvg="{self.base}/xmltv.php?username={u["username"]}&password={u["password"]}"\n'
        out = [head if plus else "#EXTM3U\n"]
        for c in cat.channels.values():
            archive = cat.archive_seconds(c)
            out.append(entry(
                c["name"], f"{self.base}/live/{creds}/{c['id']}.{fmt}", tvg_id=c.get("epg_id", ""),
                tvg_name=c["name"], tvg_logo=f"{self.base}/images/logo/{c['id']}.png", tvg_chno=c["num"],
                radio="true" if c.get("radio") else None, catchup="xc" if archive else None,
                catchup_days=math.ceil(archive / DAY) if archive else None, group_title=groups(c)))
        for m in cat.movies.values():
            out.append(entry(m["name"], f"{self.base}/movie/{creds}/{m['id']}.{m['ext']}", tvg_id="",
                             tvg_name=m["name"], tvg_logo=f"{self.base}/images/poster/{m['id']}.png",
                             group_title=groups(m)))
        for eid, (s, season, n, e) in cat.episodes.items():
            name = f"{s['name']} S{season:02d} E{n:02d}"
            out.append(entry(name, f"{self.base}/series/{creds}/{eid}.{s['ext']}", tvg_id="", tvg_name=name,
                             tvg_logo=f"{self.base}/images/poster/{s['id']}.png", group_title=groups(s)))
        self.reply(200, "".join(out), "audio/x-mpegurl; charset=utf-8")

    def xmltv(self, _):
        if self.query_user() is None:
            return
        cat, now = self.cat, int(time.time())
        guide = [c for c in cat.channels.values() if c.get("epg_id")]
        out = ['<?xml version="1.0" encoding="utf-8" ?>\n<tv generator-info-name="panel">\n']
        for c in guide:
            logo = quoteattr(f"{self.base}/images/logo/{c['id']}.png")
            out.append(f'  <channel id={quoteattr(c["epg_id"])}><display-name>{escape(c["name"])}</display-name>'
                       f'<icon src={logo} /></channel>\n')
        stamp = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
        for c in guide:
            for start, stop, title, desc in cat.programmes(c, now - cat.epg["past_hours"] * 3600,
                                                           now + cat.epg["future_hours"] * 3600):
                out.append(f'  <programme start="{stamp(start)}" stop="{stamp(stop)}" channel={quoteattr(c["epg_id"])}>'
                           f'<title lang="en">{escape(title)}</title><desc lang="en">{escape(desc)}</desc></programme>\n')
        out.append("</tv>\n")
        self.reply(200, "".join(out), "application/xml; charset=utf-8")

    # ---- streams ----

    def live(self, parts):
        u = self.stream_user(parts, 1)
        if u is None:
            return
        cid, _, ext = parts[2].partition(".")
        c = self.cat.channels.get(cid)
        if c is None or ext not in ("ts", "m3u8"):
            return self.send_error(404)
        kind = "radio" if c.get("radio") else "tv"
        if ext == "m3u8":
            return self.hls_playlist(u, cid, kind)
        self.send_response(200)
        self.send_header("Content-Type", TYPES["ts"])
        self.end_headers()
        if self.head:
            return
        self.cat.connections(u["username"], 1)
        try:
            live_feed(self.procs, self.clips[kind], self.wfile)
        finally:
            self.cat.connections(u["username"], -1)

    def hls_playlist(self, u, cid, kind):
        base = f"{self.base}/hls/{u['username']}/{u['password']}/{cid}"
        self.reply(200, hls_window(self.hls[kind], lambda n: f"{base}/{n}.ts"), "application/vnd.apple.mpegurl")

    def hls_segment(self, parts):
        if self.stream_user(parts, 2) is None:
            return
        c = self.cat.channels.get(parts[2])
        n, _, ext = parts[3].partition(".")
        if c is None or not n.isdigit() or ext != "ts":
            return self.send_error(404)
        segs = self.hls["radio" if c.get("radio") else "tv"]
        self.send_file(segs[int(n) % len(segs)][1], TYPES["ts"])

    def counted_file(self, u, path, ctype):
        self.cat.connections(u["username"], 1)
        try:
            self.send_file(path, ctype)
        finally:
            self.cat.connections(u["username"], -1)

    def movie(self, parts):
        u = self.stream_user(parts, 1)
        if u is None:
            return
        mid, _, ext = parts[2].partition(".")
        m = self.cat.movies.get(mid)
        if m is None or ext != m["ext"]:
            return self.send_error(404)
        self.counted_file(u, self.files[ext], TYPES.get(ext, "application/octet-stream"))

    def episode(self, parts):
        u = self.stream_user(parts, 1)
        if u is None:
            return
        eid, _, ext = parts[2].partition(".")
        found = self.cat.episodes.get(eid)
        if found is None or ext != found[0]["ext"]:
            return self.send_error(404)
        self.counted_file(u, self.files[ext], TYPES.get(ext, "application/octet-stream"))

    def timeshift(self, parts):
        u = self.stream_user(parts, 3)
        if u is None:
            return
        minutes, start, name = parts[2], parts[3], parts[4]
        cid, _, ext = name.partition(".")
        c = self.cat.channels.get(cid)
        try:
            begin = datetime.strptime(start, "%Y-%m-%d:%H-%M").replace(tzinfo=self.cat.tz).timestamp()
        except ValueError:
            begin = None
        now, slack = time.time(), 14 * 3600  # slack: a client may format the start in another zone
        archive = self.cat.archive_seconds(c) if c else 0
        if (begin is None or not minutes.isdigit() or ext != "ts" or not archive
                or not now - archive - slack <= begin <= now + slack):
            return self.send_error(404)
        self.counted_file(u, self.clips["radio" if c.get("radio") else "tv"], TYPES["ts"])

    def image(self, parts):
        kind = parts[0] if parts else ""
        key, _, ext = (parts[1] if len(parts) > 1 else "").partition(".")
        cat = self.cat
        known = {"logo": cat.channels, "poster": {**cat.movies, **cat.series, **cat.episodes},
                 "backdrop": {**cat.movies, **cat.series}}.get(kind, {})
        if key not in known or ext != "png":
            return self.send_error(404)
        self.reply(200, png(*IMAGE_SIZES[kind], kind + key), TYPES["png"])


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], ConnectionError):
            super().handle_error(request, client_address)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in Xtream-style IPTV panel")
    ap.add_argument("--port", type=int, default=8080)
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    args = ap.parse_args()

    work = tempfile.mkdtemp(prefix="panel-")
    try:
        Panel.cat = Catalogue(args.data)
        Panel.clips, Panel.hls, Panel.files = make_clips(Panel.cat, work)
        server = Server((args.host, args.port), Panel)
        stop = lambda *_: threading.Thread(target=server.shutdown).start()
        signal.signal(signal.SIGTERM, stop)
        signal.signal(signal.SIGINT, stop)
        print(f"panel ready on http://{args.host}:{server.server_address[1]}", flush=True)
        server.serve_forever()
        for proc in list(Panel.procs):
            proc.kill()
            proc.wait()
        server.server_close()
    finally:
        shutil.rmtree(work, ignore_errors=True)


if __name__ == "__main__":
    main()
