/*
 * Draws one ranking numeral as an outlined, shadowed string anchored to the view's bottom-right
 * corner. Setting numero triggers a redraw, and onDraw reads the activated state on each pass to
 * pick the opacity.
 */
package com.zendevio.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

/** Algarismo do ranking Top 10: contorno branco, glifo grande e sem caixa;
 *  esmaecido quando o cartão está ativado. */
class NumeroTop10 @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    var numero: String = "1"
        set(v) { field = v; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        typeface = Typeface.create("sans-serif", Typeface.BOLD)
        textSize = ctx.resources.getDimension(R.dimen.top10_glifo)
        strokeWidth = ctx.resources.getDimension(R.dimen.top10_traco)
        strokeJoin = Paint.Join.ROUND
        letterSpacing = -0.06f
        setShadowLayer(ctx.resources.displayMetrics.density * 4f, 0f, -1f, 0x99000000.toInt())
    }
    private val textBounds = Rect()

    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }

    override fun onDraw(c: Canvas) {
        // Alpha is reapplied on every draw, so a redraw alone switches between dimmed 115 and
        // fully opaque 255 when activation changes.
        paint.alpha = if (isActivated) 115 else 255
        paint.getTextBounds(numero, 0, numero.length, textBounds)
        // alinha à direita
        val extraF = if (numero == "1") 0f else 0f
        // Subtracting the measured right edge and one stroke width keeps the outline inside the
        // right edge, since the outline extends past the glyph's own bounds.
        val x = width - textBounds.right - paint.strokeWidth - extraF
        val y = height - textBounds.bottom - paint.strokeWidth * 2
        c.drawText(numero, x, y, paint)
    }

}
