@file:JvmName("ArteKt")

package com.zendevio.app

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import coil.dispose
import coil.load

/**
 * Carrega a logo em [img]. A [sigla] aparece quando não há link ou a imagem
 * falha, e fica oculta enquanto a foto carrega.
 */
fun carregarLogo(img: android.widget.ImageView, url: String?, sigla: android.view.View?) {
    if (url.isNullOrBlank()) { img.dispose(); img.setImageDrawable(null); sigla?.visibility = android.view.View.VISIBLE; return }
    sigla?.visibility = android.view.View.INVISIBLE
    img.load(url) {
        crossfade(120)
        listener(
            onError = { _, _ -> img.setImageDrawable(null); sigla?.visibility = android.view.View.VISIBLE }
        )
    }
}

/**
 * HINT de teclas sem ImageSpan: cada par (tecla, ação) vira um chip de texto com
 * FUNDO, COR e negrito inline (BackgroundColorSpan/ForegroundColorSpan/StyleSpan)
 * para a tecla, seguido do rótulo da ação. Ex.:
 *   keyChips("OK","ASSISTIR", "◀","VOLTAR")
 */
fun keyChips(vararg pares: String): CharSequence {
    val sb = SpannableStringBuilder()
    val fundo = 0x33FFFFFF          // branco translúcido (chip da tecla)
    val corChip = 0xFFEEF2F8.toInt() // texto da tecla (claro)
    for (i in pares.indices step 2) {
        if (i > 0) sb.append("    ")
        val aK = sb.length; sb.append(" " + pares[i] + " "); sb.setSpan(BackgroundColorSpan(fundo), aK, sb.length, 0); sb.setSpan(ForegroundColorSpan(corChip), aK, sb.length, 0); sb.setSpan(StyleSpan(Typeface.BOLD), aK, sb.length, 0)
        sb.append(" ").append(pares[i + 1])
    }
    return sb
}
