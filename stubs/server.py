#!/usr/bin/env python3
"""Stand-in, on one loopback port, for every server the app calls: its backend (api/...), the sign-in
service (auth/...), the catalogue service (catalog/...), the image host (img/...), the stream host
(stream/...) and the HLS proxy (api/hls?url=). Data: data.json beside this file; state in memory.
Test-only routes: _test/reset, _test/account, _test/app-version, _test/last-code.
Run: python3 stubs/server.py --port 8080   (0 = a free port; prints "LISTENING <port>")"""
import argparse, json, os, random, re, secrets, struct, sys, threading, time, unicodedata, zlib
import urllib.error, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, urljoin, urlsplit

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json")
LOCK = threading.RLock()
BASE = ""  # "http://127.0.0.1:PORT/"
S = {}
OPENER = urllib.request.build_opener(urllib.request.ProxyHandler({}))  # loopback: no environment proxy


class Err(Exception):
    def __init__(self, code, msg):
        self.code, self.msg = code, msg


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%SZ", time.gmtime())


def reset():
    with open(DATA, encoding="utf-8") as f:
        d = json.load(f)
    S.clear()
    S.update(data=d, titles={t["id"]: t for t in d["titles"]}, version=dict(d["appVersion"]), accounts={},
             profiles={}, codes={}, tokens={}, favs={}, hist={}, seq=[0],
             comments={k: [dict(c, id="c%d-%d" % (i, j)) for j, c in enumerate(v)] for i, (k, v) in enumerate(d["comments"].items())})
    for email, a in d["accounts"].items():
        account(email, a)


def nid(p):
    S["seq"][0] += 1
    return "%s%d" % (p, S["seq"][0])


def account(email, a=None):
    if email not in S["accounts"]:
        a = a or {}
        acc = S["accounts"][email] = dict(email=email, firstName=a.get("firstName"), lastName=a.get("lastName"),
                                          imageUrl=None, role="user", accessState="NONE", plan=None, expiresAt=None,
                                          affiliate=a.get("affiliate"), profiles=[], review=None, partner=None)
        for p in a.get("profiles") or [{"name": email.split("@")[0]}]:
            add_profile(acc, p["name"], None, p.get("pin"))
    return S["accounts"][email]


def add_profile(acc, name, avatar, pin):
    p = dict(id=nid("p"), name=name, avatar=avatar, pin=pin or None)
    S["profiles"][p["id"]] = p
    acc["profiles"].append(p["id"])
    return p


def pdto(p):
    return dict(id=p["id"], name=p["name"], hasPin=bool(p["pin"]), avatar=p["avatar"])


def item(t):
    i = t["id"]
    return dict(id=i, mediaType=t["mediaType"], title=t["title"], posterPath="/p%d.png" % i,
                backdropPath="/b%d.png" % i, overview=t["overview"], year=t["year"], rating=t["rating"])


def title(i, mtype=None):
    t = S["titles"].get(int(i)) if str(i).isdigit() else None
    if not t or (mtype and t["mediaType"] != mtype):
        raise Err(404, "Titre introuvable.")
    return t


def fold(s):
    return "".join(c for c in unicodedata.normalize("NFD", s.lower()) if not unicodedata.combining(c))


def png(path):
    w, h = 48, 48
    rgb = struct.pack(">I", zlib.crc32(path.encode()))[1:]
    raw = (b"\0" + rgb * w) * h
    chunk = lambda t, b: struct.pack(">I", len(b)) + t + b + struct.pack(">I", zlib.crc32(t + b))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def crc_mpeg(data):  # CRC-32/MPEG-2 of a PSI section
    c = 0xFFFFFFFF
    for x in data:
        c ^= x << 24
        for _ in range(8):
            c = c << 1 ^ 0x104C11DB7 if c & 0x80000000 else c << 1
    return c


