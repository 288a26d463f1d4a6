package com.zendevio.app.p2p

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Semaphore

/** Runnable que delega em [P2PEngine.fetchPart]. */
class P2PEnginePartFetcher(private val i: Int, private val p: P2PEngine.Part, private val mesh: Mesh, private val fid: String, private val dest: String, private val inFlight: ConcurrentHashMap<Any?, Any?>, private val since: Long, private val replay: Boolean, private val results: ConcurrentHashMap<Any?, Any?>, private val failed: ConcurrentHashMap<Any?, Any?>, private val awaitAt: ConcurrentHashMap<Any?, Any?>, private val permits: Semaphore) : Runnable {
    /**
     * The maps are typed Any?, but ConcurrentHashMap still rejects null keys and values with
     * NullPointerException. All fetchers built with the same maps share them.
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
