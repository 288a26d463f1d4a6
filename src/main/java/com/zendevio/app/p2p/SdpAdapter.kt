package com.zendevio.app.p2p

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** SdpObserver com implementações vazias; as falhas só vão para o log. */
open class SdpAdapter : SdpObserver {
    /**
     * Subclasses override only the callbacks they need; successes do nothing here.
     */
    override fun onCreateSuccess(d: SessionDescription) {}
    override fun onSetSuccess() {}
    /**
     * e may be null, and is then logged as "null".
     */
    override fun onCreateFailure(e: String?) { Log.w("binP2P", "sdp create: $e") }
    override fun onSetFailure(e: String?) { Log.w("binP2P", "sdp set: $e") }
}