def tsp(pid, start, cc, payload, af=b""):
    """One 188-byte TS packet; an adaptation field (af: its flags and fields) is stuffed to fill a short payload."""
    if af or len(payload) < 184:
        n = 183 - len(payload)
        return struct.pack(">BHB", 0x47, start << 14 | pid, 0x30 | cc & 15) + bytes([n]) + ((af or b"\0") + b"\xff" * n)[:n] + payload
    return struct.pack(">BHB", 0x47, start << 14 | pid, 0x10 | cc & 15) + payload


def ts(n, seconds=4, rate=32000):
    """HLS segment n: MPEG-TS with a PAT, a PMT (program 1 at PID 0x1000) and one stream (PID 0x100) of AAC-LC
    mono silence in ADTS frames, in one PES whose PTS (and the PCR) and continuity counters carry on from segment n-1."""
    def psi(tid, ext, rest):
        sec = bytes([tid]) + struct.pack(">HHBBB", 0xB000 | len(rest) + 9, ext, 0xC1, 0, 0) + rest
        return b"\0" + sec + struct.pack(">I", crc_mpeg(sec))
    frames = seconds * rate // 1024
    raw = b"\x01\x40\x20\x07"  # SCE: max_sfb 0 (all silent), then END
    adts = struct.pack(">HBBBBB", 0xFFF1, 0x40 | 5 << 2, 0x40, (7 + len(raw)) >> 3, (7 + len(raw)) << 5 & 0xE0 | 0x1F, 0xFC) + raw
    pts = 90000 + n * seconds * 90000
    es = (b"\0\0\1\xc0" + struct.pack(">HBBB", frames * len(adts) + 8, 0x80, 0x80, 5)
          + struct.pack(">BHH", 0x21 | pts >> 29 & 0x0E, pts >> 14 & 0xFFFE | 1, pts << 1 & 0xFFFE | 1) + adts * frames)
    first = 176  # the first packet also carries the PCR
    chunks = [es[:first]] + [es[k:k + 184] for k in range(first, len(es), 184)]
    pcr = struct.pack(">BIH", 0x50, pts >> 1, (pts & 1) << 15 | 0x7E00)
    return (tsp(0, 1, n, psi(0, 1, struct.pack(">HH", 1, 0xF000))) + tsp(0x1000, 1, n, psi(2, 1, struct.pack(">HHBHH", 0xE100, 0xF000, 0x0F, 0xE100, 0xF000)))
            + b"".join(tsp(0x100, k == 0, n * len(chunks) + k, c, pcr if k == 0 else b"") for k, c in enumerate(chunks)))


def box(kind, *parts, full=None):  # full=(version, flags) for a full box
    body = (struct.pack(">I", full[0] << 24 | full[1]) if full else b"") + b"".join(parts)
    return struct.pack(">I", 8 + len(body)) + kind + body


