package com.zendevio.app.p2p

import org.json.JSONObject

/** Runnable que delega em [UdpMesh.serve], para o part [part] de [fid]. */
class UdpMeshPartServer(private val udpMesh: UdpMesh, private val peer: UdpMesh.Peer, private val fid: String, private val part: Int, private val m: JSONObject) : Runnable {
    /**
     * m is the caller's JSONObject, not a copy.
     */
    override fun run() {
        udpMesh.serve(peer, fid, m.optInt("x"), part * BLOCK, m.optInt("l"))
    }
}
