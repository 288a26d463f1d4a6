/*
 * Tests P2PEngine, which serves live playlists, segments and VOD byte ranges to the player from a
 * localhost URL, drawing on the origin and on peers. Each test points the app at the stub and
 * loads its config first, then stops the engine afterwards. Results are compared byte for byte
 * with the origin through bytes and lerSegmentos. Peer tests start a second JVM running OutroPar
 * and read its PAR lines to know when it holds segments and has uploaded some. The VOD tests cover
 * range reads, retrying a refused piece after peerDeadlineMs, and prepare filling VodDisk ahead of
 * play.
 */
package com.zendevio.app.p2p

import com.zendevio.app.Api
import com.zendevio.app.Stub
import com.zendevio.app.esperar
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Reads the whole body at url, sending range as a Range header when one is given, so a slice can
 * be compared with the origin.
 */
fun bytes(url: String, range: String? = null): ByteArray {
    val c = URL(url).openConnection() as HttpURLConnection
    range?.let { c.setRequestProperty("Range", it) }
    // An error status makes inputStream throw, which fails the calling test.
    return c.inputStream.use { it.readBytes() }
}

/** Reads the engine's playlist and each of its segments; returns (media sequence, segments). */
fun lerSegmentos(local: String): Pair<Long, List<ByteArray>> {
    val pl = String(bytes(local))
    // The playlist must carry a media sequence; its segment i matches origin file seg(seq + i).ts.
    val seq = Regex("#EXT-X-MEDIA-SEQUENCE:(\\d+)").find(pl)!!.groupValues[1].toLong()
    // Segment lines are paths under /seg/, so they are joined to the part of the proxy URL before
    // /live/.
    val base = local.substringBefore("/live/")
    return seq to pl.lines().filter { it.startsWith("/seg/") }.map { bytes(base + it) }
}

