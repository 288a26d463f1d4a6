/*
 * Paints the text with a diagonal gradient from Ui.MARCA to Ui.MARCA2. The gradient is rebuilt on
 * each size change, so it spans the view from top-left to bottom-right, and CLAMP holds the end
 * colours.
 */
package com.zendevio.app

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Número com gradiente laranja-amarelo no próprio texto, via Shader. */
class Numeral @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(ctx, attrs) {

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        paint.shader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            Ui.MARCA, Ui.MARCA2, Shader.TileMode.CLAMP
        )
    }
}
