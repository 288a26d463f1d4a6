/*
 * Defers sending reply to peer through UdpMesh.sendMsg, so the send can run on another thread.
 */
package com.zendevio.app.p2p

import org.json.JSONObject

/** Runnable que delega em [UdpMesh.sendMsg]. */
class UdpMeshReplySender(private val udpMesh: UdpMesh, private val peer: UdpMesh.Peer, private val sentAt: Long, private val m: JSONObject, private val reply: JSONObject) : Runnable {
    override fun run() {
        udpMesh.sendMsg(peer, reply)
    }
}
