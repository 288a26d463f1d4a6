package com.zendevio.app.player

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.upstream.DefaultAllocator
import com.zendevio.app.Config

/**
 * Pré-buffer no VOD (filmes/séries).
 *
 * Buffers mínimo/máximo e start-gate vêm da config do player; em rede
 * lenta o start-gate sobe pra pelo menos 1.5s.
 */
@OptIn(UnstableApi::class)
class VodLoad private constructor(min: Int, max: Int, start: Int, reb: Int)
    : DefaultLoadControl(
        DefaultAllocator(true, 64 * 1024),
        min, max, start, reb,
        DefaultLoadControl.DEFAULT_TARGET_BUFFER_BYTES,
        false, 0, false
    ) {

    /** Quando ON, shouldContinueLoading carrega até ter 3 segundos de
     *  buffer adiante, ignorando o critério padrão. */
    @Volatile var held: Boolean = false

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // While held, the default load criteria are bypassed, and loading stops once 3 s are
        // buffered ahead.
        return if (held) {
            // Durante held, carrega até ter HELD_US de buffer adiante.
            parameters.bufferedDurationUs < HELD_US
        } else {
            super.shouldContinueLoading(parameters)
        }
    }

    companion object {
        /** 3s de buffer enquanto held. */
        private const val HELD_US = 3_000_000L

        /** Monta o control a partir da config do player. O
         *  start-gate sobe (mín. 1.5s) quando slow. */
        fun create(slow: Boolean): VodLoad {
            val c = Config.player
            val start = if (slow) maxOf(1500, c.vodStartMs) else c.vodStartMs
            // Ordering keeps start ≤ reb ≤ min ≤ max, which DefaultLoadControl checks at
            // construction. Example: slow, vodStartMs 800, vodRebufferMs 1000, minSec 1, maxSec 30
            // gives start 1500, reb 1500, min 1500, max 30000.
            val reb = maxOf(start, c.vodRebufferMs)
            val min = maxOf(c.minSec * 1000, reb)
            return VodLoad(min, maxOf(min, c.maxSec * 1000), start, reb)
        }
    }
}