def mp4(seconds=4, rate=8000):
    """Progressive film: ftyp, moov, then mdat with one track of 16-bit mono PCM silence ('sowt'),
    one chunk a second; the moov (before the mdat) gives its duration and where each sample lies."""
    n, unity = seconds * rate, struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    ftyp = box(b"ftyp", b"isom", struct.pack(">I", 0x200), b"isomiso2mp41")

    def moov(first):  # first: file offset of the first sample
        entry = box(b"sowt", b"\0" * 6, struct.pack(">H", 1), b"\0" * 8, struct.pack(">HHHHI", 1, 16, 0, 0, rate << 16))
        stbl = box(b"stbl", box(b"stsd", struct.pack(">I", 1), entry, full=(0, 0)),
                   box(b"stts", struct.pack(">III", 1, n, 1), full=(0, 0)),
                   box(b"stsc", struct.pack(">IIII", 1, 1, rate, 1), full=(0, 0)),
                   box(b"stsz", struct.pack(">II", 2, n), full=(0, 0)),
                   box(b"stco", struct.pack(">I", seconds), *(struct.pack(">I", first + k * rate * 2) for k in range(seconds)), full=(0, 0)))
        dinf = box(b"dinf", box(b"dref", struct.pack(">I", 1), box(b"url ", full=(0, 1)), full=(0, 0)))
        mdia = box(b"mdia", box(b"mdhd", struct.pack(">IIIIHH", 0, 0, rate, n, 0x1A41, 0), full=(0, 0)),  # "fra"
                   box(b"hdlr", b"\0" * 4, b"soun", b"\0" * 12, b"Son\0", full=(0, 0)),
                   box(b"minf", box(b"smhd", b"\0" * 4, full=(0, 0)), dinf, stbl))
        tkhd = box(b"tkhd", struct.pack(">IIIII", 0, 0, 1, 0, seconds * 1000), b"\0" * 8, struct.pack(">HHHH", 0, 0, 0x100, 0), unity, b"\0" * 8, full=(0, 3))
        mvhd = box(b"mvhd", struct.pack(">IIIIIH", 0, 0, 1000, seconds * 1000, 0x10000, 0x100), b"\0" * 10, unity, b"\0" * 24, struct.pack(">I", 2), full=(0, 0))
        return box(b"moov", mvhd, box(b"trak", tkhd, mdia))

    first = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(first) + box(b"mdat", b"\0" * (2 * n))


MP4 = mp4()
VTT = "WEBVTT\n\n00:00:00.000 --> 00:00:12.000\nBonjour.\n"


def stream(parts):
    """stream/<type>/<id>/<season>/<episode>/<file>, variants under v360/ and v720/"""
    if len(parts) < 5:
        raise Err(404, "Flux introuvable.")
    mtype, i, s, e, f = parts[:4] + ["/".join(parts[4:])]
    t = title(i, mtype)
    if not t.get("stream"):
        raise Err(404, "Flux introuvable.")
    if f == "master.m3u8":
        return ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nv360/index.m3u8\n"
                "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720\n%sv720/index.m3u8\n"
                % (BASE + "stream/%s/%s/%s/%s/" % (mtype, i, s, e))), "application/vnd.apple.mpegurl"
    if re.fullmatch(r"v\d+/index\.m3u8", f):
        return ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "".join("#EXTINF:4.0,\nseg%d.ts\n" % k for k in range(3)) + "#EXT-X-ENDLIST\n"), "application/vnd.apple.mpegurl"
    m = re.fullmatch(r"v\d+/seg(\d+)\.ts", f)
    if m:
        return ts(int(m.group(1))), "video/mp2t"
    if f == "film.mp4" and t["stream"] == "mp4":
        return MP4, "video/mp4"
    if f == "fr.vtt" and t.get("subtitles"):
        return VTT, "text/vtt"
    raise Err(404, "Flux introuvable.")


def proxy(url, rng):
    if not url.startswith(BASE + "stream/"):
        raise Err(400, "URL non autorisée.")
    req = urllib.request.Request(url, headers={"Range": rng} if rng else {})
    try:
        with OPENER.open(req, timeout=10) as r:
            body, ctype, status, cr = r.read(), r.headers.get("Content-Type", ""), r.status, r.headers.get("Content-Range")
    except urllib.error.HTTPError as e:
        raise Err(e.code, "Flux introuvable.")
    if "mpegurl" in ctype or body.startswith(b"#EXTM3U"):
        px = lambda u: BASE + "api/hls?url=" + quote(urljoin(url, u), safe="")
        lines = [l if l.startswith("#") or not l.strip() else px(l.strip()) for l in body.decode().split("\n")]
        lines = [re.sub(r'URI="([^"]+)"', lambda m: 'URI="%s"' % px(m.group(1)), l) if l.startswith("#") else l for l in lines]
        return "\n".join(lines), ctype, 200, None
    return body, ctype, status, cr


