package com.zendevio.app

import android.content.Context
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

/**
 * Escala o pôster para cobrir a view, alinhado ao topo e centralizado na
 * horizontal; corta só a base e as laterais.
 */
class RecorteTopo @JvmOverloads constructor(
        ctx: Context, attrs: AttributeSet? = null) : AppCompatImageView(ctx, attrs) {
    /**
     * The imageMatrix set in ajustar only takes effect under ScaleType.MATRIX.
     */
    init { scaleType = ImageView.ScaleType.MATRIX }

    /**
     * Recalculates after super so width and height hold the new size.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val m = super.setFrame(l, t, r, b)
        ajustar()
        return m
    }

    override fun setImageDrawable(d: Drawable?) {
        super.setImageDrawable(d)
        ajustar()
    }

    private fun ajustar() {
        val d = drawable ?: return
        val w = width
        val h = height
        // Before layout the size is zero, so there is nothing to fit yet.
        if (w == 0 || h == 0 || d.intrinsicWidth <= 0) return
        // The larger ratio makes the image cover the view: a 300x400 view with a 600x600 image
        // gives scale 0.667, a 400x400 image, and x offset -50.
        val escala = maxOf(w.toFloat() / d.intrinsicWidth, h.toFloat() / d.intrinsicHeight)
        imageMatrix = Matrix().apply {
            setScale(escala, escala)
            postTranslate((w - d.intrinsicWidth * escala) / 2f, 0f) // topo (y=0), centraliza X
        }
    }
}
