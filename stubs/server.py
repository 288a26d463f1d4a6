#!/usr/bin/env python3
"""Stand-in for the servers the app talks to, on 127.0.0.1, for tests and the README's start.

It is not the product's server: it stands in for the catalogue API under /api (computed from
stubs/data.json, favourites and progress kept in memory for the run), the licence and billing
endpoints (every device is expired, every activation is refused, every payment stays pending
unless a test calls /_test/pay/<ref>), the origin (a live HLS playlist per channel whose window
moves with the clock, its segments, and VOD files as PCM WAV with Range requests, all bytes
computed from the names so a reader can check them; a test may switch a channel's origin off with
/_test/offline) and the P2P tracker (a WebSocket at /ws
and the UDP registration on ports PORT and PORT+1).

    python3 stubs/server.py PORT
"""
import base64, hashlib, json, os, re, socket, struct, sys, threading, time, unicodedata, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
HOST = "127.0.0.1"
BASE = f"http://{HOST}:{PORT}"
DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
SEG_SEC, WINDOW, SEG_PACKETS = 4, 6, 2000          # live: 4 s segments, 6 in the playlist, 2000 TS packets each
RATE, VOD_SEC = 8000, 120                          # VOD: 8 kHz 16-bit mono PCM, 2 minutes each

lock = threading.Lock()
favs = {"vod": [], "series": [], "live": []}       # insertion order
progress = {}                                      # "kind:id" -> dict
payments = {}                                      # reference -> status
offline = set()                                    # channels whose origin a test switched off
diags = []

MOVIES = {m["id"]: m for m in DATA["movies"]}
SERIES = {s["id"]: s for s in DATA["series"]}
CHANNELS = {c["id"]: c for c in DATA["channels"]}
PEOPLE = {p["id"]: p for p in DATA["people"]}


def fold(s):
    return "".join(c for c in unicodedata.normalize("NFD", s or "").lower() if unicodedata.category(c) != "Mn")


def matches(q, *texts):
    return not q or any(fold(q) in fold(t) for t in texts)


def signed(path):
    return f"{BASE}{path}?e={int(time.time()) + 3600}&sig={hashlib.sha1(path.encode()).hexdigest()[:12]}"


def card(x, kind):
    return {"id": x["id"], "title": x.get("title") or x.get("name"), "img": None, "kind": kind, "year": x.get("year")}


def works(kind):
    return DATA["movies"] if kind == "vod" else DATA["series"]


def episode_url(s, season, ep):
    return signed(f"/vod/{s}-s{season}e{ep}.wav")


def person(pid, role="cast", character=None):
    p = PEOPLE.get(pid, {})
    return {"id": pid, "name": p.get("name", ""), "character": character, "photo": None, "role": role}


def cast_of(x):
    return [person(c["id"], "cast", c.get("character")) for c in x.get("cast", [])] + \
           [person(d, "director") for d in x.get("directors", [])]


# ---------- EPG: 30-minute programmes around now, named from the channel's list ----------

