/*
 * Wraps one P2PEngine.fetchWorker call as a Runnable so it can be handed to an executor, adding no
 * logic of its own. Workers built over the same queue, data array, counters and latch share those
 * objects, so any coordination between them happens inside fetchWorker.
 */
package com.zendevio.app.p2p

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** Runnable que delega em [P2PEngine.fetchWorker]. */
class P2PEngineFetchWorker(private val startedAt: Long, private val queue: ConcurrentLinkedQueue<Int>, private val index: Int, private val count: Int, private val mesh: Mesh, private val sid: String, private val peerId: String, private val timeoutMs: Long, private val data: ByteArray, private val okCount: AtomicInteger, private val latch: CountDownLatch, private val errorCount: AtomicInteger) : Runnable {
    override fun run() {
        // Each field is forwarded by name unchanged, including startedAt and timeoutMs.
        P2PEngine.fetchWorker(
            startedAt = startedAt,
            queue = queue,
            index = index,
            count = count,
            mesh = mesh,
            sid = sid,
            peerId = peerId,
            timeoutMs = timeoutMs,
            data = data,
            okCount = okCount,
            latch = latch,
            errorCount = errorCount,
        )
    }
}
