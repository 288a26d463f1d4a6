/*
 * Runs a loopback HTTP server that the player reads from. The server is fed from local cache, then
 * peers reached through the meshes, then the origin server. For live TV, start fetches and
 * rewrites the playlist so every segment points at /seg/<sid>, and a polling thread keeps it fresh
 * and fetches the last three segments ahead. For VOD, startVod exposes one file under /vod/<item>,
 * and a loop reads pieces of BLOCK bytes ahead of readPiece into VodDisk. Every piece obtained is
 * announced to the meshes with its size. The meshes call inventory, cached, slice and the upload
 * limits to serve other peers. A tracker WebSocket carries room joins and signalling, and stop
 * tears down the sessions, meshes and server.
 */
package com.zendevio.app.p2p

import android.content.Context
import android.util.Log
import com.zendevio.app.Config
import com.zendevio.app.Tv
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.MessageDigest
import java.util.BitSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import org.json.JSONObject

/**
 * Motor P2P: um servidor HTTP local em 127.0.0.1 entrega ao player o ao vivo (playlist reescrita
 * e segmentos) e o VOD (arquivo com Range), buscando cada pedaço nos pares da sala (meshes) ou,
 * na falta deles, no servidor de origem. Também semeia para os pares, dentro dos limites de envio.
 */
object P2PEngine {
    private const val TAG = "binP2P"
    private const val LIVE_KEEP = 48            // segmentos ao vivo guardados em memória
    private const val VOD_AHEAD = 24            // peças lidas à frente do player

    /** Um part de [BLOCK] bytes de uma peça. */
    class Part(val i: Int, val off: Int, val len: Int)

    /** Sondagem de um VOD: [item] não muda entre URLs reassinadas; bytes por ms mapeiam tempo → posição. */
    class VodInfo(val item: String, val url: String, val size: Long, val bytesPerMs: Double) {
        /**
         * Ceiling division: a file of 2.5 blocks has 3 pieces.
         */
        val pieces: Int get() = ((size + BLOCK - 1) / BLOCK).toInt()
        /**
         * The result is clamped to the file: a time past the end maps to the last byte, and an
         * empty file maps to 0.
         */
        fun offsetOf(posMs: Long): Long = (posMs * bytesPerMs).toLong().coerceIn(0L, maxOf(0L, size - 1))
        /**
         * Piece ids are "v", the item, a dot and the index; cached() parses the index back from
         * after the last dot.
         */
        fun sid(i: Int) = "v$item.$i"
        /**
         * The last piece is shorter: it holds only the bytes left after i full blocks.
         */
        fun part(i: Int) = Part(i, 0, minOf(BLOCK.toLong(), size - i.toLong() * BLOCK).toInt())
    }

    private val http = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    /**
     * One pool runs peer workers, VOD feeders and the local server's connections.
     */
    val pool: ExecutorService = Executors.newCachedThreadPool()
    /**
     * The single timer samples the HTTP rate and schedules tracker reconnects.
     */
    private val timer = Executors.newSingleThreadScheduledExecutor()

    // ── contadores lidos pela UI a cada segundo ──
    private val nHttp = AtomicLong(); private val nP2p = AtomicLong(); private val nUp = AtomicLong(); private val nPrep = AtomicLong()
    val httpBytes: Long get() = nHttp.get()
    val p2pBytes: Long get() = nP2p.get()
    val upBytes: Long get() = nUp.get()
    val prepBytes: Long get() = nPrep.get()
    /**
     * The share of received bytes that came from peers: 30 MB from peers out of 40 MB total gives
     * 0.75; nothing received gives 0.
     */
    val offload: Double get() = (httpBytes + p2pBytes).let { if (it == 0L) 0.0 else p2pBytes.toDouble() / it }
    /** Aparelhos distintos ligados: o mesmo par pelo UDP e pelo WebRTC conta uma vez. */
    val peers: Int get() = meshes.flatMap { it.openIds() }.toSet().size
    @Volatile var httpRateMbps = 0.0; private set
    /**
     * Set from outside. A value from 1 ms up to just under the buffer floor counts as short:
     * fromPeers then skips peers and uploadBlock refuses uploads. 0 is treated as unknown.
     */
    @Volatile var bufferAheadMs = 0L
    @Volatile var rebufCount = 0
    @Volatile var vodActive = false; private set
    @Volatile var vodItem: String? = null; private set
    /**
     * While set, runVod fetches nothing; vodKick with playing = true clears it.
     */
    @Volatile var vodHold = false
    @Volatile var vodPrefetch = true
    @Volatile var vodOpenMs = 0L; private set
    @Volatile var vodOpenSrc = ""; private set
    val isRunning: Boolean get() = liveSrc != null || vodActive