def programmes(ch, frm, to):
    slot = 1800_000
    t = (frm // slot) * slot
    out = []
    while t < to:
        names = ch.get("programas") or ["Programação"]
        n = (t // slot) % len(names)
        out.append({"title": names[n], "desc": f"{names[n]} no {ch['name']}", "start": t, "stop": t + slot})
        t += slot
    return out


def now_ms():
    return int(time.time() * 1000)


# ---------- media bytes ----------

def crc_mpeg(b):
    """The CRC-32 of MPEG-TS sections (polynomial 0x04C11DB7, not reflected)."""
    c = 0xffffffff
    for x in b:
        c ^= x << 24
        for _ in range(8):
            c = ((c << 1) ^ 0x04c11db7 if c & 0x80000000 else c << 1) & 0xffffffff
    return c


def ts_packet(pid, cc, payload):
    """A TS packet that starts a payload (a section or a PES), stuffed with 0xff."""
    return bytes([0x47, 0x40 | pid >> 8, pid & 0xff, 0x10 | cc & 0x0f]) + payload.ljust(184, b"\xff")


def ts_section(table, ext, body):
    sec = bytes([table, 0xb0 | (len(body) + 9) >> 8, (len(body) + 9) & 0xff]) + struct.pack(">H", ext) + b"\xc1\x00\x00" + body
    return b"\x00" + sec + struct.pack(">I", crc_mpeg(sec))


def ts_segment(ch, seq):
    """One SEG_SEC segment of MPEG-TS: a program whose one stream (type 0x15) is ID3 timed metadata,
    one tag naming channel and sequence number at the segment's start, then null packets whose
    payload is computed from both, so a player reads it as a live stream and a reader can check it."""
    cc = seq & 0x0f                   # continuity counters go on from segment to segment
    pat = ts_section(0x00, 1, b"\x00\x01\xf0\x00")                     # program 1 -> PMT on PID 0x1000
    pmt = ts_section(0x02, 1, b"\xff\xff\xf0\x00" + b"\x15\xe1\x00\xf0\x00")   # no PCR; ID3 on PID 0x100
    text = f"{ch}/{seq}".encode()
    frame = b"\x03seq\x00" + text
    tag = b"ID3\x04\x00\x00" + bytes([0, 0, 0, 10 + len(frame)]) + b"TXXX" + bytes([0, 0, 0, len(frame)]) + b"\x00\x00" + frame
    pts = seq * SEG_SEC * 90000 % (1 << 33)
    stamp = bytes([0x21 | (pts >> 29) & 0x0e, (pts >> 22) & 0xff, 0x01 | (pts >> 14) & 0xfe, (pts >> 7) & 0xff, 0x01 | (pts << 1) & 0xfe])
    pes = b"\x00\x00\x01\xbd" + struct.pack(">H", 8 + len(tag)) + b"\x80\x80\x05" + stamp + tag
    out = bytearray(ts_packet(0, cc, pat) + ts_packet(0x1000, cc, pmt) + ts_packet(0x100, cc, pes))
    seed = hashlib.sha1(f"{ch}/{seq}".encode()).digest()
    for i in range(3, SEG_PACKETS):
        out += b"\x47\x1f\xff\x10" + bytes((seed[(i + k) % 20] ^ (i & 0xff)) for k in range(184))
    return bytes(out)


def wav_size():
    return 44 + RATE * 2 * VOD_SEC


def wav_bytes(name, start, end):
    """Bytes [start, end] of a WAV whose samples are computed from the file name."""
    n = RATE * 2 * VOD_SEC
    head = b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16) + \
        b"data" + struct.pack("<I", n)
    k = zlib.crc32(name.encode()) & 0xff
    out = bytearray()
    if start < 44:
        out += head[start:min(end + 1, 44)]
    i = max(start, 44)
    while i <= end:
        out.append(((i - 44) * 7 + k + ((i - 44) >> 9)) & 0xff)
        i += 1
    return bytes(out)


# ---------- the tracker ----------

class Tracker:
    def __init__(self):
        self.clients = {}          # id -> client
        self.udp = {}              # id -> "ip:port" from REG on the first port
        self.lock = threading.Lock()

    def add(self, c):
        with self.lock:
            self.clients[c.id] = c

    def remove(self, c):
        with self.lock:
            self.clients.pop(c.id, None)
            others = [o for o in self.clients.values() if o.room == c.room and c.room]
        for o in others:
            o.send({"t": "gone", "id": c.id})

    def join(self, c, m):
        old = c.room
        with self.lock:
            c.room = m.get("room")
            others = [o for o in self.clients.values() if o is not c and o.room == c.room and c.room]
            gone = [o for o in self.clients.values() if o is not c and old and o.room == old and old != c.room]
        for o in gone:
            o.send({"t": "gone", "id": c.id})
        if others:
            c.send({"t": "peers", "peers": [o.id for o in others]})
        for o in others:
            tok = hashlib.sha1("".join(sorted([c.id, o.id])).encode()).hexdigest()[:16]
            c.send({"t": "punch", "id": o.id, "tok": tok, "addrs": self.addrs(o), "nat": o.nat})
            o.send({"t": "punch", "id": c.id, "tok": tok, "addrs": self.addrs(c), "nat": c.nat})

    def addrs(self, c):
        # Only the address the client registered from: the stand-in sends no LAN addresses, so
        # peers on this machine punch each other on 127.0.0.1 alone.
        return [self.udp[c.id]] if c.id in self.udp else []

    def signal(self, c, m):
        to = self.clients.get(m.get("to"))
        if to:
            to.send({"t": "signal", "from": c.id, "data": m.get("data")})

    def udp_loop(self, port, first):
        s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        s.bind((HOST, port))
        while True:
            b, addr = s.recvfrom(2048)
            if len(b) == 35 and b[:3] == b"BP\x08":
                cid = b[3:19].decode(errors="replace")
                seen = f"{addr[0]}:{addr[1]}"
                if first:
                    self.udp[cid] = seen
                s.sendto(b"BP\x09" + seen.encode(), addr)


tracker = Tracker()


class WsClient:
    def __init__(self, sock):
        self.sock = sock
        self.id = os.urandom(8).hex()
        self.ukey = os.urandom(8).hex()
        self.room = None
        self.nat = "?"
        self.wlock = threading.Lock()

    def send(self, m):
        data = json.dumps(m).encode()
        n = len(data)
        head = b"\x81" + (bytes([n]) if n < 126 else b"\x7e" + struct.pack(">H", n) if n < 65536 else b"\x7f" + struct.pack(">Q", n))
        try:
            with self.wlock:
                self.sock.sendall(head + data)
        except OSError:
            pass

    def recv_exact(self, n):
        b = b""
        while len(b) < n:
            c = self.sock.recv(n - len(b))
            if not c:
                raise EOFError
            b += c
        return b

    def loop(self):
        tracker.add(self)
        self.send({"t": "hello", "id": self.id, "ukey": self.ukey, "udp": {"host": HOST, "port": PORT, "port2": PORT + 1}})
        try:
            while True:
                h = self.recv_exact(2)
                op, n = h[0] & 0x0f, h[1] & 0x7f
                if n == 126:
                    n = struct.unpack(">H", self.recv_exact(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", self.recv_exact(8))[0]
                mask = self.recv_exact(4) if h[1] & 0x80 else b"\0\0\0\0"
                body = bytes(b ^ mask[i % 4] for i, b in enumerate(self.recv_exact(n)))
                if op == 8:
                    break
                if op == 9:
                    with self.wlock:
                        self.sock.sendall(b"\x8a" + bytes([len(body)]) + body)
                    continue
                if op != 1:
                    continue
                m = json.loads(body)
                if m.get("t") == "join":
                    self.nat = m.get("nat") or "?"
                    tracker.join(self, m)
                elif m.get("t") == "signal":
                    tracker.signal(self, m)
        except (EOFError, OSError, ValueError):
            pass
        finally:
            tracker.remove(self)


# ---------- the API ----------

def device_state():
    return {"state": "expired", "daysLeft": 0, "expiresAt": "2026-01-01T00:00:00Z", "blocked": False, "trial": False,
            "pay": {"enabled": True, "price_cents": 1990, "days": 30}}


def dev_code(key):
    return "".join(str(b % 10) for b in hashlib.sha1(key.encode()).digest()[:12])


def tiny_png():
    raw = b"".join(b"\x00" + bytes([0, 0, 0, 255] * 8) for _ in range(8))
    ch = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return b"\x89PNG\r\n\x1a\n" + ch(b"IHDR", struct.pack(">IIBBBBB", 8, 8, 8, 6, 0, 0, 0)) + \
        ch(b"IDAT", zlib.compress(raw)) + ch(b"IEND", b"")


def grid(q):
    kind = q.get("kind", "vod")
    items = [x for x in works(kind) if not q.get("category") or x["category"] == q["category"]]
    items.sort(key=(lambda x: fold(x["title"])) if q.get("sort") == "az" else (lambda x: x.get("added", "")),
               reverse=q.get("sort") != "az")
    off, lim = int(q.get("offset", 0)), int(q.get("limit", 60))
    return {"items": [dict(card(x, kind), quality=x.get("quality")) for x in items[off:off + lim]], "total": len(items)}


def continue_items(kind):
    with lock:
        ps = sorted((p for p in progress.values() if p["kind"] == kind), key=lambda p: -p["at"])
    out = []
    for p in ps:
        if kind == "live":
            out.append({"id": p["id"], "title": p["title"], "img": p.get("img")})
        elif p["positionMs"] > 0 and not p["finished"]:
            title = p["title"] + (f" · T{p['season']}E{p['episode']}" if p.get("season") is not None else "")
            out.append({"id": p["id"], "title": title, "img": p.get("img"), "kind": kind,
                        "progress": p["positionMs"] / max(1, p["durationMs"]), "season": p.get("season"), "episode": p.get("episode")})
    return out


def rows(q):
    kind = q.get("kind", "vod")
    if q.get("q"):
        return {"rows": [{"category": "Resultados", "items": [dict(card(x, kind), progress=-1)
                                                              for x in works(kind) if matches(q["q"], x["title"])]}]}
    out = []
    cont = continue_items(kind)
    if cont:
        out.append({"category": "Continuar assistindo", "items": cont})
    cats = DATA["vodCategories"] if kind == "vod" else DATA["seriesCategories"]
    for c in cats:
        its = [card(x, kind) for x in works(kind) if x["category"] == c]
        if its:
            out.append({"category": c, "items": its})
    return {"rows": out}


def vod_detail(m):
    col = next((c for c in DATA["collections"] if m["id"] in c["items"]), None)
    return {"title": m["title"], "cover": None, "backdrop": None, "plot": m.get("plot"), "genres": m.get("genres", []),
            "year": str(m.get("year", "")), "rating": m.get("rating"), "certification": m.get("certification"),
            "category": m.get("category"), "runtime": m.get("runtime"), "videos": m.get("videos", []),
            "collection": {"id": col["id"], "name": col["name"]} if col else None,
            "castList": [p for p in cast_of(m) if p["role"] == "cast"],
            "directors": [p for p in cast_of(m) if p["role"] == "director"]}


def series_detail(s):
    return {"title": s["title"], "cover": None, "backdrop": None, "plot": s.get("plot"), "year": str(s.get("year", "")),
            "rating": s.get("rating"), "genres": s.get("genres", []), "certification": s.get("certification"),
            "tmdbId": s.get("tmdbId"), "videos": s.get("videos", []), "castList": cast_of(s),
            "seasons": [{"season": se["season"], "episodes": [
                {"title": f"{s['title']} S{se['season']:02d}E{e['episode']:02d} - {e['title']}", "season": se["season"],
                 "episode": e["episode"], "playUrl": episode_url(s["id"], se["season"], e["episode"]), "img": None,
                 "plot": e.get("plot"), "durationSec": e.get("durationSec", 0)} for e in se["episodes"]]}
                for se in s["seasons"]]}


def person_detail(pid, p):
    items = []
    for kind in ("vod", "series"):
        for x in works(kind):
            for c in x.get("cast", []):
                if c["id"] == pid:
                    items.append(dict(card(x, kind), character=c.get("character"), role="cast"))
            if pid in x.get("directors", []):
                items.append(dict(card(x, kind), role="director"))
    born = p.get("birthday")
    age = None
    if born:
        y, mo, d = map(int, born.split("-"))
        t = time.gmtime()
        age = t.tm_year - y - ((t.tm_mon, t.tm_mday) < (mo, d))
    return {"id": pid, "name": p["name"], "photo": None, "photoSmall": None, "biography": p.get("biography"),
            "bioLang": "pt", "birthday": born, "deathday": None, "age": age, "birthPlace": p.get("birthPlace"),
            "knownFor": p.get("knownFor"), "items": items}


def api_get(path, q):
    if path == "/config":
        return {"buffer": {"targetOffsetSec": 20, "minSec": 15, "maxSec": 60, "rebufferSec": 4, "vodStartMs": 750, "vodRebufferMs": 2000},
                "broker": {"p2pEnabled": True, "mode": "hybrid", "trackerUrl": f"ws://{HOST}:{PORT}/ws", "transport": "udp",
                           "peerDeadlineMs": 2500, "bufferFloorSec": 6, "maxUploadRatio": 2.0, "uploadCapKbps": 20000,
                           "txDynamic": False, "busyRedirect": True, "livePollMs": 2000, "joinPeerWaitMs": 0},
                "player": {"preplay": "auto", "preplayStrongMs": 0, "preplayMidMs": 0}}
    if path == "/auth/device-status":
        return dict(device_state(), devCode=dev_code(q.get("deviceKey", "")))
    m = re.fullmatch(r"/auth/pay/(.+)", path)
    if m:
        with lock:
            if m.group(1) not in payments:
                return 404, {"message": "Cobrança não encontrada"}
            return {"status": payments[m.group(1)]}
    m = re.fullmatch(r"/catalog/(live|vod|series)/categories", path)
    if m:
        return {"categories": DATA[{"live": "liveCategories", "vod": "vodCategories", "series": "seriesCategories"}[m.group(1)]]}
    if path == "/catalog/live":
        return {"channels": [{"id": c["id"], "name": c["name"], "category": c["category"], "logo": None, "qLabel": c.get("qLabel")}
                             for c in DATA["channels"] if (not q.get("category") or c["category"] == q["category"]) and matches(q.get("q"), c["name"])]}
    if path == "/catalog/vod":
        return {"items": [{"id": x["id"], "title": x["title"], "category": x["category"], "cover": None} for x in DATA["movies"]
                          if (not q.get("category") or x["category"] == q["category"]) and matches(q.get("q"), x["title"])]}
    if path == "/catalog/rows":
        return rows(q)
    if path == "/catalog/top":
        return {"items": [card(x, q.get("kind", "vod")) for x in works(q.get("kind", "vod"))][:int(q.get("limit", 10))]}
    if path == "/catalog/grid":
        return grid(q)
    if path == "/catalog/hero":
        return {"hero": [dict(card(MOVIES.get(i) or SERIES[i], "vod" if i in MOVIES else "series"), backdrop=None, poster=None, origin="tmdb")
                         for i in DATA["hero"]]}
    if path == "/catalog/top10":
        k = q.get("kind", "vod")
        return {"items": [card((MOVIES if k == "vod" else SERIES)[i], k) for i in DATA["top10"].get(k, [])]}
    if path == "/catalog/live/top-now":
        return {"items": [{"id": c["id"], "title": c["name"], "img": None} for c in DATA["channels"][:4]]}
    if path == "/catalog/banners":
        return {"banners": [{"targetId": i, "title": (MOVIES.get(i) or SERIES[i])["title"], "image": None,
                             "kind": "vod" if i in MOVIES else "series"} for i in DATA["hero"]]}
    if path == "/catalog/search/people":
        ps = [p for p in DATA["people"] if matches(q.get("q"), p["name"])]
        first = person_detail(ps[0]["id"], ps[0]) if ps else None
        return {"people": [{"id": p["id"], "name": p["name"], "photo": None, "titles": len(person_detail(p["id"], p)["items"]),
                            "knownFor": p.get("knownFor")} for p in ps],
                "items": [{k: v for k, v in it.items() if k in ("id", "title", "img", "kind")} for it in first["items"]] if first else [],
                "itemsFrom": {"name": first["name"]} if first else None}
    if path == "/catalog/live/epg-now":
        ids = [i for i in q.get("ids", "").split(",") if i in CHANNELS]
        return {"now": {i: programmes(CHANNELS[i], now_ms(), now_ms() + 1)[0] for i in ids}}
    if path == "/catalog/live/epg":
        ids = [i for i in q.get("ids", "").split(",") if i in CHANNELS]
        return {"epg": {i: programmes(CHANNELS[i], now_ms() - 2 * 3600_000, now_ms() + 6 * 3600_000) for i in ids}}
    m = re.fullmatch(r"/catalog/live/([^/]+)/epg", path)
    if m and m.group(1) in CHANNELS:
        ps = programmes(CHANNELS[m.group(1)], now_ms(), now_ms() + 3 * 3600_000)
        return {"now": ps[0], "next": ps[1:5]}
    m = re.fullmatch(r"/catalog/vod/([^/]+)", path)
    if m and m.group(1) in MOVIES:
        return vod_detail(MOVIES[m.group(1)])
    m = re.fullmatch(r"/catalog/series/([^/]+)/stills", path)
    if m and m.group(1) in SERIES:
        se = next((x for x in SERIES[m.group(1)]["seasons"] if x["season"] == int(q.get("season", 1))), {"episodes": []})
        return {"episodes": [{"episode": e["episode"], "still": None, "name": e["title"], "overview": e.get("plot"),
                              "runtime": e.get("durationSec", 0) // 60} for e in se["episodes"]]}
    m = re.fullmatch(r"/catalog/series/([^/]+)", path)
    if m and m.group(1) in SERIES:
        return series_detail(SERIES[m.group(1)])
    m = re.fullmatch(r"/catalog/collection/(\d+)", path)
    if m:
        col = next((c for c in DATA["collections"] if c["id"] == int(m.group(1))), None)
        if col:
            return {"name": col["name"], "items": [card(MOVIES[i], "vod") for i in col["items"]]}
    m = re.fullmatch(r"/catalog/person/(\d+)", path)
    if m and int(m.group(1)) in PEOPLE:
        return person_detail(int(m.group(1)), PEOPLE[int(m.group(1))])
    m = re.fullmatch(r"/me/continue/(vod|series|live)", path)
    if m:
        return {"items": continue_items(m.group(1))}
    m = re.fullmatch(r"/me/favorites/(vod|series|live)", path)
    if m:
        k = m.group(1)
        src = {c["id"]: {"id": c["id"], "title": c["name"], "img": None, "kind": "live"} for c in DATA["channels"]} if k == "live" \
            else {x["id"]: card(x, k) for x in works(k)}
        with lock:
            return {"items": [src[i] for i in favs[k] if i in src]}
    m = re.fullmatch(r"/me/favorites/(vod|series|live)/([^/]+)", path)
    if m:
        with lock:
            return {"fav": m.group(2) in favs[m.group(1)]}
    m = re.fullmatch(r"/me/progress/(vod|series|live)/([^/]+)", path)
    if m:
        with lock:
            p = progress.get(f"{m.group(1)}:{m.group(2)}")
        if not p:
            return {"positionMs": 0, "durationMs": 0, "season": None, "episode": None, "finished": False}
        return {k: p[k] for k in ("positionMs", "durationMs", "season", "episode", "finished")}
    if path == "/_test/diag":
        with lock:
            return {"count": len(diags), "last": diags[-1] if diags else None}
    return None


def api_send(method, path, b):
    if path == "/auth/device":
        return dict(device_state(), token=hashlib.sha1(b.get("deviceKey", "").encode()).hexdigest(),
                    sessionId="sess-" + b.get("deviceKey", "")[:8], devCode=dev_code(b.get("deviceKey", "")))
    if path == "/auth/activate":
        return 403, {"message": "Código inválido ou já utilizado."}
    if path == "/auth/heartbeat":
        return {"state": "expired"}
    if path == "/auth/pay":
        with lock:
            ref = f"PIX-{len(payments) + 1:06d}"
            payments[ref] = "pending"
        return {"reference": ref, "amount_cents": 1990, "days": 30, "brcode": "00020126580014br.gov.bcb.pix" + ref,
                "qr_base64": base64.b64encode(tiny_png()).decode()}
    if path == "/_test/offline":
        with lock:
            (offline.add if b.get("off") else offline.discard)(b.get("id"))
        return {"offline": sorted(offline)}
    m = re.fullmatch(r"/_test/pay/(.+)", path)
    if m:
        with lock:
            payments[m.group(1)] = b.get("status", "paid")
        return {"ok": True}
    if path == "/me/diag":
        with lock:
            diags.append(b)
        return {"ok": True}
    if path == "/playback/url":
        kind, i = b.get("kind"), b.get("id", "")
        if kind == "live" and i in CHANNELS:
            return {"url": signed(f"/live/{i}/index.m3u8")}
        if kind == "vod" and i in MOVIES:
            return {"url": signed(f"/vod/{i}.wav")}
        return 404, {"message": "Título indisponível"}
    m = re.fullmatch(r"/me/favorites/(vod|series|live)/([^/]+)", path)
    if m:
        with lock:
            lst = favs[m.group(1)]
            if m.group(2) in lst:
                lst.remove(m.group(2))
            if b.get("fav"):
                lst.append(m.group(2))
            return {"fav": m.group(2) in lst}
    if path == "/me/progress" and method == "PUT":
        pos, dur = int(b.get("positionMs", 0)), int(b.get("durationMs", 0))
        with lock:
            progress[f"{b['kind']}:{b['id']}"] = {"kind": b["kind"], "id": b["id"], "title": b.get("title", ""), "img": b.get("img"),
                                                  "positionMs": pos, "durationMs": dur, "season": b.get("season"),
                                                  "episode": b.get("episode"), "finished": dur > 0 and pos >= dur * 95 // 100,
                                                  "at": time.time()}
        return {"ok": True}
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *a):
        pass

    def reply(self, code, body, ctype="application/json", extra=None):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def answer(self, r):
        if r is None:
            return self.reply(404, {"message": "Não encontrado"})
        code, body = r if isinstance(r, tuple) else (200, r)
        self.reply(code, body)

    def do_GET(self):
        u = urlparse(self.path)
        q = {k: v[0] for k, v in parse_qs(u.query).items()}
        if u.path == "/ws" and self.headers.get("Upgrade", "").lower() == "websocket":
            acc = base64.b64encode(hashlib.sha1((self.headers["Sec-WebSocket-Key"] + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
            self.send_response(101)
            self.send_header("Upgrade", "websocket")
            self.send_header("Connection", "Upgrade")
            self.send_header("Sec-WebSocket-Accept", acc)
            self.end_headers()
            self.wfile.flush()
            WsClient(self.connection).loop()
            self.close_connection = True
            return
        if u.path.startswith("/api/"):
            return self.answer(api_get(u.path[4:], q))
        m = re.fullmatch(r"/live/([^/]+)/index\.m3u8", u.path)
        if m and m.group(1) in CHANNELS and m.group(1) not in offline:
            last = int(time.time()) // SEG_SEC
            first = last - WINDOW + 1
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", f"#EXT-X-TARGETDURATION:{SEG_SEC}", f"#EXT-X-MEDIA-SEQUENCE:{first}"]
            for n in range(first, last + 1):
                lines += [f"#EXTINF:{SEG_SEC}.0,", f"seg{n}.ts?e={q.get('e', '')}"]
            return self.reply(200, ("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")
        m = re.fullmatch(r"/live/([^/]+)/seg(\d+)\.ts", u.path)
        if m and m.group(1) in CHANNELS:
            return self.reply(200, ts_segment(m.group(1), int(m.group(2))), "video/mp2t")
        m = re.fullmatch(r"/vod/([\w-]+)\.wav", u.path)
        if m:
            size = wav_size()
            rg = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "") or "")
            if not rg:
                return self.reply(200, wav_bytes(m.group(1), 0, size - 1), "audio/wav", {"Accept-Ranges": "bytes"})
            a = int(rg.group(1)) if rg.group(1) else size - int(rg.group(2))
            b = min(int(rg.group(2)), size - 1) if rg.group(1) and rg.group(2) else size - 1
            if a >= size:
                return self.reply(416, b"", "text/plain", {"Content-Range": f"bytes */{size}"})
            return self.reply(206, wav_bytes(m.group(1), a, b), "audio/wav",
                              {"Accept-Ranges": "bytes", "Content-Range": f"bytes {a}-{b}/{size}"})
        self.reply(404, {"message": "Não encontrado"})

    do_HEAD = do_GET

    def send_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            b = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return self.reply(400, {"message": "JSON inválido"})
        u = urlparse(self.path)
        if not u.path.startswith("/api/") and not u.path.startswith("/api"):
            return self.reply(404, {"message": "Não encontrado"})
        self.answer(api_send(self.command, u.path[4:], b))

    do_POST = do_PUT = send_body

    def do_DELETE(self):
        m = re.fullmatch(r"/api/me/progress/(vod|series|live)/([^/]+)", urlparse(self.path).path)
        if not m:
            return self.reply(404, {"message": "Não encontrado"})
        with lock:
            progress.pop(f"{m.group(1)}:{m.group(2)}", None)
        self.reply(200, {"ok": True})


if __name__ == "__main__":
    for port, first in ((PORT, True), (PORT + 1, False)):
        threading.Thread(target=tracker.udp_loop, args=(port, first), daemon=True).start()
    srv = ThreadingHTTPServer((HOST, PORT), Handler)
    srv.daemon_threads = True
    print(f"stand-in on {BASE}/api", flush=True)
    srv.serve_forever()
