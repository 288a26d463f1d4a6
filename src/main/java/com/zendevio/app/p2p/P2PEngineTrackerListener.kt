/*
 * Reacts to the tracker WebSocket: each text frame is parsed as JSON and routed by its "t" field
 * into P2PEngine, and both failure and closure hand the socket to P2PEngine.retryTracker.
 */
package com.zendevio.app.p2p

import android.util.Log
import com.zendevio.app.Config
import java.net.URI
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/** Listener do WebSocket do tracker: trata hello/cell e passa o resto às meshes. */
class P2PEngineTrackerListener internal constructor() : WebSocketListener() {
   override fun onOpen(w: WebSocket, r: Response) { Log.i("binP2P", "tracker ok") }

   override fun onMessage(w: WebSocket, text: String) {
      // Frames that aren't valid JSON are dropped silently.
      val m = try { JSONObject(text) } catch (e: Exception) { return }
      // On hello the id is stored first, then UDP registration against the host of Config.baseUrl
      // and join run on the pool, off the socket thread; a missing "t" reads as an empty string
      // and goes to the meshes.
      when (m.optString("t")) {
         "hello" -> { P2PEngine.myId = m.optString("id"); P2PEngine.pool.execute { P2PEngine.udp?.register(m, URI(Config.baseUrl).host); P2PEngine.join() } }
         "cell" -> P2PEngine.onCell(m)
         else -> for (x in P2PEngine.meshes) x.onTracker(m)   // restantes mensagens vão para as meshes
      }
   }

   override fun onFailure(w: WebSocket, t: Throwable, r: Response?) { Log.w("binP2P", "tracker falhou: ${t.message}"); P2PEngine.retryTracker(w) }
   override fun onClosed(w: WebSocket, code: Int, reason: String) { P2PEngine.retryTracker(w) }
}
