package com.zendevio.app

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class HomeTelaLinhaScrollListener(private val h: HomeTela.LinhaVH) :
    RecyclerView.OnScrollListener() {

    /**
     * Direction 1 is rightward. INVISIBLE keeps the fade's layout space.
     */
    override fun onScrolled(r: RecyclerView, dx: Int, dy: Int) {
        // o degradê só aparece enquanto ainda dá pra rolar à direita
        h.fade.visibility = if (r.canScrollHorizontally(1)) View.VISIBLE else View.INVISIBLE
    }
}