def auth_routes(h, path, b):
    email = str(b.get("email") or "").strip().lower()
    if path == "auth/code":
        if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", email):
            raise Err(400, "Adresse e-mail invalide.")
        code = S["codes"][email] = "%06d" % random.randrange(10 ** 6)
        print("CODE %s %s" % (email, code), flush=True)
        return {"sent": True}
    if path == "auth/verify":
        if not email or S["codes"].get(email) != str(b.get("code") or "").strip():
            raise Err(401, "Code invalide ou expiré.")
        del S["codes"][email]
        account(email)
        token = secrets.token_hex(16)
        S["tokens"][token] = email
        return {"token": token}


def owned(acc, pid):
    if pid not in acc["profiles"]:
        raise Err(404, "Profil introuvable.")
    return S["profiles"][pid]


def need(b, *keys):
    for k in keys:
        if not str(b.get(k) or "").strip():
            raise Err(400, "Champ requis manquant : %s." % k)


def api_routes(h, m, path, q, b):
    tok = (h.headers.get("Authorization") or "")[7:]
    if path == "api/app/version":
        return S["version"]
    if tok not in S["tokens"]:
        raise Err(401, "Session expirée. Reconnectez-vous.")
    acc = S["accounts"][S["tokens"][tok]]
    key = lambda b: "%s-%s" % (b.get("mediaType") or "movie", b.get("mediaId"))
    if path == "api/me":
        st = acc["accessState"]
        return {"user": {k: acc[k] for k in ("email", "firstName", "lastName", "imageUrl", "role")},
                "subscription": {"hasActiveSubscription": st == "ACTIVE", "accessState": st,
                                 "subscription": None if st == "NONE" else {"plan": acc["plan"], "expiresAt": acc["expiresAt"]}},
                "affiliate": acc["affiliate"]}
    if path == "api/vf":
        t = title(q.get("tmdbId"), q.get("type"))
        s, e = (int(q.get("season") or 1), int(q.get("episode") or 1)) if t["mediaType"] == "tv" else (1, 1)
        ok = t.get("stream") and (t["mediaType"] == "movie" or any(
            x["seasonNumber"] == s and 1 <= e <= len(x["episodes"]) for x in t["seasons"]))
        if not ok:
            return {"streamUrl": None, "error": "Aucun flux disponible pour ce titre pour le moment."}
        root = BASE + "stream/%s/%d/%d/%d/" % (t["mediaType"], t["id"], s, e)
        lang = q.get("lang") if q.get("lang") in t["langs"] else t["langs"][0]
        return {"streamUrl": root + ("film.mp4" if t["stream"] == "mp4" else "master.m3u8"), "lang": lang,
                "allSubtitles": [{"lang": "fr", "label": "Français", "url": root + "fr.vtt"}] if t.get("subtitles") else []}
    if path == "api/profiles":
        if m == "GET":
            return [pdto(S["profiles"][p]) for p in acc["profiles"]]
        if acc["accessState"] != "ACTIVE":
            raise Err(403, "Un abonnement actif est nécessaire pour créer un profil.")
        if len(acc["profiles"]) >= 5:
            raise Err(403, "Vous avez atteint la limite de 5 profils.")
        need(b, "name")
        pin = str(b.get("pin") or "").strip()
        if pin and not re.fullmatch(r"\d{4}", pin):
            raise Err(400, "Le code PIN doit contenir 4 chiffres.")
        return pdto(add_profile(acc, b["name"].strip(), b.get("avatar"), pin))
    m2 = re.fullmatch(r"api/profiles/([^/]+)(/verify-pin)?", path)
    if m2:
        p = owned(acc, m2.group(1))
        if m2.group(2):
            return {"valid": not p["pin"] or str(b.get("pin")) == p["pin"]}
        if m == "PATCH":
            need(b, "name")
            p.update(name=b["name"].strip(), avatar=b.get("avatar", p["avatar"]))
        elif m == "DELETE":
            acc["profiles"].remove(p["id"])
        return None
    if path in ("api/history", "api/favorites"):
        store = S["hist" if path == "api/history" else "favs"]
        pid = q.get("profileId") if m == "GET" else str(b.get("profileId"))
        lst = store.setdefault(owned(acc, pid)["id"], [])
        if m == "GET":
            return lst
        lst[:] = [x for x in lst if key(x) != key(b)]
        if m == "POST":
            x = {k: v for k, v in b.items() if k != "profileId"}
            x["mediaId"] = str(x.get("mediaId"))
            if path == "api/history":
                x["updatedAt"] = now()
            lst.insert(0, x)
        return None
    if path == "api/comments":
        if m == "GET":
            return S["comments"].get(str(q.get("mediaId")), [])
        need(b, "text", "mediaId")
        author = owned(acc, str(b.get("profileId")))["name"]
        S["comments"].setdefault(str(b["mediaId"]), []).insert(
            0, dict(id=nid("c"), author=author, text=b["text"].strip(), createdAt=now()))
        return None
    if path == "api/app/reviews/mine" or path == "api/app/reviews":
        if m == "POST":
            r = b.get("rating")
            if not isinstance(r, int) or not 1 <= r <= 5:
                raise Err(400, "La note doit être comprise entre 1 et 5.")
            acc["review"] = {"rating": r, "comment": b.get("comment")}
        rv = acc["review"] or {}
        return {"hasReviewed": bool(rv), "rating": rv.get("rating"), "comment": rv.get("comment")}
    if path == "api/partners":
        if m == "POST":
            if any(not str(b.get(k) or "").strip() for k in ("fullName", "phone", "platform")):
                raise Err(400, "Nom complet, téléphone et plateforme sont obligatoires.")
            acc["partner"] = dict({k: b.get(k) for k in ("fullName", "phone", "country", "platform", "audience", "message")}, status="PENDING")
        return {"request": acc["partner"]}
    if path == "api/ai/search":
        words = [w for w in re.findall(r"\w+", fold(str(b.get("query") or ""))) if len(w) > 3]
        if not str(b.get("query") or "").strip():
            raise Err(400, "Décrivez ce que vous avez envie de regarder.")
        score = lambda t: sum(w in fold(" ".join([t["title"], t["overview"]] + t["genres"])) for w in words)
        res = sorted((t for t in S["titles"].values() if score(t)), key=score, reverse=True)
        return {"results": [item(t) for t in res],
                "message": "%d titre(s) pour votre demande." % len(res) if res else "Aucun titre ne correspond à votre demande."}
    raise Err(404, "Route inconnue.")