@RunWith(RobolectricTestRunner::class)
class P2PEngineTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun setUp() { Stub.use(); Api.loadConfig() }
    /**
     * Stopping here keeps a running engine from carrying over into the next test.
     */
    @After fun tearDown() { P2PEngine.stop() }

    @Test
    fun aoVivoServeOsSegmentosIguaisAosDaOrigem() {
        // start returns a localhost URL for the player to read in place of the origin URL.
        val local = P2PEngine.start(app, "c2", Api.playUrl("live", "c2"))
        assertTrue(local, local.startsWith("http://127.0.0.1:"))
        assertTrue(P2PEngine.isRunning)
        val (seq, segs) = lerSegmentos(local)
        // The stub's live playlist holds six segments.
        assertEquals(6, segs.size)
        segs.forEachIndexed { i, b -> assertArrayEquals(bytes("${Stub.base}/live/c2/seg${seq + i}.ts"), b) }
        // With no peers, every byte served came over HTTP, so httpBytes is at least the total size
        // of the segments.
        assertTrue(P2PEngine.httpBytes >= segs.sumOf { it.size })
        // A zap switches rooms and serves the new channel; stop() twice is harmless.
        val outro = P2PEngine.start(app, "c4", Api.playUrl("live", "c4"))
        // The first c4 segment must match the origin at the new playlist's sequence.
        val (s2, segs2) = lerSegmentos(outro)
        assertArrayEquals(bytes("${Stub.base}/live/c4/seg$s2.ts"), segs2[0])
        P2PEngine.stop(); P2PEngine.stop()
        assertTrue(!P2PEngine.isRunning)
    }

    @Test
    fun segundoParRecebeOsSegmentosDoPrimeiroPorUdp() = doisPares("udp", "c3")

    @Test
    fun segundoParRecebePeloWebRtcEOParQueSaiECortado() {
        // After the exchange a single mesh, a PeerMesh, is in use; killing the other JVM must
        // bring peers back to zero within 15 s.
        doisPares("webrtc", "c5") { proc ->
            assertTrue(P2PEngine.meshes.single() is PeerMesh)
            proc.destroy()
            assertTrue("o par não saiu", esperar(15_000) { P2PEngine.peers == 0 })
        }
    }

    @Test
    fun oMesmoAparelhoPeloUdpEPeloWebRtcContaUmaVez() {
        doisPares("auto", "c6") {
            // With transport auto, one mesh per transport opens to the same peer, yet peers counts
            // that device once.
            assertTrue(esperar(15_000) { P2PEngine.meshes.size == 2 && P2PEngine.meshes.all { it.openCount() == 1 } })
            assertEquals(1, P2PEngine.peers)
        }
    }

    @Test
    fun zapParaUmCanalSemOrigemSaiDaSalaDoAnterior() {
        P2PEngine.start(app, "c2", Api.playUrl("live", "c2"))
        // The stub's test hook takes c7 offline so starting it fails; the finally brings it back
        // for other tests.
        Stub.call("POST", "/_test/offline", """{"id":"c7","off":true}""")
        try { assertThrows(Exception::class.java) { P2PEngine.start(app, "c7", Api.playUrl("live", "c7")) } }
        finally { Stub.call("POST", "/_test/offline", """{"id":"c7","off":false}""") }
        // The failed zap leaves the engine stopped and out of c2's room, not still in the old one.
        assertFalse(P2PEngine.isRunning)
        assertTrue(P2PEngine.diag().toString(), P2PEngine.diag().isNull("room"))
    }

    @Test
    fun parQueRecusouUmaPecaDoVodEPedidoDeNovoDepoisDoPrazo() {
        // A 400 ms deadline keeps the refusal window short enough for the 500 ms sleep below to
        // outlast it.
        com.zendevio.app.Config.player = com.zendevio.app.Config.player.copy(peerDeadlineMs = 400)
        val url = Api.playUrl("vod", "m3")
        // probeCached gives the item info that startVod needs, and it must not be null for m3.
        val info = P2PEngine.probeCached(url)!!
        var recusar = true
        val pedidos = AtomicInteger()
        // A fake peer that claims every piece, counts each fetch, and either refuses or serves the
        // matching origin bytes.
        val par = object : Mesh {
            override fun holders(sid: String) = listOf("par")
            override fun fetch(peerId: String, sid: String, off: Int, len: Int, timeoutMs: Long): ByteArray? {
                pedidos.incrementAndGet()
                // The number after the last dot of sid times BLOCK, plus off, gives the absolute
                // byte; for a sid ending in .2 with off 0, that is 2 × BLOCK.
                val de = sid.substringAfterLast('.').toLong() * BLOCK + off
                return if (recusar) null else bytes(url, "bytes=$de-${de + len - 1}")
            }
            override fun broadcast(m: JSONObject) {}
            override fun announce(sid: String) {}
            override fun openCount() = 1
            override fun openIds() = listOf("par")
            override fun drop(id: String) {}
            override fun closeAll() {}
            override fun onTracker(m: JSONObject) {}
        }
        // Only what the player asks for is fetched.
        P2PEngine.vodHold = true
        // vodHold stays set only for this test; the finally clears it.
        try {
            var local = P2PEngine.startVod(app, info, false)
            P2PEngine.meshes.add(par)
            // Reads the first ten bytes of piece i through the proxy.
            val peca = { i: Int -> bytes(local, "bytes=${i.toLong() * BLOCK}-${i.toLong() * BLOCK + 9}") }
            // Piece 0 asks the peer once and is refused.
            peca(0); assertEquals(1, pedidos.get())
            // Right after its refusal the peer is left out; after the wait it is asked, and serves.
            peca(1); assertEquals(1, pedidos.get())
            // The peer serves from here on, and the sleep lets the 400 ms deadline pass.
            recusar = false
            Thread.sleep(500)
            val antes = P2PEngine.p2pBytes
            // Piece 2 now comes from the peer, matches the origin and raises p2pBytes.
            assertArrayEquals(bytes(url, "bytes=${2L * BLOCK}-${2L * BLOCK + 9}"), peca(2))
            assertEquals(2, pedidos.get())
            assertTrue(P2PEngine.p2pBytes > antes)
            // A new VOD session starts with no refusals.
            recusar = true
            // Piece 3 is refused again; the fresh startVod must forget that refusal, so piece 4
            // asks the peer right away.
            peca(3); assertEquals(3, pedidos.get())
            local = P2PEngine.startVod(app, info, false)
            peca(4); assertEquals(4, pedidos.get())
        } finally { P2PEngine.vodHold = false }
    }

    /** A second engine in its own JVM joins [canal] over [transporte]; this one gets segments from it. */
    private fun doisPares(transporte: String, canal: String, depois: (Process) -> Unit = {}) {
        // This engine uses the transport set here, and the child gets the same one through a
        // system property.
        com.zendevio.app.Config.player = com.zendevio.app.Config.player.copy(transport = transporte)
        val jvm = File(System.getProperty("java.home"), "bin/java").path
        // The child reuses this classpath and the stub's port, so both peers talk to one stub, and
        // it runs OutroPar for 45 s.
        val proc = ProcessBuilder(jvm, "-cp", System.getProperty("java.class.path"), "-Drobolectric.usePreinstrumentedJars=false",
            "-Dstub.port=${Stub.port}", "-Dpar.canal=$canal", "-Dpar.transporte=$transporte", "-Dpar.ms=45000",
            "org.junit.runner.JUnitCore", OutroPar::class.java.name)
            .redirectErrorStream(true).start()
        try {
            val linhas = java.util.concurrent.LinkedBlockingQueue<String>()
            // A daemon thread keeps only the PAR lines and cannot hold this JVM open.
            Thread { proc.inputStream.bufferedReader().forEachLine { if (it.startsWith("PAR")) linhas.add(it) } }.apply { isDaemon = true }.start()
            var ultima = ""
            // The other peer is up and holds segments.
            while (!Regex("inv=[3-9]").containsMatchIn(ultima)) ultima = linhas.poll(60, java.util.concurrent.TimeUnit.SECONDS) ?: error("o outro par não começou")
            // p2pBytes is sampled before start so that only this run's peer bytes count.
            val p2pAntes = P2PEngine.p2pBytes
            val local = P2PEngine.start(app, canal, Api.playUrl("live", canal))
            // The test waits up to 15 s for a peer to connect.
            assertTrue("sem par", esperar(15_000) { P2PEngine.peers > 0 })
            val (seq, segs) = lerSegmentos(local)
            segs.forEachIndexed { i, b -> assertArrayEquals(bytes("${Stub.base}/live/$canal/seg${seq + i}.ts"), b) }
            assertTrue("p2pBytes=${P2PEngine.p2pBytes}", P2PEngine.p2pBytes > p2pAntes)
            // The child must also report uploaded bytes, showing it served this engine.
            while (!Regex("up=[1-9]").containsMatchIn(ultima)) ultima = linhas.poll(10, java.util.concurrent.TimeUnit.SECONDS) ?: error("o outro par não enviou: $ultima")
            // depois runs while the child is still alive; the finally kills the child in every
            // case.
            depois(proc)
        } finally { proc.destroy() }
    }

    @Test
    fun vodComRangeIgualAOrigemEPrepareEnchendoODisco() {
        val url = Api.playUrl("vod", "m1")
        val info = P2PEngine.probeCached(url)!!
        // 44 bytes plus 8000 × 2 bytes a second for 120 s gives 1 920 044 bytes.
        assertEquals(44L + 8000 * 2 * 120, info.size)
        val local = P2PEngine.startVod(app, info, true)
        P2PEngine.vodKick(30_000)
        assertEquals(info.item, P2PEngine.vodItem)
        // Ranges at the start, in the middle, and a 600 001-byte span must each match the origin
        // byte for byte.
        for (r in listOf("bytes=0-99", "bytes=262100-262200", "bytes=1000000-1600000")) assertArrayEquals(r, bytes(url, r), bytes(local, r))
        // Either an open time or an open source must have been recorded for this VOD session.
        assertTrue(P2PEngine.vodOpenMs > 0 || P2PEngine.vodOpenSrc.isNotEmpty())

        val u2 = Api.playUrl("vod", "m2")
        // With the final lambda answering false, prepare must store at least 600 000 bytes of m2
        // from the 10 s point.
        val got = P2PEngine.prepare(app, "vod:m2", u2, 10_000, 0, 600_000, 0) { false }
        assertTrue("$got", got >= 600_000)
        val i2 = P2PEngine.probeCached(u2)!!
        // 10 s at 16 000 bytes/s starts in piece 0; 600 000 bytes fill three pieces.
        assertEquals(listOf(0, 1, 2), VodDisk.keys(i2.item).sorted())
        // preparedUrl gives back the URL that was prepared under that key.
        assertEquals(u2, P2PEngine.preparedUrl("vod:m2"))
        // When the lambda answers true, prepare stores nothing and returns 0.
        assertEquals(0L, P2PEngine.prepare(app, "vod:m4", Api.playUrl("vod", "m4"), 0, 0, 600_000, 0) { true })
    }
}
