package com.zendevio.app.p2p

import org.json.JSONObject

/** Runnable que delega em [UdpMesh.servePart]. */
class UdpMeshPartServer(private val udpMesh: UdpMesh, private val peer: UdpMesh.Peer, private val fid: String, private val part: Int, private val m: JSONObject) : Runnable {
    /**
     * m is the caller's JSONObject, not a copy.
     */
    override fun run() {
        UdpMesh.servePart(
            udpMesh = udpMesh,
            peer = peer,
            fid = fid,
            part = part,
            m = m,
        )
    }
}