def catalog_routes(parts, q):
    if parts == ["home"]:
        return {"rows": [{"title": r["title"], "items": [item(S["titles"][i]) for i in r["ids"]]} for r in S["data"]["rows"]]}
    if parts == ["search"]:
        s = (q.get("query") or "").strip().lower()
        return {"results": [item(t) for t in S["titles"].values() if s and s in t["title"].lower()]}
    if len(parts) == 2:
        t = title(parts[1], parts[0])
        ss = t.get("seasons", [])
        return dict(item(t), runtime=t.get("runtime"), genres=t["genres"], trailerKey=None,
                    cast=[{"name": n, "character": c, "profilePath": "/c%d_%d.png" % (t["id"], k)} for k, (n, c) in enumerate(t["cast"])],
                    seasons=[{"seasonNumber": x["seasonNumber"], "name": x["name"], "posterPath": "/s%d_%d.png" % (t["id"], x["seasonNumber"]),
                              "airDate": x["airDate"], "episodeCount": len(x["episodes"])} for x in ss],
                    similar=[item(o) for o in S["titles"].values() if o is not t and set(o["genres"]) & set(t["genres"])])
    if len(parts) == 4 and parts[0] == "tv" and parts[2] == "season":
        t = title(parts[1], "tv")
        for x in t["seasons"]:
            if str(x["seasonNumber"]) == parts[3]:
                n = x["seasonNumber"]
                return {"seasonNumber": n, "name": x["name"], "episodes": [
                    dict(e, episodeNumber=k + 1, stillPath="/e%d_%d_%d.png" % (t["id"], n, k + 1)) for k, e in enumerate(x["episodes"])]}
        raise Err(404, "Saison introuvable.")
    raise Err(404, "Route inconnue.")


