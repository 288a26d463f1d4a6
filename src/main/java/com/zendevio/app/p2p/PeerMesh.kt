/*
 * Keeps a WebRTC mesh of peers that exchange cached segments over one data channel each. Tracker
 * messages create or drop peers and carry offer, answer and candidate signals. Once a channel
 * opens, each side announces the segment ids it holds. A caller of fetch then blocks until the
 * matching "seg" header and its binary chunks arrive, or until a "miss", a drop or the timeout.
 * Incoming "req" messages are answered on a background pool in 16 KiB chunks. Each peer has room
 * for one outgoing fetch at a time, and the pend fields of Peer hold its state.
 */
package com.zendevio.app.p2p

import android.content.Context
import android.util.Log
import com.zendevio.app.Config
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Malla WebRTC sobre DataChannel.
 *  – Protocolo del canal: JSON {t:"have"|"req"|"seg"|"miss"}
 *    y binario = payload crudo del segmento (responde a "req").
 */
class PeerMesh(ctx: Context, private val engine: P2PEngine) : Mesh {
    private val tag = "binP2P"
    /**
     * Runs request serving and native teardown, so neither blocks the WebRTC callback threads.
     */
    private val io = Executors.newCachedThreadPool()
    private val pcf: PeerConnectionFactory = factory(ctx)

