package com.zendevio.app

import android.widget.ImageView

/** esconde a arte antiga e a devolve ao estado de repouso */
internal class HomeTelaArteRunnable(private val velha: ImageView) : Runnable {

    override fun run() {
        velha.alpha = 0f
        // Stops any running animation before the properties are reset.
        velha.animate().cancel()
        velha.scaleX = 1f
        velha.scaleY = 1f
        velha.translationX = 0f
    }
}
