/*
 * Wraps one P2PEngine.feedVod call as a Runnable; the alive callback, cursor and queue are shared
 * with whoever built it, so that caller can read or change them while it runs.
 */
package com.zendevio.app.p2p

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong

/** Runnable que delega em [P2PEngine.feedVod]. */
class P2PEngineVodFeeder(private val alive: () -> Boolean, private val cursor: AtomicLong, private val tailFrom: Long, private val queue: ConcurrentLinkedQueue<Any?>, private val info: P2PEngine.VodInfo) : Runnable {
    override fun run() {
        P2PEngine.feedVod(
            alive = alive,
            cursor = cursor,
            tailFrom = tailFrom,
            queue = queue,
            info = info,
        )
    }
}
