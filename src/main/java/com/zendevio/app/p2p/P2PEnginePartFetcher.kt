/*
 * Wraps one P2PEngine.fetchPart call for part i of fid as a Runnable, forwarding every field by
 * name and adding no logic of its own. The maps are concurrent types and the Semaphore is passed
 * in, so any limit on parallel fetches and all bookkeeping of in-flight, finished and failed parts
 * live in fetchPart.
 */
package com.zendevio.app.p2p

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

/** Runnable que delega em [P2PEngine.fetchPart]. */
class P2PEnginePartFetcher(private val i: Int, private val p: P2PEngine.Part, private val mesh: Mesh, private val fid: String, private val dest: String, private val inFlight: ConcurrentHashMap<Int, String>, private val since: Long, private val replay: Boolean, private val results: ConcurrentHashMap<Int, ByteArray>, private val failed: ConcurrentHashMap<String, Long>, private val awaitAt: ConcurrentHashMap<Int, Long>, private val permits: Semaphore) : Runnable {
    /**
     * All fetchers built with the same maps share them.
     */
    override fun run() {
        P2PEngine.fetchPart(
            i = i,
            p = p,
            mesh = mesh,
            fid = fid,
            dest = dest,
            inFlight = inFlight,
            since = since,
            replay = replay,
            results = results,
            failed = failed,
            awaitAt = awaitAt,
            permits = permits,
        )
    }
}
