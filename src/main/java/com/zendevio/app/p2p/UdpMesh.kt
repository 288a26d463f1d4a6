package com.zendevio.app.p2p

import android.util.Log
import com.zendevio.app.Config
import org.json.JSONArray
import org.json.JSONObject
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.ByteBuffer
import java.nio.channels.DatagramChannel
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Malha P2P sobre UDP: registro no tracker, furo de NAT entre pares e
 * transferência de blocos orientada a NACK (o receptor informa os buracos,
 * o emissor retransmite e ajusta o ritmo pela perda).
 */
class UdpMesh(
    private val engine: P2PEngine,
) : Mesh {
    companion object {
        // Tipos de pacote (3º byte, depois de "BP").
        const val PUNCH = 1
        const val PUNCH_ACK = 2
        const val MSG = 3
        const val DATA = 4
        const val STATE = 5
        const val DONE = 6
        const val PING = 7
        const val REG = 8
        const val REG_ACK = 9
        /**
         * With the 23-byte DATA header (11 header + x, size, seq) a datagram is 1223 bytes, within
         * the 1300-byte send buffer.
         */
        const val PAY = 1200          // bytes de dados por pacote DATA
        const val VER = 2
        const val MAX_MISS = 200
        const val TX_FIXED = 3
        const val TX_MAX = 8
        /**
         * Also divides bits/s into the Mbps figures in the logs, so changing it changes those
         * units.
         */
        const val PER_TX = 1e6        // bytes/s por envio simultâneo na conta do limite
    }

    private val tag = "binP2P"
    private val sock = DatagramSocket(0).apply {
        // Buffers ampliados para rajadas de dados.
        try { receiveBufferSize = 4 * 1024 * 1024; sendBufferSize = 2 * 1024 * 1024 } catch (_: Exception) {}
    }
    private val io = Executors.newCachedThreadPool()
    @Volatile private var running = true
    @Volatile private var server: InetSocketAddress? = null
    @Volatile private var server2: InetSocketAddress? = null   // 2ª porta do tracker, para classificar o NAT
    // Público como visto pela 2ª porta do tracker: se difere do visto pela
    // 1ª, o NAT é simétrico.
    @Volatile var publicAddr2: String? = null; private set
    @Volatile private var regLatch: java.util.concurrent.CountDownLatch? = null
    @Volatile private var myId = ""
    @Volatile private var ukey = ""
    @Volatile var publicAddr: String? = null; private set   // como a 1ª porta do tracker vê
    // Classificação do NAT nesta ponta: "open" (o público é o IP da própria
    // interface), "cone" (mesmo público nas duas portas do tracker) ou "sym"
    // (públicos diferentes); "?" quando não deu para medir.
    @Volatile var natType = "?"; private set
    // Contagem por combinação "meu-lado-parceiro": [conectou, não conectou].
    private val punchByType = java.util.concurrent.ConcurrentHashMap<String, IntArray>()

    inner class Peer(val id: String, val tok: ByteArray, val cands: List<InetSocketAddress>) {
        @Volatile var addr: InetSocketAddress? = null   // endereço de resposta
        @Volatile var chan: DatagramChannel? = null     // canal do spray pelo qual o par respondeu; null = socket principal
        @Volatile var greeted = false
        @Volatile var lastRx = 0L
        val have: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        @Volatile var rate = 3_000_000.0     // bytes/s de envio a este par
        @Volatile var rx: Rx? = null         // um receptor por par de cada vez
        val txs = ConcurrentHashMap<Int, Tx>()
        @Volatile var ver = 1                // versão do protocolo falada pelo outro
        @Volatile var nat = "?"              // natType do par, informado pelo tracker
        // sid → bitset das partes que o parceiro tem (anúncio v2 `pt`, parte = 256 KiB).
        val parts: LinkedHashMap<String, java.util.BitSet> = PartsMap()
        // A peer stays open for 30 s after its last packet. keepLoop's 10 s PINGs keep it open
        // while the other side answers.
        val open get() = addr != null && System.currentTimeMillis() - lastRx < 30_000
    }

    /** Mapa de partes com número limitado de entradas (descarta as mais antigas). */
    private class PartsMap : LinkedHashMap<String, java.util.BitSet>() {
        /**
         * Insertion order: replacing an existing sid keeps its old position, so the evicted entry
         * is the least recently added, not the least recently updated.
         */
        override fun removeEldestEntry(
            eldest: MutableMap.MutableEntry<String, java.util.BitSet>,
        ) = size > 40_000
    }

    inner class Rx(val x: Int, val sid: String, val off: Int, val len: Int) {
        val latch = java.util.concurrent.CountDownLatch(1)
        @Volatile var ok = false
        @Volatile var refused = false
        @Volatile var busy = false           // recusa temporária (ocupado)
        @Volatile var cancelled = false
        @Volatile var alt: List<String> = emptyList()   // pares v2 que o recusador diz possuir o sid
        @Volatile var reqAt = 0L
        var reqTries = 0
        @Volatile var buf: ByteArray? = null
        var total = 0
        var count = 0
        var hi = -1                          // maior bloco visto
        var got = BooleanArray(0)
        @Volatile var lastPkt = 0L

        fun req(): JSONObject =
            JSONObject().put("t", "req").put("s", sid).put("x", x).put("o", off).put("l", len)
    }

    inner class Tx(val p: Peer, val x: Int, val data: ByteArray) {
        /**
         * Example: 262144 bytes gives 219 blocks, the last one 544 bytes.
         */
        val total = (data.size + PAY - 1) / PAY
        private val last = LongArray(total)
        private val reported = BooleanArray(total)   // bloco já contado como perdido
        private val retx = java.util.concurrent.ConcurrentLinkedQueue<Int>()
        @Volatile var done = false
        @Volatile var abort = false
        @Volatile private var lastState = System.currentTimeMillis()
        @Volatile private var sentSince = 0

        fun onState(miss: IntArray) {
            lastState = System.currentTimeMillis()
            var fresh = 0
            for (s in miss) if (s in 0 until total) {
                if (!reported[s]) { reported[s] = true; fresh++ }
                retx.add(s)
            }
            // Only first-time reports count as loss; repeated reports of the same block only
            // requeue it. Example: 100 sent and 20 fresh gives 0.20, so the rate drops 15%. 100
            // sent and 5 fresh gives 0.05, so the rate rises 12%, up to upCap().
            val loss = fresh.toDouble() / maxOf(sentSince, 1)
            sentSince = 0
            val cap = upCap()
            p.rate = when {
                loss > 0.15 -> maxOf(64_000.0, p.rate * 0.85)
                loss < 0.08 -> minOf(cap, p.rate * 1.12)
                else -> minOf(cap, p.rate)
            }
        }

        /** Envia os blocos no ritmo `p.rate`, retransmitindo os que faltam; true se o receptor confirmou. */
        fun run(): Boolean {
            val t0 = System.currentTimeMillis()
            var next = 0
            var due = System.nanoTime()
            while (running && !done && !abort) {
                val now = System.currentTimeMillis()
                if (now - t0 > 40_000) return false
                // Stop once STATE has been silent for 2.5 s, but only after the first pass over
                // every block has gone out or 2.5 s have passed since the start. The 40 s cap
                // above applies regardless.
                if (now - lastState > 2_500 && (next >= total || now - t0 > 2_500)) return false
                var seq = -1
                while (true) {
                    val c = retx.poll() ?: break
                    // A block sent less than 120 ms ago is taken off the queue and not put back.
                    // If it is still missing, the receiver's next STATE reports it again.
                    if (now - last[c] > 120) { seq = c; break }   // evita reenviar o que ainda está no ar
                }
                if (seq < 0 && next < total) seq = next++
                if (seq < 0) { Thread.sleep(3); continue }
                val off = seq * PAY
                val n = minOf(PAY, data.size - off)
                pkt(p, DATA) { it.putInt(x).putInt(data.size).putInt(seq).put(data, off, n) }
                last[seq] = now
                sentSince++
                sentBytes.addAndGet(n.toLong())
                // Each packet is charged n + 51 bytes against `p.rate`. At 3,000,000 B/s a
                // 1200-byte block moves `due` ahead by 1251 / 3e6 s ≈ 417 µs, so about five blocks
                // go out between 2 ms sleeps.
                due += ((n + 51) / p.rate * 1e9).toLong()
                val ahead = due - System.nanoTime()
                if (ahead > 2_000_000) Thread.sleep(ahead / 1_000_000)
                else if (ahead < -50_000_000) due = System.nanoTime()   // ficou pra trás: não rajar o atraso
            }
            return done
        }
    }

    fun register(hello: JSONObject, apiHost: String) {
        myId = hello.optString("id")
        ukey = hello.optString("ukey")
        val u = hello.optJSONObject("udp") ?: return
        // Sem host no `udp`, usa o host da API.
        val host = u.optString("host").ifBlank { apiHost }
        server = try { InetSocketAddress(host, u.optInt("port", 3479)) } catch (_: Exception) { return }
        server2 = u.optInt("port2", 0).takeIf { it > 0 }
            ?.let { try { InetSocketAddress(host, it) } catch (_: Exception) { null } }
        publicAddr2 = null
        val latch = java.util.concurrent.CountDownLatch(if (server2 != null) 2 else 1)
        regLatch = latch
        sendReg()
        // Waits at most 1.5 s for one REG_ACK per tracker port. Missing answers leave natType "?".
        latch.await(1500, java.util.concurrent.TimeUnit.MILLISECONDS)
        natType = classify()
        Log.i(tag, "udp: porta local ${sock.localPort}, pública ${publicAddr ?: "?"} / " +
              "${publicAddr2 ?: "-"} (NAT $natType)")
    }

    private fun sendReg() {
        val s = server ?: return
        // Both strings must be 16 characters, giving 2 + 1 + 16 + 16 = 35 bytes. Otherwise nothing
        // is sent.
        if (myId.length != 16 || ukey.length != 16) return
        val b = java.nio.ByteBuffer.allocate(35).put('B'.code.toByte()).put('P'.code.toByte())
            .put(REG.toByte()).put(myId.toByteArray()).put(ukey.toByteArray()).array()
        raw(b, b.size, s)
        server2?.let { raw(b, b.size, it) }
    }

    /**
     * Classifica o NAT comparando os públicos vistos pelas duas portas do tracker:
     *  - `open`: o IP público é o de uma das interfaces do aparelho;
     *  - `cone`: mesmo endereço e porta nas duas portas do tracker;
     *  - `sym` : endereços diferentes.
     * "?" quando falta alguma das respostas.
     */
    private fun classify(): String {
        val a = publicAddr ?: return "?"
        val ip = a.substringBeforeLast(':')
        val lan = lanAddrs()
        // Addresses are IPv4 "ip:port", so the IP is everything before the last colon.
        if ((0 until lan.length()).any { lan.getString(it).substringBeforeLast(':') == ip }) return "open"
        val b = publicAddr2 ?: return "?"
        return if (a == b) "cone" else "sym"
    }

    fun lanAddrs(): JSONArray {
        val a = JSONArray()
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                if (!ni.isUp || ni.isLoopback) continue
                for (ad in ni.inetAddresses) {
                    if (ad is Inet4Address && !ad.isLoopbackAddress && !ad.isLinkLocalAddress)
                        a.put("${ad.hostAddress}:${sock.localPort}")
                }
            }
        } catch (_: Exception) {}
        return a
    }

    // ── Sinalização vinda do tracker ─────────────────────────────────

    override fun onTracker(m: JSONObject) {
        when (m.optString("t")) {
            "punch" -> punch(m)
            "gone" -> drop(m.optString("id"))
        }
    }

    private fun punch(m: JSONObject) {
        val id = m.optString("id")
        val tokHex = m.optString("tok")
        // A punch for a peer already in `peers` is ignored, even if it is still punching. The 16
        // hex characters become the 8-byte token.
        if (id.isBlank() || tokHex.length != 16 || peers.containsKey(id)) return
        val a = m.optJSONArray("addrs") ?: return
        val cands = ArrayList<InetSocketAddress>()
        for (i in 0 until a.length()) {
            val s = a.getString(i); val c = s.lastIndexOf(':')
            // Entries without a colon or with a bad port throw and are skipped.
            runCatching { InetSocketAddress(s.substring(0, c), s.substring(c + 1).toInt()) }
                .getOrNull()?.let { cands.add(it) }
        }
        // Descarta os endereços do próprio aparelho.
        val l = lanAddrs()
        val mine = (0 until l.length()).map { l.getString(it) }.toSet()
        cands.removeAll { it.address.hostAddress + ":" + it.port in mine }
        // Portas previstas pelo tracker: base + k·step, até 32.
        m.optJSONObject("pred")?.let { pr ->
            val ip = pr.optString("ip"); val base = pr.optInt("base")
            val step = pr.optInt("step"); val n = pr.optInt("n").coerceIn(0, 32)
            // Example: base 40000, step 2, n 4 gives ports 40000, 40002, 40004, 40006. Ports
            // outside 1..65535 are skipped, and step 0 adds none.
            if (ip.isNotBlank() && step != 0) for (k in 0 until n) {
                val port = base + k * step
                if (port in 1..65535) runCatching { cands.add(InetSocketAddress(ip, port)) }
            }
        }
        val p = Peer(id, hex(tokHex), cands)
        p.nat = m.optString("nat", "?")
        peers[id] = p; byTok[tokHex] = p
        val wait = m.optLong("wait", 0).coerceIn(0, 2000)
        val spray = m.optJSONObject("spray")     // (n, ms)
        val rand = m.optJSONObject("rand")       // (ip, n, ms)
        io.execute { punchLoop(p, wait, spray, rand) }
    }

    private fun punchLoop(
        p: Peer, wait: Long, spray: JSONObject?, rand: JSONObject?,
    ) {
        val id = p.id
        val chans = ArrayList<DatagramChannel>()
        var sel: java.nio.channels.Selector? = null
        try {
        if (wait > 0) Thread.sleep(wait)
        // Spray: canais extras com portas de origem efêmeras, lidos pelo seletor.
        val sprayN = spray?.optInt("n", 0)?.coerceIn(0, 128) ?: 0
        if (sprayN > 0) {
            sel = java.nio.channels.Selector.open()
            for (i in 0 until sprayN) { try {
                val ch = DatagramChannel.open()
                ch.configureBlocking(false)
                ch.bind(InetSocketAddress(0))
                ch.register(sel, java.nio.channels.SelectionKey.OP_READ)
                chans.add(ch)
            } catch (_: Exception) {} }
        }
        // Portas aleatórias no IP indicado, pelo socket principal, enquanto
        // durar o prazo `ms`.
        var randIp: String? = rand?.optString("ip")?.takeIf { it.isNotBlank() }
        val randN = rand?.optInt("n", 0)?.coerceIn(0, 128) ?: 0
        // When `spray` is present its `ms` is used even if absent (optLong gives 0). The `ms` from
        // `rand` only counts without `spray`.
        val randMs = (spray?.optLong("ms") ?: rand?.optLong("ms") ?: 0L)
            .coerceIn(0, 5000)
        val randEnd = System.currentTimeMillis() + randMs
        val rb = ByteBuffer.allocate(2048)
        for (i in 0 until 30) {
            // Stops as soon as the peer answers, is dropped, or is replaced by a newer punch for
            // the same id.
            if (!running || peers[id] !== p || p.greeted) break
            for (c in p.cands)
                pkt(p, PUNCH, c) { it.put(myId.toByteArray()) }
            if (System.currentTimeMillis() < randEnd) {
                for (ch in chans) for (c in p.cands)
                    chanPkt(ch, p, PUNCH, c) { it.put(myId.toByteArray()) }
                randIp?.let { ip -> repeat(randN) {
                    // nextInt(64512) + 1024 covers ports 1024..65535.
                    runCatching { pkt(p, PUNCH, InetSocketAddress(ip,
                        Random.nextInt(64512) + 1024)) { b2 -> b2.put(myId.toByteArray()) } }
                } }
            }
            // 10 × 100 ms, depois 20 × 300 ms: janela de ~7 s.
            val w = if (i < 10) 100L else 300L
            // With a selector, select() can return early, so rounds may be shorter than `w`. The
            // full ~7 s is an upper bound plus `wait`.
            val s = sel
            if (s == null) Thread.sleep(w)
            else if (s.select(w) > 0) {
                val it = s.selectedKeys().iterator()
                while (it.hasNext()) {
                    val k = it.next(); it.remove()
                    val ch = k.channel() as DatagramChannel
                    rb.clear()
                    val from = runCatching { ch.receive(rb) as? InetSocketAddress }.getOrNull()
                            ?: continue
                    onPacket(rb.array(), rb.position(), from, ch)
                }
            }
        }
        val ok = p.greeted
        // Resultado da rodada na combinação "meu-par" (ex. "sym-cone").
        val key = "$natType-${p.nat}"
        val tally = punchByType.getOrPut(key) { IntArray(2) }
        // The tally is kept even when this Peer was replaced or dropped meanwhile.
        tally[if (ok) 0 else 1]++
        if (peers[id] === p && !ok) {
            // Counted and dropped only if this loop's Peer is still the registered one.
            punchFail++
            Log.i(tag, "udp: sem caminho direto até $id (NAT $natType × ${p.nat})")
            drop(id)
        }
        } catch (_: Exception) {
        } finally {
            // The selector must close before startChanRx runs below. Closing it deregisters the
            // channels, and configureBlocking(true) throws on a channel that is still registered.
            sel?.let { runCatching { it.close() } }
            // Fecha os canais do spray, menos o que achou o par: esse passa a
            // ser lido por startChanRx.
            for (ch in chans) if (ch !== p.chan) runCatching { ch.close() }
            // Keeps the channel only if it belongs to this loop's spray set.
            p.chan?.let { if (it in chans) startChanRx(p, it) }
        }
    }

    /** Lê o canal do spray (bloqueante) e entrega ao mesmo onPacket do socket
     *  principal; termina quando o par cai (drop fecha o canal → o receive lança). */
    private fun startChanRx(p: Peer, ch: DatagramChannel) {
        // On failure the channel stays open but unread, and it is still used for sends by pkt.
        try { ch.configureBlocking(true) } catch (_: Exception) { return }
        Log.i(tag, "udp: par ${p.id} pelo socket ${ch.socket().localPort} (spray)")
        Thread({
            val bb = ByteBuffer.allocate(2048)
            while (running && peers[p.id] === p && ch.isOpen) {
                try {
                    bb.clear()
                    val from = ch.receive(bb) as? InetSocketAddress ?: continue
                    onPacket(bb.array(), bb.position(), from, ch)
                } catch (_: Exception) { break }
            }
            runCatching { ch.close() }
        }, "bp-udp-par").apply { isDaemon = true }.start()
    }

    /** Adota um tipo de NAT conhecido ("sym", "cone", "open"); outros valores são ignorados. */
    fun adoptNat(n: String) {
        when (n) { "sym", "cone", "open" -> natType = n
                   else -> return }
    }

    /** Estatística de punch por combinação "meu-par": [conectou, não conectou]. */
    fun punchStats(): JSONObject = JSONObject().apply {
        for ((k, v) in punchByType) put(k, JSONArray().put(v[0]).put(v[1]))
    }

    // ── Recepção ─────────────────────────────────────────────────────
    val peers = ConcurrentHashMap<String, Peer>()
    private val byTok = ConcurrentHashMap<String, Peer>()

    // Bytes enviados desde a última medição de measureUp.
    private val sentBytes = java.util.concurrent.atomic.AtomicLong()

    private fun recvLoop() {
        val b = ByteArray(2048)
        val dp = DatagramPacket(b, b.size)
        while (running) {
            try {
                // receive() shrinks the packet length to the datagram size, and setData restores
                // the full 2048.
                dp.setData(b)
                sock.receive(dp)
                // `b` is overwritten by the next receive, so onPacket must copy anything it keeps.
                onPacket(b, dp.length, dp.socketAddress as InetSocketAddress, null)
            } catch (_: Exception) {}
        }
    }

    private fun onPacket(b: ByteArray, len: Int, from: InetSocketAddress, via: DatagramChannel?) {
        if (len < 3 || b[0] != 'B'.code.toByte() || b[1] != 'P'.code.toByte()) return
        val type = b[2].toInt()
        if (type == REG_ACK) {
            // Resposta da 2ª porta → publicAddr2; das demais → publicAddr.
            val s2 = server2
            if (s2 != null && from.port == s2.port && from.address == s2.address)
                publicAddr2 = String(b, 3, len - 3)
            else publicAddr = String(b, 3, len - 3)
            if (P2PEngine.debugOn()) Log.d(tag, "REG_ACK de $from (2ª porta: ${s2?.port})")
            regLatch?.countDown()
            return
        }
        if (len < 11) return
        // Bytes 3..10 are the 8-byte token from `hex(tokHex)`. hexOf yields lowercase, so only a
        // tracker token sent in lowercase can match its byTok key.
        val p = byTok[hexOf(b, 3, 8)] ?: return
        // Any packet carrying a known token refreshes `lastRx`, before its type or body is
        // checked.
        p.lastRx = System.currentTimeMillis()
        val bb = ByteBuffer.wrap(b, 11, len - 11)
        when (type) {
            PUNCH, PUNCH_ACK -> {
                // The body must carry the peer's 16-character id. The first source address that
                // passes becomes `addr`, and later ones never replace it.
                if (len >= 11 + 16 && String(b, 11, 16) == p.id) {
                    // Responde pelo mesmo socket pelo qual o pacote chegou.
                    if (p.addr == null) { p.addr = from; if (via != null) p.chan = via }
                    // Only PUNCH is answered, so an ACK never triggers another ACK.
                    if (type == PUNCH) {
                        if (via != null) chanPkt(via, p, PUNCH_ACK, from) {
                            it.put(myId.toByteArray()) }
                        else pkt(p, PUNCH_ACK, from) { it.put(myId.toByteArray()) }
                    }
                    if (!p.greeted) {
                        p.greeted = true
                        punchOk++
                        Log.i(tag, "udp: conectado a ${p.id} via $from")
                        sendMsg(p, hi())
                        sendHave(p)
                    }
                }
            }
            MSG -> {
                val m = try { JSONObject(String(b, 11, len - 11)) } catch (_: Exception) { return }
                when (m.optString("t")) {
                    "req" -> {
                        val sid = m.optString("s"); val x = m.optInt("x")
                        // Skips a duplicate request for a transfer already running, such as a
                        // tickLoop resend.
                        if (!p.txs.containsKey(x))
                            io.execute { serve(p, sid, x, m.optInt("o"), m.optInt("l")) }
                    }
                    "miss" -> p.rx?.let { rx ->
                        if (rx.x != m.optInt("x")) return@let
                        // A `miss` without `w` is treated as busy.
                        val why = m.optString("w", "busy")
                        rx.refused = true; rx.busy = why == "busy"
                        // "a": sugestão do recusador, pares que têm o sid.
                        m.optJSONArray("a")?.let { a ->
                            rx.alt = (0 until a.length()).map { a.optString(it) }
                                .filter { it != p.id && peers[it]?.let { q -> q.greeted && q.open } == true }
                        }
                        rx.latch.countDown()
                    }
                    "have" -> {
                        val a = m.optJSONArray("s") ?: return
                        for (i in 0 until a.length()) {
                            val s = a.getString(i); p.have.add(s)
                            // A whole file supersedes any partial bitset.
                            synchronized(p.parts) { p.parts.remove(s) }   // tem o arquivo inteiro
                            engine.onAd(s)
                        }
                    }
                    "pt" -> onParts(p, m)
                    "cx" -> p.txs[m.optInt("x")]?.let { it.abort = true }      // cancelaram do outro lado
                    "hi" -> {                                                   // negociação de versão
                        val v = m.optInt("v", 1)
                        // A reply goes out only while upgrading from v1, so each side answers at
                        // most once.
                        if (v >= 2 && p.ver < 2) {
                            p.ver = v
                            sendMsg(p, hi())   // resposta desta ponta, uma vez
                        }
                    }
                    else -> engine.onPeerMsg(p.id, m)
                }
            }
            DATA -> onData(p, bb.int, bb.int, bb.int, b, 23, len - 23)
            STATE -> {
                val x = bb.int; bb.int; bb.int
                // The count is limited to 200 and to the ints actually present. hi and count are
                // read past and not used.
                val n = bb.short.toInt().coerceIn(0, 200); val miss = IntArray(minOf(n, bb.remaining() / 4))
                for (i in miss.indices) miss[i] = bb.int
                p.txs[x]?.onState(miss)
            }
            DONE -> p.txs[bb.int]?.done = true
        }
    }

    private fun onData(p: Peer, x: Int, n: Int, seq: Int, b: ByteArray, off: Int, len: Int) {
        val r = p.rx ?: return
        if (r.x != x) return
        synchronized(r) {
            if (r.buf == null) {
                // The first DATA fixes the size. If it differs from the requested `len`, the latch
                // is released with `ok` false and fetchEx fails.
                if (n != r.len) { r.latch.countDown(); return }   // tamanho não confere: desiste
                r.buf = ByteArray(n)
                r.total = (n + PAY - 1) / PAY
                r.got = BooleanArray(r.total)
            }
            // Out-of-range and duplicate blocks are ignored.
            if (seq !in 0 until r.total || r.got[seq]) return
            val dst = seq * PAY
            // Clamps the last block to the end of the buffer.
            val take = minOf(len, r.buf!!.size - dst)
            System.arraycopy(b, off, r.buf!!, dst, take)
            r.got[seq] = true; r.count++
            if (seq > r.hi) r.hi = seq
            r.lastPkt = System.currentTimeMillis()
            if (r.count == r.total && !r.ok) {
                r.ok = true
                // DONE is sent twice and never acknowledged. If both are lost, the sender's Tx
                // ends by STATE silence or the 40 s cap.
                repeat(2) { pkt(p, DONE) { it.putInt(x) } }
                r.latch.countDown()
            }
        }
    }

    /** A cada 30 ms manda ao emissor o estado (buracos) de cada recepção em
     *  curso; a cada segundo mede o upload. */
    private fun tickLoop() {
        var lastSec = System.currentTimeMillis()
        while (running) {
            try {
                Thread.sleep(30)
                val now = System.currentTimeMillis()
                if (now - lastSec >= 1000) { measureUp(now - lastSec); lastSec = now }
                for (p in peers.values) {
                    val r = p.rx ?: continue
                    if (r.ok) continue
                    if (r.buf == null) {   // nenhum dado ainda: repete o pedido, até 3 vezes
                        // Until the first block arrives, the request is resent at most 3 times,
                        // 400 ms apart, on top of the first send in fetchEx.
                        if (now - r.reqAt > 400 && r.reqTries < 3) {
                            r.reqTries++; r.reqAt = now; sendMsg(p, r.req())
                        }
                        continue
                    }
                    // Buracos até o maior bloco visto, ou até o fim se não
                    // chega dado há mais de 120 ms.
                    val miss = IntArray(200); var k = 0
                    synchronized(r) {
                        // While data is arriving, blocks above `hi` may still be in flight, so
                        // only holes below it are reported. After 120 ms of silence the tail up to
                        // `total` is reported too.
                        val lim = if (now - r.lastPkt > 120) r.total else r.hi
                        var i = 0
                        while (i < lim && k < 200) { if (!r.got[i]) miss[k++] = i; i++ }
                    }
                    pkt(p, STATE) {
                        it.putInt(r.x).putInt(r.hi).putInt(r.count).putShort(k.toShort())
                        for (i in 0 until k) it.putInt(miss[i])
                    }
                }
            } catch (_: Exception) {}
        }
    }

    /** A cada 10 s: renova o registro no tracker, derruba pares mudos há 30 s
     *  e manda PING aos demais. */
    private fun keepLoop() {
        while (running) {
            try {
                Thread.sleep(10_000)
                sendReg()
                val now = System.currentTimeMillis()
                for (p in peers.values) {
                    // Only greeted peers are dropped here. Ungreeted ones are dropped by
                    // punchLoop.
                    if (p.greeted && now - p.lastRx > 30_000) { drop(p.id); continue }
                    val a = p.addr
                    if (a != null) pkt(p, PING, a) {}
                }
            } catch (_: Exception) {}
        }
    }

    /** Teto de envio em bytes/s: o configurado pelo usuário ou, sem
     *  configuração (0), 200 Mbps. */
    private fun upCap(): Double {
        val k = Config.player.uploadCapKbps
        // kbps × 125 = bytes/s. Example: 8000 kbps gives 1,000,000 B/s.
        return if (k > 0) k * 125.0 else 25_000_000.0    // 200 Mbps
    }

    /** Atende um pedido de `sid[off..off+len]`, ou recusa com "miss". */
    internal fun serve(p: Peer, sid: String, x: Int, off: Int, len: Int) {
        val b = engine.slice(sid, off, len)
        val busy = peers.values.sumOf { it.txs.size }
        // `why` is null only when the slice exists, the global count of sends is under `txLimit`,
        // and the engine's uploadBlock returns null.
        val why = if (b == null) "não tenho"
            else if (busy >= txLimit) "ocupado ($busy envios, limite $txLimit)"
            else engine.uploadBlock(b.size)
        if (b != null && why == null) {
            val t = Tx(p, x, b)
            // Registered before run() so that STATE, DONE and cx for `x` can reach it. It is
            // always removed in the finally block.
            p.txs[x] = t
            val t0 = System.currentTimeMillis()
            try {
                val ok = t.run()
                if (ok) {
                    engine.onUploaded(b.size)
                    val dt = maxOf(1L, System.currentTimeMillis() - t0)
                    // Moving average with weight 0.2 on the new send. Example: average 1,000,000
                    // and a send at 2,000,000 gives 1,200,000.
                    upRateAvg = if (upRateAvg == 0.0) b.size * 1000.0 / dt
                        else upRateAvg * 0.8 + b.size * 1000.0 / dt * 0.2
                }
                if (!ok || b.size > BLOCK) {
                    val what = if (ok) "enviei" else if (t.abort) "cancelado" else "abortei"
                    Log.i(tag, "→ $what $sid para ${p.id}: ${b.size / 1024} KB em " +
                          "${System.currentTimeMillis() - t0} ms, ${(p.rate * 8 / PER_TX).toInt()} Mbps")
                }
            } finally {
                p.txs.remove(x)
            }
            return
        }
        busyTx += if (b != null) 1 else 0
        if (b != null || p.ver < 2) Log.i(tag, "→ recusei $sid para ${p.id}: $why")
        val m = JSONObject().put("t", "miss").put("s", sid).put("x", x)
        // v1 peers get no `w`, and the receiver here reads a missing `w` as busy. Suggestions are
        // sent only when refusing for load.
        if (p.ver >= 2) {
            m.put("w", if (b == null) "no" else "busy")
            if (b != null) {
                val a = JSONArray()
                for (id in suggest(sid, off, len, p.id)) a.put(id)
                if (a.length() > 0) m.put("a", a)
            }
        }
        sendMsg(p, m)
    }

    /** Até 4 pares abertos (fora quem pediu) que têm `sid` inteiro ou a parte
     *  de `off`; os de arquivo inteiro primeiro. */
    private fun suggest(sid: String, off: Int, len: Int, asker: String): List<String> {
        // Parts are 256 KiB: offset 600000 falls in part 2. A part holder counts only when `len` >
        // 0.
        val part = if (off >= 0) off / BLOCK else 0
        return peers.values.filter { q ->
            q.id != asker && q.greeted && q.open &&
                (sid in q.have || (len > 0 && synchronized(q.parts) { q.parts[sid]?.get(part) } == true))
        }.sortedByDescending { sid in it.have }.take(4).map { it.id }
    }

    @Volatile var txLimit = 3; private set
    @Volatile var upRateAvg = 0.0   // média móvel do upload por envio, em bytes/s
    @Volatile var upPeak = 0.0; private set
    @Volatile var busyRx = 0; @Volatile var busyTx = 0; @Volatile var punchOk = 0; @Volatile var punchFail = 0

    /**
     * A cada segundo: mede o upload real (pico com decaimento lento) e ajusta
     * o número de envios simultâneos, entre 3 e 8, pela banda estimada e pela
     * folga informada pelo motor.
     */
    private fun measureUp(dtMs: Long) {
        val active = peers.values.sumOf { it.txs.size }
        val sample = sentBytes.getAndSet(0) * 1000.0 / maxOf(1, dtMs)
        // The peak decays 3% per second, so after a burst it takes about 23 s to halve.
        upPeak = maxOf(sample, upPeak * 0.97)
        val cap = upCap()
        // Never below 2 MB/s, so an idle upload doesn't drive the target to the floor.
        val ref = minOf(cap, maxOf(upPeak * 1.3, 2_000_000.0))
        val slack = engine.slack()
        // Example: peak 4,000,000 B/s gives ref 5,200,000; with slack 1.0 the target is 5. The
        // result is always clamped to 3..8, and is fixed at 3 when the engine turns dynamic mode
        // off.
        val target = if (engine.txDynamic()) (ref / PER_TX * slack).toInt().coerceIn(3, 8) else 3
        if (target != txLimit)
            Log.i(tag, "envios simultâneos: $txLimit -> $target (upload pico ${(upPeak*8/PER_TX).toInt()} Mbps, teto ${(8*cap/PER_TX).toInt()} Mbps, folga ${"%.2f".format(slack)}, ativos $active)")
        txLimit = target
    }

    // ── API para o P2PEngine ─────────────────────────────────────────
    override fun holders(sid: String): List<String> =
        peers.values.filter { it.greeted && it.open && it.rx == null && sid in it.have }.map { it.id }

    /** Se algum par aberto tem `sid` inteiro. */
    override fun knows(sid: String): Boolean =
        peers.values.any { it.greeted && it.open && sid in it.have }

    /** Pares abertos que falam o protocolo v2. */
    fun v2Count(): Int = peers.values.count { it.greeted && it.open && it.ver >= 2 }

    private fun sendHave(p: Peer) {
        // Manda o inventário em lotes de 40 sids.
        val inv = engine.inventory()
        for (c in inv.chunked(40))
            sendMsg(p, JSONObject().put("t", "have").put("s", JSONArray(c)))
    }

    /**
     * Baixa sid[off..off+len] do peer via UDP. Bloqueia; null = falhou/recusou.
     *
     * Se o tempo esgota com mais da metade dos blocos recebidos, espera mais
     * meio timeout.
     */
    override fun fetch(peerId: String, sid: String, off: Int, len: Int, timeoutMs: Long): ByteArray? =
        fetchEx(peerId, sid, off, len, timeoutMs).data

    override fun fetchEx(peerId: String, sid: String, off: Int, len: Int, timeoutMs: Long): Got {
        val p = peers[peerId] ?: return Got(null)
        var rx = Rx(Random.nextInt(), sid, off, len)
        // Only one receive per peer: a second fetch gets a busy result instead of sharing `rx`.
        synchronized(p) {
            if (!p.open) return Got(null)
            if (p.rx != null) return Got(null, true)   // ocupado nesta conexão
            p.rx = rx
        }
        try {
            rx.reqAt = System.currentTimeMillis()
            sendMsg(p, rx.req())
            var ok = rx.latch.await(timeoutMs, TimeUnit.MILLISECONDS)
            // Example: timeout 4000 ms with more than half the blocks received allows 2000 ms
            // more.
            if (!ok && rx.buf != null && rx.count * 2 > rx.total)
                ok = rx.latch.await(timeoutMs / 2, TimeUnit.MILLISECONDS)
            // The latch is also released by drop, cancel, a refusal or a size mismatch, so `rx.ok`
            // decides success.
            if (ok && rx.ok) return Got(rx.buf)
            if (rx.refused) {
                // Recusa: o chamador pode tentar os pares sugeridos em `alt`.
                if (rx.busy) busyRx++
                return Got(null, rx.busy, rx.alt)
            }
            // cancel() ends up here as well, so the sender is told to stop.
            if (p.ver >= 2) sendMsg(p, JSONObject().put("t", "cx").put("x", rx.x))   // avisa o emissor para parar
            return Got(null)
        } finally { synchronized(p) { p.rx = null } }
    }

    /** Pares abertos com `sid`: valor null = arquivo inteiro, senão as partes que têm. */
    override fun sources(sid: String): Map<String, java.util.BitSet?> {
        val m = HashMap<String, java.util.BitSet?>()
        for (p in peers.values) {
            if (!p.greeted || !p.open) continue
            // A null value means the whole file. Bitsets are cloned under the lock because the
            // receive thread replaces them.
            when {
                sid in p.have -> m[p.id] = null
                else -> synchronized(p.parts) { // cópia sob o lock
                    p.parts[sid]?.takeIf { !it.isEmpty }?.let { m[p.id] = it.clone() as java.util.BitSet }
                }
            }
        }
        return m
    }

    /** Cancela a recepção em curso de `sid` neste par. */
    override fun cancel(peerId: String, sid: String) {
        val p = peers[peerId] ?: return
        val rx = p.rx ?: return
        if (rx.sid == sid && !rx.ok) { rx.cancelled = true; rx.latch.countDown() }
    }

    /** Saudação com a versão do protocolo. */
    private fun hi() = JSONObject().put("t", "hi").put("v", VER)

    private fun onParts(p: Peer, m: JSONObject) {
        if (p.ver < 2) p.ver = maxOf(2, m.optInt("v", 2))   // implícito: falou pt, é v2
        // Bit positions only line up with a 262144-byte part size.
        if (m.optInt("k", BLOCK) != BLOCK) return   // tamanho de parte divergente: posições incomparáveis
        val a = m.optJSONArray("p") ?: return
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            val sid = o.optString("s"); val z = o.optInt("z")
            if (sid.isEmpty() || z <= 0 || sid in p.have) continue
            // Example: z = 600000 gives 3 parts.
            val n = (z + BLOCK - 1) / BLOCK
            synchronized(p.parts) { p.parts[sid] = hexToBits(o.optString("m"), n) }
            engine.onAd(sid)
        }
    }

    override fun announceParts(ads: List<PartAd>) {
        if (ads.isEmpty()) return
        // Only v2 peers understand `pt`. The same message object is sent to every target.
        val targets = peers.values.filter { it.greeted && it.open && it.ver >= 2 }
        if (targets.isEmpty()) return
        val entradas = ads.map { ad -> JSONObject().put("s", ad.sid).put("z", ad.size)
            .put("m", bitsToHex(ad.bits, (ad.size + BLOCK - 1) / BLOCK)) }
        // Lotes de até 12 entradas por mensagem, menos quando os mapas são longos: o lote cabe nos
        // 1289 bytes do pacote (a mensagem sem entradas ocupa uns 40).
        val porLote = (1240 / (entradas.maxOf { it.toString().length } + 1)).coerceIn(1, 12)
        for (c in entradas.chunked(porLote)) {
            val m = JSONObject().put("t", "pt").put("v", VER).put("k", BLOCK).put("p", JSONArray(c))
            for (p in targets) sendMsg(p, m)
        }
    }

    override fun announce(sid: String) {
        val m = JSONObject().put("t", "have").put("s", JSONArray().put(sid))
        for (p in peers.values) if (p.greeted && p.open) sendMsg(p, m)
    }

    override fun drop(id: String) {
        // Removing first ends punchLoop and startChanRx, which both check `peers[id] === p`.
        val p = peers.remove(id) ?: return
        byTok.entries.removeIf { it.value === p }
        // Releases a waiting fetch, which then fails because `ok` is false.
        p.rx?.let { it.latch.countDown() }
        // An upload cut short this way is not confirmed: run() returns false and it isn't counted.
        for (t in p.txs.values) t.abort = true
        p.chan?.let { runCatching { it.close() } }   // fecha o canal do spray; o leitor de startChanRx termina
    }

    override fun closeAll() { peers.keys.toList().forEach { drop(it) } }
    override fun openCount() = peers.values.count { it.greeted && it.open }

    override fun broadcast(m: JSONObject) {
        for (p in peers.values) if (p.greeted && p.open) sendMsg(p, m)
    }
    override fun openIds() = peers.values.filter { it.greeted && it.open }.map { it.id }

    /**
     * Closing the socket unblocks recvLoop's receive so the loop can see `running` false.
     */
    override fun shutdown() { running = false; closeAll(); runCatching { sock.close() } }

    // ── baixo nível ──────────────────────────────────────────────────
    internal fun sendMsg(p: Peer, m: JSONObject) = pkt(p, MSG) { it.put(m.toString().toByteArray()) }

    private fun pkt(p: Peer, type: Int, to: InetSocketAddress? = p.addr, body: (ByteBuffer) -> Unit) {
        to ?: return
        // Para o endereço do par, usa o canal do spray se foi por ele que o par respondeu.
        val ch = p.chan
        // Only packets to the peer's reply address go through the spray channel. Punch candidates
        // always use the main socket.
        if (ch != null && to == p.addr) { chanPkt(ch, p, type, to, body); return }
        val bb = java.nio.ByteBuffer.allocate(1300)
        bb.put('B'.code.toByte()).put('P'.code.toByte()).put(type.toByte()).put(p.tok)
        // A body that overflows the 1300-byte buffer (1289 bytes after the header) throws here and
        // the packet is silently not sent. The `have` and `pt` batching keeps messages small for
        // this reason.
        try { body(bb) } catch (_: Exception) { return }
        raw(bb.array(), bb.position(), to)
    }

    /** Mesmo protocolo, pelo socket de spray. */
    private fun chanPkt(ch: DatagramChannel, p: Peer, type: Int,
                        to: InetSocketAddress, body: (ByteBuffer) -> Unit) {
        val bb = java.nio.ByteBuffer.allocate(1300)
        bb.put('B'.code.toByte()).put('P'.code.toByte()).put(type.toByte()).put(p.tok)
        try { body(bb) } catch (_: Exception) { return }
        // Switch the buffer from writing to reading, or send() would transmit the unwritten
        // remainder.
        bb.flip()
        try { ch.send(bb, to) } catch (_: Exception) {}
    }

    private fun raw(b: ByteArray, n: Int, to: InetSocketAddress) {
        try { sock.send(DatagramPacket(b, n, to)) } catch (_: Exception) {}
    }
    /**
     * Two hex characters per byte: 16 characters give 8 bytes.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    private fun hexOf(b: ByteArray, off: Int, n: Int) =
        buildString { for (i in off until off + n) append("%02x".format(b[i])) }

    init {
        // Threads start during construction and may touch `peers` and `byTok`, and every other field,
        // all declared above this block.
        Thread({ recvLoop() }, "bp-udp-rx").start()
        Thread({ tickLoop() }, "bp-udp-tick").start()
        Thread({ keepLoop() }, "bp-udp-keep").start()
    }
}