    // ── sala no tracker e meshes ──
    @Volatile var myId = ""
    @Volatile var udp: UdpMesh? = null
    val meshes = CopyOnWriteArrayList<Mesh>()
    @Volatile private var ws: WebSocket? = null
    @Volatile private var room: String? = null
    @Volatile private var cell: String? = null
    /**
     * Score per peer id: +1 for each good part and -2 for each failure, read through sourceRank.
     */
    private val rank = ConcurrentHashMap<String, Int>()
    private val sizes = ConcurrentHashMap<String, Int>()   // sid → tamanho anunciado pelos pares
    /**
     * segment waits on this monitor for size announcements; onAd wakes every waiter.
     */
    private val adLock = Object()

    // ── ao vivo ──
    @Volatile private var liveSrc: String? = null
    @Volatile private var liveId: String? = null
    @Volatile private var livePlaylist: String? = null
    private val liveUrls = ConcurrentHashMap<String, String>()      // sid → URL de origem
    /**
     * Kept in insertion order (accessOrder is false), so once it holds more than 48 entries the
     * oldest inserted segment is dropped. Every access synchronizes on the map itself.
     */
    private val liveCache = object : LinkedHashMap<String, ByteArray>(64, .75f, false) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, ByteArray>) = size > LIVE_KEEP
    }
    private var poller: Thread? = null

    // ── VOD ──
    @Volatile private var vod: VodInfo? = null
    /**
     * Piece index at the player's read position. vodKick sets it directly, while feedVod only
     * moves it forward.
     */
    @Volatile private var readPiece = 0
    private var vodLoop: Thread? = null
    private val probes = ConcurrentHashMap<String, VodInfo>()
    /**
     * Prepared keys and their URLs, recorded by prepare.
     */
    private val prepared = ConcurrentHashMap<String, String>()
    /**
     * Per-piece state shared with the part fetchers: which peer a piece is being asked from, the
     * bytes of finished parts, each peer's last failure time and each piece's expected deadline.
     */
    private val inFlight = ConcurrentHashMap<Int, String>()
    private val results = ConcurrentHashMap<Int, ByteArray>()
    private val failed = ConcurrentHashMap<String, Long>()
    private val awaitAt = ConcurrentHashMap<Int, Long>()
    /**
     * At most four part fetches run at the same time.
     */
    private val permits = Semaphore(4)

    // ── servidor local ──
    @Volatile private var server: ServerSocket? = null
    /**
     * Only valid after ensureServer has run.
     */
    private val port: Int get() = server!!.localPort

    init {
        // Each second, the bytes since the last tick are turned into Mbit and blended 30% new, 70%
        // old. 1 250 000 bytes starting from a rate of 0 gives 0.3 × 10 = 3.0.
        var last = 0L
        timer.scheduleAtFixedRate({
            val b = httpBytes
            httpRateMbps = httpRateMbps * 0.7 + 8.0 * (b - last) / 1e6 * 0.3
            last = b
        }, 1, 1, TimeUnit.SECONDS)
    }

    // =================================================================
    //  Ao vivo
    // =================================================================

    /** Liga (ou troca) o canal e devolve a playlist local; lança se a origem não responde. */
    @Synchronized
    fun start(ctx: Context, channelId: String, src: String): String {
        // Trocar de canal sai da sessão do anterior, mesmo que o novo não abra.
        val pl = try { getText(src).also { if (!it.contains("#EXTM3U")) throw IllegalStateException("playlist inválida") } }
            catch (e: Exception) { if (liveId != null && channelId != liveId) stop(); throw e }
        ensureServer()
        // Only a real channel change clears the segment cache; refreshing the same channel keeps
        // what is cached.
        val trocou = channelId != liveId
        liveSrc = src; liveId = channelId
        if (trocou) synchronized(liveCache) { liveCache.clear() }
        onPlaylist(src, pl)
        // trocou makes an existing tracker session close its peer links and rejoin under the new
        // room.
        enterRoom(ctx, "live:$channelId", trocou)
        // One polling thread serves every channel; a new one starts only if the previous one has
        // ended.
        if (poller?.isAlive != true) poller = Thread({ pollLive() }, "bp-live").apply { isDaemon = true; start() }
        return "http://127.0.0.1:$port/live/$channelId.m3u8"
    }

    private fun pollLive() {
        // The loop ends when stop sets liveSrc to null.
        while (liveSrc != null) {
            try {
                val src = liveSrc ?: break
                onPlaylist(src, getText(src))
                // Busca adiantada: o que falta do fim da janela, para semear e ter pronto.
                livePlaylist?.lines()?.filter { it.startsWith("/seg/") }?.takeLast(3)?.forEach {
                    if (liveSrc != null) segment(it.removePrefix("/seg/"))
                }
            } catch (e: Exception) { Log.w(TAG, "ao vivo: ${e.message}") }
            // The poll interval never drops below 200 ms, whatever the config says.
            Thread.sleep(Config.player.livePollMs.toLong().coerceAtLeast(200))
        }
    }

    /** Reescreve a playlist: cada segmento vira /seg/<sid> neste servidor. */
    private fun onPlaylist(src: String, pl: String) {
        // Without a channel the previous playlist is kept unchanged.
        val ch = liveId ?: return
        val base = URI(src)
        livePlaylist = pl.lines().joinToString("\n") { l ->
            if (l.isBlank() || l.startsWith("#")) l
            else {
                // Relative segment paths are resolved against the playlist URL.
                val u = base.resolve(l.trim()).toString()
                // The sid hashes the channel and the URL path only, so the same segment with a
                // different query string keeps one sid.
                val sid = "l" + hash("$ch/" + URI(u).path)
                liveUrls[sid] = u
                "/seg/$sid"
            }
        }
    }

    /** Um segmento: da memória, dos pares que o anunciaram ou da origem. */
    private fun segment(sid: String): ByteArray? {
        synchronized(liveCache) { liveCache[sid] }?.let { return it }
        val url = liveUrls[sid] ?: return null
        val wait = Config.player.joinPeerWaitMs.toLong()
        // When no size announcement is known for this sid, the thread waits up to joinPeerWaitMs.
        // Any announcement wakes it early, even one for another sid.
        if (wait > 0 && sizes[sid] == null) synchronized(adLock) { adLock.wait(wait) }
        // Peers first, then the whole segment from the origin; if both fail, the caller answers
        // 404.
        val b = fromPeers(sid) ?: (getBytes(url) ?: return null)
        synchronized(liveCache) { liveCache[sid] = b }
        announce(sid, b.size)
        return b
    }

    /** Busca [sid] nos pares, em parts de [BLOCK], um trabalhador por fonte; null se não completou. */
    private fun fromPeers(sid: String): ByteArray? {
        if (bufferAheadMs in 1 until Config.player.bufferFloorSec * 1000L) return null  // buffer curto: vai direto
        // Candidate sources come from all meshes, are sorted by the rank comparator and capped at
        // four.
        val srcs = meshes.flatMap { m -> m.sources(sid).map { (id, bits) -> Triple(m, id, bits) } }
            .sortedWith(P2PEngineLiveFetchRankComparator()).take(4)
        if (srcs.isEmpty()) return null
        val url = liveUrls[sid] ?: return null
        // Pelo UDP o pedido leva o tamanho exato: o anunciado pelos pares ou o do HEAD na origem.
        val size = sizes[sid] ?: headSize(url)?.also { sizes[sid] = it } ?: return null
        // A size of 2.5 blocks gives 3 parts; the last part is half a block.
        val count = (size + BLOCK - 1) / BLOCK
        val queue = ConcurrentLinkedQueue((0 until count).toList())
        val data = ByteArray(size)
        val ok = AtomicInteger(); val err = AtomicInteger()
        // The latch has one count per source, and every worker counts down once when it ends.
        val latch = CountDownLatch(srcs.size)
        val t0 = System.currentTimeMillis()
        val deadline = Config.player.peerDeadlineMs.toLong()
        // Each source gets its own task on the pool, sharing the queue, buffer, counters and
        // latch.
        srcs.forEachIndexed { i, (m, id, _) ->
            pool.execute(P2PEngineFetchWorker(t0, queue, i, count, m, sid, id, deadline, data, ok, latch, err))
        }
        // Waits at most twice the peer deadline; workers stop taking new parts once one deadline
        // has passed.
        latch.await(deadline * 2, TimeUnit.MILLISECONDS)
        if (ok.get() == count) return data
        // O que faltou vem da origem por Range.
        for (k in queue.toList()) {
            val off = k * BLOCK; val len = minOf(BLOCK, size - off)
            val b = getBytes(url, off.toLong(), off + len - 1L) ?: return null
            // A short or failed origin part aborts the whole segment, so callers never get a
            // partly filled buffer.
            if (b.size != len) return null
            System.arraycopy(b, 0, data, off, len)
        }
        return data
    }

    fun fetchWorker(startedAt: Long, queue: ConcurrentLinkedQueue<Int>, index: Int, count: Int, mesh: Mesh,
                    sid: String, peerId: String, timeoutMs: Long, data: ByteArray, okCount: AtomicInteger,
                    latch: CountDownLatch, errorCount: AtomicInteger) {
        try {
            // The loop runs until all parts are done by any worker, or until the queue is empty.
            while (okCount.get() < count) {
                val left = timeoutMs - (System.currentTimeMillis() - startedAt)
                val k = queue.poll() ?: break
                // A part taken after the deadline goes back to the queue for the origin.
                if (left <= 0) { queue.add(k); break }
                val off = k * BLOCK; val len = minOf(BLOCK, data.size - off)
                val b = mesh.fetch(peerId, sid, off, len, left)
                // A missing or short part is requeued and the peer loses 2 points; this worker
                // then stops, so one failure ends that source.
                if (b == null || b.size != len) { queue.add(k); errorCount.incrementAndGet(); score(peerId, -2); break }
                System.arraycopy(b, 0, data, off, len)
                nP2p.addAndGet(len.toLong()); okCount.incrementAndGet(); score(peerId, 1)
            }
        } finally {
            if (debugOn()) Log.d(TAG, "trabalhador $index ($peerId) de $sid: ${okCount.get()}/$count, erros ${errorCount.get()}")
            // The latch counts down in every case, so the waiting caller is never held past its
            // own timeout.
            latch.countDown()
        }
    }

    fun sourceRank(id: String): Int = rank[id] ?: 0
    /**
     * merge adds the delta; a peer with no score starts at the delta itself.
     */
    private fun score(id: String, d: Int) { rank.merge(id, d, Int::plus) }

    // =================================================================
    //  VOD
    // =================================================================

    /** Tamanho e taxa do arquivo, uma vez por item; null se a origem não responde (com Range). */
    fun probeCached(url: String): VodInfo? {
        // The item hashes the URL path only, so re-signed URLs for the same file share a probe and
        // a disk cache.
        val item = hash(URI(url).path)
        // A cached probe is reused with the newer URL, keeping size and rate, and the entry is
        // replaced so later callers get that URL.
        probes[item]?.let { return VodInfo(item, url, it.size, it.bytesPerMs).also { probes[item] = it } }
        // bytes=0-43 asks for the first 44 bytes, which covers the WAV header check below.
        val r = try { http.newCall(Request.Builder().url(url).header("Range", "bytes=0-43").build()).execute() }
            catch (e: Exception) { Log.w(TAG, "sondagem: ${e.message}"); return null }
        r.use {
            // Only 206 is accepted; a server that ignores Range and answers 200 yields null.
            if (r.code != 206) return null
            // "bytes 0-43/123456" gives 123456; a total of "*" doesn't parse and yields null.
            val size = r.header("Content-Range")?.substringAfter('/')?.toLongOrNull() ?: return null
            val h = r.body?.bytes() ?: return null
            nHttp.addAndGet(h.size.toLong())
            // WAV traz a taxa no cabeçalho; nos demais, estimativa de 5 Mbps.
            val rate = if (h.size >= 32 && String(h, 0, 4) == "RIFF" && String(h, 8, 4) == "WAVE")
                // Bytes 28–31 of a WAV header hold the byte rate per second, little-endian;
                // dividing by 1000 gives bytes per ms. The default 625 bytes/ms is 5 000 000
                // bits/s ÷ 8 ÷ 1000.
                java.nio.ByteBuffer.wrap(h, 28, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).int / 1000.0 else 625.0
            return VodInfo(item, url, size, rate).also { probes[item] = it }
        }
    }

    /** Serve o VOD pelo servidor local; com [useP2P], entra na sala do título. */
    @Synchronized
    fun startVod(ctx: Context, info: VodInfo, useP2P: Boolean): String {
        VodDisk.init(ctx)
        ensureServer()
        vod = info; vodItem = info.item; vodActive = true
        // Read position, open time and peer failures are reset for each new title.
        readPiece = 0; vodOpenMs = 0; vodOpenSrc = ""
        failed.clear()
        if (useP2P) enterRoom(ctx, "vod:${info.item}", true)
        // A single prefetch thread serves every title; it starts only if none is alive.
        if (vodLoop?.isAlive != true) vodLoop = Thread({ runVod() }, "bp-vod").apply { isDaemon = true; start() }
        return "http://127.0.0.1:$port/vod/${info.item}"
    }

    /** Leva a leitura adiantada para [posMs]; [playing] = o player já está tocando. */
    fun vodKick(posMs: Long, playing: Boolean = true) {
        val v = vod ?: return
        // At 625 bytes/ms, posMs 60 000 gives offset 37 500 000, which is then divided by BLOCK.
        readPiece = (v.offsetOf(posMs) / BLOCK).toInt()
        // A kick with playing = false only moves the window; the hold stays.
        if (playing) vodHold = false
    }

    private fun runVod() {
        while (vodActive) {
            val v = vod ?: break
            // Picks the first piece missing from disk in the VOD_AHEAD window from readPiece,
            // clipped to the last piece. If nothing is missing, or the loop is held or prefetch is
            // off, it sleeps 100 ms.
            val next = if (vodHold || !vodPrefetch) null
                else (readPiece until minOf(v.pieces, readPiece + VOD_AHEAD)).firstOrNull { !VodDisk.has(v.item, it) }
            if (next == null) { Thread.sleep(100); continue }
            // A failure waits 500 ms; the piece is still missing, so the next pass tries it again.
            try { piece(v, next) } catch (e: Exception) { Log.w(TAG, "vod peça $next: ${e.message}"); Thread.sleep(500) }
        }
    }

    /** Peça [i]: do disco, dos pares ou por Range na origem; gravada e anunciada. */
    private fun piece(v: VodInfo, i: Int): Pair<ByteArray, String>? {
        VodDisk.read(v.item, i)?.let { return it to "disco" }
        val fid = v.sid(i)
        var src = "p2p"
        // When peers fail, the origin is asked for exactly this piece's byte range; an origin
        // failure returns null.
        val b = vodFromPeers(v, i, fid) ?: run {
            src = "http"
            val off = i.toLong() * BLOCK
            getBytes(v.url, off, off + v.part(i).len - 1) ?: return null
        }
        // The piece is written to disk before the announcement, so peers asking for it can be
        // served from VodDisk.
        VodDisk.write(v.item, i, b)
        announce(fid, b.size)
        return b to src
    }

    private fun vodFromPeers(v: VodInfo, i: Int, fid: String): ByteArray? {
        // Um par que recusou ou perdeu o prazo fica de fora por um prazo de entrega, contado da falha.
        val desde = System.currentTimeMillis() - Config.player.peerDeadlineMs
        // Holders come from every mesh. A peer is skipped while its last failure is newer than one
        // deadline: with 3000 ms, a failure 1 s ago is skipped and one 4 s ago is allowed.
        val srcs = meshes.flatMap { m -> m.holders(fid).map { Pair(m, it) } }
            .filter { (failed[it.second] ?: 0L) < desde }.sortedWith(P2PEngineRunVodRankComparator())
        // Up to three holders are tried in rank order, stopping at the first result.
        for ((n, s) in srcs.take(3).withIndex()) {
            // Each attempt takes one of the four permits, then runs the fetcher on this thread.
            permits.acquire()
            P2PEnginePartFetcher(i, v.part(i), s.first, fid, s.second, inFlight, System.currentTimeMillis(),
                n > 0, results, failed, awaitAt, permits).run()
            // The result is removed as soon as it is read, so a later attempt for the same index
            // starts with no leftover.
            results.remove(i)?.let { return it }
        }
        return null
    }

    fun fetchPart(i: Int, p: Part, mesh: Mesh, fid: String, dest: String, inFlight: ConcurrentHashMap<Int, String>,
                  since: Long, replay: Boolean, results: ConcurrentHashMap<Int, ByteArray>,
                  failed: ConcurrentHashMap<String, Long>, awaitAt: ConcurrentHashMap<Int, Long>, permits: Semaphore) {
        try {
            inFlight[i] = dest
            val deadline = Config.player.peerDeadlineMs.toLong()
            // The expected finish time is the start time plus one peer deadline.
            awaitAt[i] = since + deadline
            val b = mesh.fetch(dest, fid, p.off, p.len, deadline)
            // Only an exact-length part counts; anything else marks the peer as failed now.
            if (b != null && b.size == p.len) {
                results[i] = b; nP2p.addAndGet(b.size.toLong()); score(dest, 1)
            } else { failed[dest] = System.currentTimeMillis(); score(dest, -2) }
            if (debugOn()) Log.d(TAG, "part $fid de $dest${if (replay) " (nova tentativa)" else ""}: ${b?.size ?: 0} B")
        } finally {
            // Cleared and released in every case, so a failing peer can't use up the four permits.
            inFlight.remove(i); awaitAt.remove(i); permits.release()
        }
    }

    /** Empurra para [queue] os bytes de [cursor] até [tailFrom], peça a peça; termina com Unit. */
    fun feedVod(alive: () -> Boolean, cursor: AtomicLong, tailFrom: Long, queue: ConcurrentLinkedQueue<Any?>, info: VodInfo) {
        val t0 = System.currentTimeMillis()
        // The finally block always appends Unit as an end marker, so the reader stops after an
        // error too.
        try {
            while (alive() && cursor.get() < tailFrom) {
                // Backpressure: with more than four chunks waiting, the feeder pauses 5 ms.
                if (queue.size > 4) { Thread.sleep(5); continue }
                val pos = cursor.get(); val i = (pos / BLOCK).toInt()
                readPiece = maxOf(readPiece, i)
                // If a piece can't be obtained, the feed stops and the end marker follows.
                val (b, src) = piece(info, i) ?: break
                // With the cursor at 1.5 blocks, i is 1 and from is half a block; to is the piece
                // end or tailFrom, whichever comes first.
                val from = (pos - i.toLong() * BLOCK).toInt()
                val to = minOf(b.size.toLong(), tailFrom - i.toLong() * BLOCK).toInt()
                // Only the first chunk records how long opening took and where it came from.
                if (vodOpenMs == 0L) { vodOpenMs = System.currentTimeMillis() - t0; vodOpenSrc = src }
                queue.add(b.copyOfRange(from, to))
                cursor.addAndGet((to - from).toLong())
            }
        } finally { queue.add(Unit) }
    }

    // =================================================================
    //  Pré-download
    // =================================================================

    fun preparedUrl(key: String): String? = prepared[key]

    /** As peças a partir de [posMs] que ainda não estão no aparelho. */
    fun planFor(info: VodInfo, posMs: Long): List<Int> {
        // The window is VOD_AHEAD pieces from posMs, clipped to the file, minus pieces already on
        // disk.
        val first = (info.offsetOf(posMs) / BLOCK).toInt()
        return (first until minOf(info.pieces, first + VOD_AHEAD)).filterNot { VodDisk.has(info.item, it) }
    }

    /** Baixa até [budget] bytes a partir de [posMs] (mais [mode] peças antes dele); devolve o que baixou. */
    fun prepare(ctx: Context, key: String, url: String, posMs: Long, mode: Int, budget: Long, notBefore: Long,
                stop: () -> Boolean): Long {
        VodDisk.init(ctx)
        // The URL is recorded before any waiting, so preparedUrl finds it right away.
        prepared[key] = url
        // Waits until notBefore in 50 ms steps, returning 0 if told to stop.
        while (System.currentTimeMillis() < notBefore) { if (stop()) return 0; Thread.sleep(50) }
        val info = probeCached(url) ?: return 0
        var got = 0L
        // Starts mode pieces before the position, never below piece 0.
        var i = ((info.offsetOf(posMs) / BLOCK).toInt() - mode).coerceAtLeast(0)
        // The budget counts only bytes downloaded; pieces already on disk are skipped for free,
        // and an origin failure stops the loop.
        while (got < budget && i < info.pieces && !stop()) {
            if (!VodDisk.has(info.item, i)) {
                val off = i.toLong() * BLOCK
                val b = getBytes(url, off, off + info.part(i).len - 1) ?: break
                VodDisk.write(info.item, i, b); got += b.size
            }
            i++
        }
        nPrep.addAndGet(got)
        return got
    }

    // =================================================================
    //  Tracker e sala
    // =================================================================

    private fun enterRoom(ctx: Context, r: String, trocou: Boolean) {
        // Meshes are built once: "udp" and "webrtc" each add one kind, and "auto" adds both. A
        // WebRTC setup failure leaves UDP alone.
        if (meshes.isEmpty()) {
            val t = Config.player.transport
            if (t == "udp" || t == "auto") UdpMesh(this).also { udp = it; meshes.add(it) }
            if (t == "webrtc" || t == "auto") try { meshes.add(PeerMesh(ctx, this)) }
                catch (e: Throwable) { Log.w(TAG, "WebRTC indisponível: ${e.message}") }
        }
        room = r
        // The first room opens the tracker. Later, a room change closes every peer link and
        // rejoins on the existing socket.
        if (ws == null) connectTracker() else if (trocou) { meshes.forEach { it.closeAll() }; join() }
    }

    private fun connectTracker() {
        val u = Config.player.trackerUrl
        // A blank tracker URL means no tracker and no peers found through it.
        if (u.isBlank()) return
        ws = http.newWebSocket(Request.Builder().url(u).build(), P2PEngineTrackerListener())
    }

    fun retryTracker(w: WebSocket) {
        // Events from an older socket, or after the room is cleared, are ignored.
        if (w !== ws || room == null) return
        ws = null
        // Reconnects after 2 s, but only if nothing connected meanwhile and a room is still
        // wanted.
        timer.schedule({ if (ws == null && room != null) connectTracker() }, 2, TimeUnit.SECONDS)
    }

    /** Anuncia a sala atual ao tracker, com os endereços UDP. */
    fun join() {
        val r = room ?: return
        // The join carries room, transport and, when known, the cell and the UDP addresses and NAT
        // type.
        val m = JSONObject().put("t", "join").put("room", r).put("transport", Config.player.transport)
        cell?.let { m.put("cell", it) }
        udp?.let { u -> m.put("lan", u.lanAddrs()).put("pub", u.publicAddr).put("pub2", u.publicAddr2).put("nat", u.natType) }
        ws?.send(m.toString())
    }

    fun onCell(m: JSONObject) {
        // An empty cell is stored as null, so join leaves it out.
        cell = m.optString("cell").ifEmpty { null }
        m.optString("nat").takeIf { it.isNotEmpty() }?.let { udp?.adoptNat(it) }
    }

    fun signal(to: String, data: JSONObject) {
        ws?.send(JSONObject().put("t", "signal").put("to", to).put("data", data).toString())
    }

    /**
     * Each mesh gets the id and a "sz" message with the size, which onPeerMsg stores on the
     * receiving side.
     */
    private fun announce(sid: String, size: Int) {
        for (m in meshes) {
            m.announce(sid)
            m.broadcast(JSONObject().put("t", "sz").put("s", sid).put("z", size))
        }
    }

    // =================================================================
    //  Semeadura: o que as meshes consultam
    // =================================================================

    fun inventory(): List<String> {
        // Every cached live segment plus the current title's disk pieces, as sids.
        val l = synchronized(liveCache) { liveCache.keys.toList() }
        val v = vod ?: return l
        return l + VodDisk.keys(v.item).map { v.sid(it) }
    }

    fun cached(sid: String): ByteArray? {
        synchronized(liveCache) { liveCache[sid] }?.let { return it }
        val v = vod ?: return null
        // Only pieces of the current title are served; any other VOD sid returns null.
        if (!sid.startsWith("v${v.item}.")) return null
        return VodDisk.read(v.item, sid.substringAfterLast('.').toIntOrNull() ?: return null)
    }

    fun slice(sid: String, off: Int, len: Int): ByteArray? {
        val b = cached(sid) ?: return null
        // A length of zero or less returns the whole piece.
        if (len <= 0) return b
        // Out-of-range slices return null.
        if (off < 0 || off + len > b.size) return null
        return b.copyOfRange(off, off + len)
    }

    /** Motivo da recusa de um envio de [bytes], ou null se pode enviar. */
    fun uploadBlock(bytes: Int): String? {
        val c = Config.player
        val down = httpBytes + p2pBytes + prepBytes
        // Upload may not exceed maxUploadRatio times the bytes received, with at least four blocks
        // counted as received. At ratio 1.0 and nothing received, four blocks may go out.
        if (upBytes + bytes > c.maxUploadRatio * maxOf(down, 4L * BLOCK)) return "limite de envio (${c.maxUploadRatio}× o recebido)"
        if (bufferAheadMs in 1 until c.bufferFloorSec * 1000L) return "buffer próprio abaixo de ${c.bufferFloorSec} s"
        return null
    }

    fun mayUpload(bytes: Int): Boolean = uploadBlock(bytes) == null
    fun onUploaded(bytes: Int) { nUp.addAndGet(bytes.toLong()) }

    /** Folga para o número de envios: menor com o buffer próprio perto do piso. */
    fun slack(): Double {
        val b = bufferAheadMs
        if (b <= 0) return 1.0
        // With a 5 s floor: 5 s ahead gives 0.5, 10 s gives 1.0, and 20 s gives 2.0, clamped to
        // 1.5; an unknown buffer gives 1.0.
        return (b / (Config.player.bufferFloorSec * 2000.0)).coerceIn(0.5, 1.5)
    }

    fun txDynamic(): Boolean = Config.player.txDynamic
    /**
     * Wakes every waiter in segment, whatever sid they wait for.
     */
    fun onAd(sid: String) { synchronized(adLock) { adLock.notifyAll() } }

    fun onPeerMsg(peerId: String, m: JSONObject) {
        // Stores the announced size and wakes waiters.
        if (m.optString("t") == "sz") { sizes[m.optString("s")] = m.optInt("z"); onAd(m.optString("s")) }
    }

    fun debugOn(): Boolean = Tv.prop("debug.zenit.p2p") == "1"

    // =================================================================
    //  Parada e diagnóstico
    // =================================================================

    /** Fecha tudo; barato e seguro mesmo sem nada ligado. */
    fun stop() {
        liveSrc = null; liveId = null; livePlaylist = null
        vodActive = false; vodItem = null; vod = null
        room = null
        // The tracker is closed and nulled before the meshes shut down; with room null,
        // retryTracker won't reconnect.
        ws?.close(1000, "fim"); ws = null
        meshes.forEach { it.shutdown() }; meshes.clear(); udp = null
        // Closing the socket ends the accept loop; the next start or startVod opens a new server
        // on a new port.
        server?.close(); server = null
    }

    fun vodDiag(): String {
        val v = vod ?: return "vod=-"
        return "vod=${v.item} peça=$readPiece/${v.pieces} disco=${VodDisk.keys(v.item).size} abertura=${vodOpenMs}ms($vodOpenSrc)"
    }

    fun diag(): JSONObject = JSONObject().put("running", isRunning).put("peers", peers)
        .put("httpBytes", httpBytes).put("p2pBytes", p2pBytes).put("upBytes", upBytes).put("prepBytes", prepBytes)
        .put("offload", offload).put("rebuf", rebufCount).put("room", room ?: JSONObject.NULL)
        .put("transport", Config.player.transport).put("nat", udp?.natType ?: "?")

    // =================================================================
    //  HTTP: origem e servidor local
    // =================================================================

    private fun getText(url: String): String = http.newCall(Request.Builder().url(url).build()).execute().use { r ->
        if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}")
        // A non-2xx status throws, and start turns that into a channel error.
        r.body!!.string()
    }

    private fun getBytes(url: String, from: Long = -1, to: Long = -1): ByteArray? = try {
        val b = Request.Builder().url(url)
        // A negative from means no Range header, so the whole resource is fetched.
        if (from >= 0) b.header("Range", "bytes=$from-$to")
        http.newCall(b.build()).execute().use { r ->
            if (!r.isSuccessful) null else r.body!!.bytes().also { nHttp.addAndGet(it.size.toLong()) }
        }
    } catch (e: Exception) { Log.w(TAG, "origem: ${e.message}"); null }

    /**
     * The size comes from the HEAD Content-Length; a failure, an unsuccessful reply or a missing
     * header gives null.
     */
    private fun headSize(url: String): Int? = try {
        http.newCall(Request.Builder().url(url).head().build()).execute().use { r ->
            r.header("Content-Length")?.toIntOrNull()?.takeIf { r.isSuccessful }
        }
    } catch (_: Exception) { null }

    /**
     * The first 8 bytes of SHA-1, as 16 hex characters.
     */
    private fun hash(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    private fun ensureServer() {
        if (server != null) return
        // Port 0 picks a free port, bound to loopback only, with a backlog of 50.
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        Thread({
            while (!s.isClosed) {
                // accept throws once the socket is closed, which ends the loop.
                val c = try { s.accept() } catch (_: Exception) { break }
                // Each connection is handled on the pool and closed afterwards; errors are
                // dropped.
                pool.execute { try { c.use { handle(it) } } catch (_: Exception) {} }
            }
        }, "bp-proxy").apply { isDaemon = true; start() }
    }

    private fun handle(c: Socket) {
        val rd = BufferedReader(InputStreamReader(c.getInputStream()))
        // From "GET /vod/x HTTP/1.1", the second token /vod/x is the path.
        val path = (rd.readLine() ?: return).split(' ').getOrNull(1) ?: return
        var range: String? = null
        while (true) {
            val h = rd.readLine() ?: break
            if (h.isEmpty()) break
            // Header names are matched case-insensitively; only the last Range header is kept.
            if (h.startsWith("Range:", true)) range = h.substringAfter(':').trim()
        }
        val out = c.getOutputStream()
        when {
            path.startsWith("/live/") -> {
                val pl = livePlaylist ?: return reply(out, 404, "text/plain", ByteArray(0))
                reply(out, 200, "application/vnd.apple.mpegurl", pl.toByteArray())
            }
            path.startsWith("/seg/") -> {
                val b = segment(path.removePrefix("/seg/")) ?: return reply(out, 404, "text/plain", ByteArray(0))
                reply(out, 200, "video/mp2t", b)
            }
            path.startsWith("/vod/") -> serveVod(out, path.removePrefix("/vod/"), range)
            else -> reply(out, 404, "text/plain", ByteArray(0))
        }
    }

    private fun serveVod(out: OutputStream, item: String, range: String?) {
        val v = vod?.takeIf { it.item == item } ?: return reply(out, 404, "text/plain", ByteArray(0))
        val r = range?.removePrefix("bytes=")?.split('-')
        val from = r?.getOrNull(0)?.toLongOrNull() ?: 0L
        // "bytes=100-" gives from 100 to the last byte; an end past the file is clamped to size -
        // 1.
        val to = r?.getOrNull(1)?.toLongOrNull()?.coerceAtMost(v.size - 1) ?: (v.size - 1)
        // A start past the end is answered with 416 and no body.
        if (from > to) return reply(out, 416, "text/plain", ByteArray(0))
        val head = StringBuilder(if (range != null) "HTTP/1.1 206 Partial Content\r\n" else "HTTP/1.1 200 OK\r\n")
            .append("Content-Type: application/octet-stream\r\n")
            .append("Accept-Ranges: bytes\r\nContent-Length: ${to - from + 1}\r\nConnection: close\r\n")
        if (range != null) head.append("Content-Range: bytes $from-$to/${v.size}\r\n")
        out.write(head.append("\r\n").toString().toByteArray())
        val queue = ConcurrentLinkedQueue<Any?>()
        val open = java.util.concurrent.atomic.AtomicBoolean(true)
        // The feeder fills the queue on the pool while this thread writes to the socket.
        pool.execute(P2PEngineVodFeeder({ open.get() && vodActive }, AtomicLong(from), to + 1, queue, v))
        // The finally block clears open, so the feeder stops when the client disconnects and a
        // write throws.
        try {
            while (true) {
                // An empty queue means a 2 ms sleep before polling again.
                val x = queue.poll() ?: run { Thread.sleep(2); null } ?: continue
                // The Unit marker, or any other non-array value, ends the response.
                if (x !is ByteArray) break
                out.write(x)
            }
            out.flush()
        } finally { open.set(false) }
    }

    private fun reply(out: OutputStream, code: Int, type: String, body: ByteArray) {
        // Every code other than 200 gets the reason phrase "Erro".
        out.write(("HTTP/1.1 $code ${if (code == 200) "OK" else "Erro"}\r\nContent-Type: $type\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body); out.flush()
    }
}
