package com.zendevio.app.p2p

import com.zendevio.app.Api
import com.zendevio.app.Config
import com.zendevio.app.Stub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The second peer of P2PEngineTest, run in its own JVM (P2PEngine is one per process): it joins
 * the channel given in par.canal, reads its playlist and segments as the player would, and prints
 * its counters until par.ms has passed. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class OutroPar {
    @Test
    fun semear() {
        Stub.use(); Api.loadConfig()
        Config.player = Config.player.copy(transport = System.getProperty("par.transporte", "udp"))
        val ch = System.getProperty("par.canal")
        val local = P2PEngine.start(RuntimeEnvironment.getApplication(), ch, Api.playUrl("live", ch))
        val fim = System.currentTimeMillis() + System.getProperty("par.ms").toLong()
        while (System.currentTimeMillis() < fim) {
            lerSegmentos(local)
            println("PAR peers=${P2PEngine.peers} up=${P2PEngine.upBytes} inv=${P2PEngine.inventory().size}")
            Thread.sleep(500)
        }
        P2PEngine.stop()
    }
}