    /**
     * Holds the state for one remote. A non-null pendSid marks the single fetch in flight to this
     * peer, and the other pend fields hold its progress.
     */
    inner class Peer(val id: String) {
        var pc: PeerConnection? = null
        @Volatile var dc: DataChannel? = null
        // Holds the segment ids this remote has announced. Entries are only ever added, and the
        // set is read from several threads.
        val have: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap())
        @Volatile var pendSid: String? = null
        // Stays at -1 until a "seg" header gives the byte count of the reply.
        @Volatile var pendSize = -1
        @Volatile var pendBuf: ByteArray? = null
        @Volatile var pendGot = 0
        @Volatile var pendLatch: CountDownLatch? = null
        @Volatile var pendOk = false
        // One serve at a time per peer: frames of two answers never interleave on the channel.
        val envio = Any()
        val open: Boolean get() = dc?.state() == DataChannel.State.OPEN
    }
    /**
     * Keyed by the remote id that the tracker uses.
     */
    val peers = ConcurrentHashMap<String, Peer>()

    private fun iceServers(): List<PeerConnection.IceServer> {
        // The public STUN server is always listed, and TURN is added only when a URL is
        // configured.
        val l = mutableListOf(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        val c = Config.player
        if (c.turnUrl.isNotBlank()) l.add(
            PeerConnection.IceServer.builder(c.turnUrl)
                .setUsername(c.turnUser).setPassword(c.turnPass).createIceServer()
        )
        return l
    }

    /** Mensajes de señalización recibidos del tracker. */
    override fun onTracker(m: JSONObject) {
        when (m.optString("t")) {
            "peers" -> { val a = m.optJSONArray("peers") ?: return
                // Ids from a "peers" list are dialled as initiator. Ids already known are skipped
                // by connect.
                for (i in 0 until a.length()) connect(a.getString(i), true) }
            "signal" -> onSignal(m.optString("from"), m.optJSONObject("data") ?: return)
            "gone" -> drop(m.optString("id"))
        }
    }

    /**
     * Returns the existing Peer for a known id. Otherwise the new Peer is stored in the map before
     * its connection exists, so signals that come in during setup reach it.
     */
    fun connect(id: String, initiator: Boolean): Peer {
        peers[id]?.let { return it }
        val p = Peer(id)
        peers[id] = p
        val cfg = PeerConnection.RTCConfiguration(iceServers()).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN }
        p.pc = pcf.createPeerConnection(cfg, object : PeerConnection.Observer {
            override fun onIceCandidate(c: IceCandidate) {
                engine.signal(id, JSONObject().put("type", "cand").put("cand", c.sdp).put("mid", c.sdpMid))
            }
            override fun onDataChannel(d: DataChannel) { wire(p, d) }
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                Log.i(tag, "peer $id ice=$s")
                // Treats a failed or closed ICE state as a lost peer.
                if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.CLOSED) drop(id)
            }
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onRenegotiationNeeded() {}
        })
        if (initiator) {
            // The initiator creates the "bp" channel before the offer so the offer describes it.
            // The answering side receives the channel through onDataChannel.
            wire(p, p.pc!!.createDataChannel("bp", DataChannel.Init()))
            p.pc!!.createOffer(object : SdpAdapter() {
                override fun onCreateSuccess(d: SessionDescription) {
                    p.pc?.setLocalDescription(SdpAdapter(), d)
                    engine.signal(id, JSONObject().put("type", "offer").put("sdp", d.description))
                }
            }, MediaConstraints())
        }
        return p
    }

    fun onSignal(from: String, d: JSONObject) {
        // A signal from an unknown id sets up a non-initiator peer, so that an incoming offer can
        // be answered.
        val p = peers[from] ?: connect(from, false)
        val pc = p.pc ?: return
        when (d.optString("type")) {
            "offer" -> pc.setRemoteDescription(object : SdpAdapter() {
                override fun onSetSuccess() { pc.createAnswer(object : SdpAdapter() {
                    override fun onCreateSuccess(a: SessionDescription) {
                        pc.setLocalDescription(SdpAdapter(), a)
                        engine.signal(from, JSONObject().put("type", "answer").put("sdp", a.description))
                    }
                }, MediaConstraints()) }
            }, SessionDescription(SessionDescription.Type.OFFER, d.getString("sdp")))
            "answer" -> pc.setRemoteDescription(SdpAdapter(),
                SessionDescription(SessionDescription.Type.ANSWER, d.getString("sdp")))
            "cand" -> {
                // Removes a leading "a=" from the candidate line. The m-line index is always
                // passed as 0 and the mid defaults to "0".
                var c = d.optString("cand"); c = c.removePrefix("a=")
                if (c.isNotBlank()) pc.addIceCandidate(IceCandidate(d.optString("mid", "0"), 0, c))
            }
        }
    }

    private fun wire(p: Peer, d: DataChannel) {
        // Binds the channel to the peer. On OPEN it sends the whole inventory, and on CLOSED it
        // drops the peer.
        p.dc = d
        d.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(prev: Long) {}
            override fun onStateChange() {
                Log.i(tag, "canal ${p.id} ${d.state()}")
                if (d.state() == DataChannel.State.OPEN) {
                    sendJson(p, JSONObject().put("t", "have").put("s", JSONArray(engine.inventory())))
                }
                if (d.state() == DataChannel.State.CLOSED) drop(p.id)
            }
            override fun onMessage(b: DataChannel.Buffer) {
                // Copies the payload out of the buffer before it is handed on as text or binary.
                val bytes = ByteArray(b.data.remaining()).also { b.data.get(it) }
                if (!b.binary) onText(p, String(bytes)) else onBinary(p, bytes)
            }
        })
    }

    private fun onText(p: Peer, s: String) {
        val m = try { JSONObject(s) } catch (_: Exception) { return }
        when (m.optString("t")) {
            "have" -> { val a = m.optJSONArray("s") ?: return; for (i in 0 until a.length()) p.have.add(a.getString(i)) }
            "req" -> { val sid = m.optString("s"); io.execute { synchronized(p.envio) { serve(p, sid, m.optInt("o"), m.optInt("l")) } } }
            "seg" -> if (p.pendSid == m.optString("s")) {
                val n = m.optInt("n")
                // Accepts sizes from 1 up to 32 MiB. With n = 0, for example, the fetch ends as
                // failed at once.
                if (n in 1..33_554_432) { p.pendSize = n; p.pendBuf = ByteArray(n); p.pendGot = 0 }
                else finish(p, false)
            }
            "miss" -> if (p.pendSid == m.optString("s")) finish(p, false)
            else -> engine.onPeerMsg(p.id, m)   // el resto de mensajes pasa al motor
        }
    }

    /**
     * Appends a chunk to the reply in progress and ignores binary data that arrives before a
     * header. Copies are clipped to the buffer, and for a 40000-byte segment the chunks 16384,
     * 16384 and 7232 bring pendGot to 40000, which finishes the fetch.
     */
    private fun onBinary(p: Peer, bytes: ByteArray) {
        val buf = p.pendBuf ?: return
        val n = minOf(bytes.size, buf.size - p.pendGot)
        System.arraycopy(bytes, 0, buf, p.pendGot, n); p.pendGot += n
        if (p.pendGot >= p.pendSize) finish(p, true)
    }
    /**
     * Sets the result before releasing the latch, so the waiter reads pendOk only after it has
     * been set. When no fetch is pending the latch is null and nothing is released.
     */
    private fun finish(p: Peer, ok: Boolean) { p.pendOk = ok; p.pendLatch?.countDown() }

    /** Petición síncrona: segmento completo (len<=0) o rango. */
    override fun fetch(peerId: String, sid: String, off: Int, len: Int, timeoutMs: Long): ByteArray? {
        val p = peers[peerId] ?: return null
        // Claims the peer's single fetch slot under the Peer lock. The call returns null when the
        // slot is busy or the channel is not open.
        synchronized(p) {
            if (p.pendSid != null || !p.open) return null
            p.pendSid = sid; p.pendSize = -1; p.pendBuf = null; p.pendGot = 0; p.pendOk = false
            p.pendLatch = CountDownLatch(1)
        }
        return try {
            sendJson(p, JSONObject().put("t", "req").put("s", sid).put("o", off).put("l", len))
            // Returns the buffer only when the latch was released in time with success. Otherwise
            // it returns null.
            if (p.pendLatch!!.await(timeoutMs, TimeUnit.MILLISECONDS) && p.pendOk) p.pendBuf else null
        } finally { synchronized(p) { p.pendSid = null; p.pendBuf = null; p.pendLatch = null } }
    }

    /**
     * Leaves out peers that are busy with a fetch, because fetch would refuse them.
     */
    override fun holders(sid: String): List<String> = peers.values.filter { it.open && it.pendSid == null && it.have.contains(sid) }.map { it.id }
    override fun knows(sid: String): Boolean = peers.values.any { it.open && it.have.contains(sid) }

    private fun serve(p: Peer, sid: String, off: Int, len: Int) {
        val full = engine.cached(sid)
        // For example, with off = 100, len = 50 and a 120-byte segment, 150 > 120 gives null, and
        // the request is answered with "miss".
        val b: ByteArray? = when {
            full == null -> null
            len <= 0 -> full                                   // segmento completo
            off < 0 || off + len > full.size -> null
            else -> full.copyOfRange(off, off + len)
        }
        // Answers with "miss" when the segment is not cached, the range is invalid or the engine
        // refuses the upload size.
        if (b == null || !engine.mayUpload(b.size)) { sendJson(p, JSONObject().put("t", "miss").put("s", sid)); return }
        val d = p.dc ?: return
        sendJson(p, JSONObject().put("t", "seg").put("s", sid).put("n", b.size))
        var o = 0
        while (o < b.size && d.state() == DataChannel.State.OPEN) {
            // Waits while more than 4 MiB is queued on the channel, to apply backpressure.
            while (d.bufferedAmount() > 4_194_304) Thread.sleep(15)
            val n = minOf(CHUNK, b.size - o)
            d.send(DataChannel.Buffer(ByteBuffer.wrap(b, o, n), true)); o += n
        }
        engine.onUploaded(b.size)
    }

    override fun announce(sid: String) {
        // Tells every open peer about one newly held segment.
        val m = JSONObject().put("t", "have").put("s", JSONArray().put(sid))
        peers.values.forEach { if (it.open) sendJson(it, m) }
    }
    private fun sendJson(p: Peer, m: JSONObject) {
        // Drops the message without notice when the channel is missing or not open.
        val d = p.dc ?: return
        if (d.state() == DataChannel.State.OPEN) d.send(DataChannel.Buffer(ByteBuffer.wrap(m.toString().toByteArray()), false))
    }
    override fun drop(id: String) {
        // Removing the peer first makes repeated calls return early. The call to finish then wakes
        // any waiting fetch, which returns null.
        val p = peers.remove(id) ?: return
        finish(p, false)
        // Closing and freeing the native objects happen off the caller's thread. A close callback
        // that calls drop again finds the id already removed and returns.
        io.execute { try { p.dc?.close(); p.dc?.dispose(); p.pc?.close(); p.pc?.dispose() } catch (_: Exception) {} }
    }

    /** Cierra todas las conexiones. */
    override fun closeAll() { peers.keys.toList().forEach { drop(it) } }

    /** Manda un texto JSON a todos los peers abiertos. */
    override fun broadcast(m: JSONObject) { peers.values.forEach { if (it.open) sendJson(it, m) } }
    /**
     * Lists only the peers whose channel is currently OPEN.
     */
    override fun openIds(): List<String> = peers.values.filter { it.open }.map { it.id }

    override fun openCount() = peers.values.count { it.open }

    companion object {
        const val CHUNK = 16 * 1024
        /**
         * One factory is shared by all instances in the process and is built once behind
         * double-checked locking.
         */
        @Volatile private var factory: PeerConnectionFactory? = null
        /** Factory WebRTC singleton. */
        fun factory(ctx: Context): PeerConnectionFactory = factory ?: synchronized(this) {
            factory ?: run {
                // The library is initialized with the application context before the factory is
                // built.
                PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext).createInitializationOptions())
                val f = PeerConnectionFactory.builder().createPeerConnectionFactory()
                factory = f; f
            }
        }
    }
}