def test_routes(path, q, b):
    if path == "_test/reset":
        reset()
    elif path == "_test/account":
        acc = account(str(b["email"]).strip().lower())
        if b.get("accessState"):
            days = 30 if b["accessState"] == "ACTIVE" else -30
            acc.update(accessState=b["accessState"], plan="Mensuel", expiresAt=time.strftime("%Y-%m-%d", time.gmtime(time.time() + days * 86400)))
        acc.update({k: b[k] for k in ("role", "plan", "expiresAt") if b.get(k)})
    elif path == "_test/app-version":
        S["version"] = {"version": b.get("version"), "url": b.get("url")}
    elif path == "_test/last-code":
        c = S["codes"].get(str(q.get("email")).strip().lower())
        if not c:
            raise Err(404, "Aucun code.")
        return {"code": c}
    return {"ok": True}


class H(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def send(self, code, body=b"", ctype="application/json", extra=None):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(code)
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        if code != 204:
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if code != 204 and self.command != "HEAD":
            self.wfile.write(body)

    def send_bytes(self, body, ctype):  # with "Range: bytes=a-b" support
        m = re.fullmatch(r"bytes=(\d+)-(\d*)", self.headers.get("Range") or "")
        if m and isinstance(body, bytes) and int(m.group(1)) < len(body):
            a, z = int(m.group(1)), min(int(m.group(2) or len(body) - 1), len(body) - 1)
            return self.send(206, body[a:z + 1], ctype, {"Content-Range": "bytes %d-%d/%d" % (a, z, len(body)), "Accept-Ranges": "bytes"})
        self.send(200, body, ctype, {"Accept-Ranges": "bytes"})

    def handle_any(self):
        u = urlsplit(self.path)
        path = u.path.strip("/")
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            try:
                b = json.loads(raw) if raw.strip() else {}
            except ValueError:
                raise Err(400, "Requête invalide.")
            parts = path.split("/")
            if path.startswith("img/"):
                return self.send(200, png(path), "image/png")
            if parts[0] == "stream":
                return self.send_bytes(*stream(parts[1:]))
            if path == "api/hls":
                body, ctype, status, cr = proxy(q.get("url") or "", self.headers.get("Range"))
                return self.send(status, body, ctype, {"Content-Range": cr} if cr else None)
            with LOCK:
                if parts[0] == "auth":
                    out = auth_routes(self, path, b)
                elif parts[0] == "api":
                    out = api_routes(self, self.command, path, q, b)
                elif parts[0] == "catalog":
                    out = catalog_routes(parts[1:], q)
                elif parts[0] == "_test":
                    out = test_routes(path, q, b)
                else:
                    raise Err(404, "Route inconnue.")
                if out is None and parts[0] != "_test" and path:
                    return self.send(204)
                self.send(200, json.dumps(out, ensure_ascii=False))
        except Err as e:
            self.send(e.code, json.dumps({"error": e.msg}, ensure_ascii=False))
        except (KeyError, TypeError, ValueError, AttributeError) as e:
            self.send(400, json.dumps({"error": "Requête invalide : %s" % e}, ensure_ascii=False))

    do_GET = do_POST = do_PATCH = do_DELETE = do_PUT = do_HEAD = handle_any


def main():
    global BASE
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8080)
    srv = ThreadingHTTPServer(("127.0.0.1", ap.parse_args().port), H)
    BASE = "http://127.0.0.1:%d/" % srv.server_address[1]
    reset()
    print("LISTENING %d" % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == "__main__":
    main()
