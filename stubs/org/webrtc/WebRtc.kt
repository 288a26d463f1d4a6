// Stand-in for the native WebRTC stack (org.webrtc, io.getstream:stream-webrtc-android), whose
// PeerConnectionFactory loads an Android-only native library and so cannot run on the JVM. It is
// not WebRTC: it has only the classes and members PeerMesh and SdpAdapter call, and connects two
// peers' data channel over a TCP socket on 127.0.0.1, whose port travels in the offer and the
// answer. Compiled into the tests and the README's start only, where it comes before the real
// classes on the class path.
package org.webrtc

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.Executors

interface SdpObserver {
    fun onCreateSuccess(d: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(e: String?)
    fun onSetFailure(e: String?)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

class IceCandidate(@JvmField val sdpMid: String, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String)

class MediaConstraints

class MediaStream

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(ctx: Context) = Builder() }
    }

    class Builder internal constructor() { fun createPeerConnectionFactory() = PeerConnectionFactory() }

    /**
     * The configuration is ignored here, so ICE servers and SDP semantics have no effect; the
     * native createPeerConnection uses them.
     */
    fun createPeerConnection(cfg: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection =
        PeerConnection(observer)

    companion object {
        // Does nothing in this stub, unlike the native stack, where initialize loads the native
        // library and must run before any factory is built.
        @JvmStatic fun initialize(o: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class PeerConnection internal constructor(private val observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor() {
        class Builder internal constructor() {
            fun setUsername(u: String) = this
            fun setPassword(p: String) = this
            fun createIceServer() = IceServer()
        }
        companion object { @JvmStatic fun builder(url: String) = Builder() }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var sdpSemantics = SdpSemantics.PLAN_B
    }

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>)
        fun onAddStream(s: MediaStream)
        fun onRemoveStream(s: MediaStream)
        fun onDataChannel(d: DataChannel)
        fun onRenegotiationNeeded()
    }

    // The "signalling thread": every callback comes from it, as with the native stack.
    private val sinal = Executors.newSingleThreadExecutor { Thread(it, "webrtc-stand-in").apply { isDaemon = true } }
    private val escuta = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1"))
    private var canal: DataChannel? = null
    private var remoto: SessionDescription? = null
    @Volatile private var fechado = false

    /** The offerer's channel opens when the answer arrives; the answerer's when the offerer connects. */
    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel = DataChannel(label).also { canal = it }

    private fun descricao(t: SessionDescription.Type) =
        SessionDescription(t, "v=0\r\ns=-\r\na=stand-in-loopback:127.0.0.1:${escuta.localPort}\r\n")

    fun createOffer(o: SdpObserver, c: MediaConstraints) { sinal.execute { o.onCreateSuccess(descricao(SessionDescription.Type.OFFER)) } }

    fun createAnswer(o: SdpObserver, c: MediaConstraints) {
        sinal.execute {
            if (remoto?.type != SessionDescription.Type.OFFER) { o.onCreateFailure("sem oferta remota"); return@execute }
            // The answerer waits for the offerer's connection, which carries the channel.
            Thread({
                val s = try { escuta.accept() } catch (_: Exception) { return@Thread }
                val d = DataChannel("bp")
                sinal.execute { observer.onDataChannel(d); abrir(d, s) }
            }, "webrtc-stand-in-accept").apply { isDaemon = true }.start()
            o.onCreateSuccess(descricao(SessionDescription.Type.ANSWER))
        }
    }

    /**
     * Only reports success: the description is not applied and no signalling change is sent,
     * unlike the native setLocalDescription.
     */
    fun setLocalDescription(o: SdpObserver, d: SessionDescription) { sinal.execute { o.onSetSuccess() } }

    fun setRemoteDescription(o: SdpObserver, d: SessionDescription) {
        sinal.execute {
            val porta = Regex("stand-in-loopback:127\\.0\\.0\\.1:(\\d+)").find(d.description)?.groupValues?.get(1)?.toInt()
            if (porta == null) { o.onSetFailure("descrição sem endereço"); return@execute }
            remoto = d
            o.onSetSuccess()
            if (d.type == SessionDescription.Type.ANSWER) {
                val c = canal ?: return@execute
                try { abrir(c, Socket(InetAddress.getByName("127.0.0.1"), porta)) }
                catch (_: Exception) { observer.onIceConnectionChange(IceConnectionState.FAILED) }
            }
        }
    }

    /**
     * Always returns true and discards the candidate, which the native addIceCandidate adds to the
     * connection.
     */
    fun addIceCandidate(c: IceCandidate): Boolean = true

    private fun abrir(d: DataChannel, s: Socket) {
        if (fechado) { s.close(); return }
        d.ligar(s) { observer.onIceConnectionChange(IceConnectionState.CLOSED) }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED)
    }

    fun close() {
        if (fechado) return
        fechado = true
        runCatching { escuta.close() }
        canal?.close()
    }

    /** Nothing native to free here: closes, as the real one does first. */
    fun dispose() = close()
}

class DataChannel internal constructor(private val label: String) {
    class Init
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }
    interface Observer {
        fun onBufferedAmountChange(prev: Long)
        fun onStateChange()
        fun onMessage(b: Buffer)
    }

    @Volatile private var estado = State.CONNECTING
    @Volatile private var observador: Observer? = null
    private var sock: Socket? = null
    private var saida: DataOutputStream? = null

    fun registerObserver(o: Observer) { observador = o }
    fun state() = estado
    fun label() = label
    /**
     * Always 0 here, unlike the native channel, which reports how many bytes are queued and not
     * yet sent.
     */
    fun bufferedAmount() = 0L

    /** Frames: one byte (1 = binary), the length, the bytes. */
    fun send(b: Buffer): Boolean {
        val out = saida ?: return false
        val bytes = ByteArray(b.data.remaining()).also { b.data.duplicate().get(it) }
        return try {
            synchronized(out) { out.writeByte(if (b.binary) 1 else 0); out.writeInt(bytes.size); out.write(bytes); out.flush() }
            true
        } catch (_: Exception) { close(); false }
    }

    internal fun ligar(s: Socket, fim: () -> Unit) {
        sock = s; saida = DataOutputStream(s.getOutputStream().buffered())
        estado = State.OPEN
        observador?.onStateChange()
        Thread({
            val ent = DataInputStream(s.getInputStream().buffered())
            try {
                while (true) {
                    val bin = ent.readByte().toInt() == 1
                    val b = ByteArray(ent.readInt()).also { ent.readFully(it) }
                    observador?.onMessage(Buffer(ByteBuffer.wrap(b), bin))
                }
            } catch (_: Exception) {}
            close(); fim()
        }, "webrtc-stand-in-rx").apply { isDaemon = true }.start()
    }

    fun close() {
        if (estado == State.CLOSED) return
        estado = State.CLOSED
        runCatching { sock?.close() }
        observador?.onStateChange()
    }

    /** Nothing native to free here: the observer goes, as in the real one. */
    fun dispose() { close(); observador = null }
}
