package com.zendevio.app

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.ImageView
import coil.dispose
import coil.load

/**
 * Arte + núcleo do nome de exibição.
 *
 * Centraliza o nome limpo (Qualidade.kt), a sigla e o gradiente de capa, e
 * descarrega a imagem de verdade no ImageView via Coil. A foto só é mostrada
 * quando a URL existe E carrega; se faltar/der erro, fica a cor de fundo.
 */
object Arte {

    // Pares de cores (início, fim) dos gradientes de capa.
    private val PARES = intArrayOf(
        0xFF1F3B73.toInt(), 0xFF0E1A33.toInt(),   // azul
        0xFF5B2A86.toInt(), 0xFF26123D.toInt(),   // roxo
        0xFF7A2E2E.toInt(), 0xFF2E1111.toInt(),   // vinho
        0xFF1E5E4E.toInt(), 0xFF0B2620.toInt(),   // verde
        0xFF8A5A14.toInt(), 0xFF3A2506.toInt(),   // âmbar
        0xFF2B4C5E.toInt(), 0xFF101E26.toInt()    // petróleo
    )

    /** Cor estável por seed (nome/id). */
    fun gradiente(seed: String, raio: Float = 0f): GradientDrawable {
        val i = (seed.hashCode() and 0x7fffffff) % (PARES.size / 2)
        return GradientDrawable(
            GradientDrawable.Orientation.TL_BR,
            intArrayOf(PARES[i * 2], PARES[i * 2 + 1])
        ).apply { cornerRadius = raio }
    }

    /** Nome limpo principal para o usuário. */
    fun nome(t: String): String = Qualidade.de(t).base

    /** Selo técnico de qualidade. */
    fun selo(t: String): String? = Qualidade.de(t).selo

    // ---- Nome de exibição refinado ----
    // Remove marcadores técnicos do NOME, deixando um título mais limpo e consistente.
    private val TECNICOS = setOf(
        "HD", "FHD", "FULL", "UHD", "4K", "SD", "H265", "HEVC",
        "H264", "1080P", "720P", "HDR", "DUB", "DUBLADO", "LEG", "LEGENDADO"
    )
    private fun nomeSemMarca(t: String): String {
        // Normaliza o nome antes de separar as palavras.
        val s = t.replace(Regex("[._]+"), " ").replace(Regex("[\\[\\]()|]"), " ")
        val palavras = s.trim().split(Regex("\\s+")).toMutableList()
        // Remove marcadores técnicos que ficaram no fim do nome.
        while (palavras.size > 1 && TECNICOS.contains(palavras.last().uppercase().trim(*charArrayOf('-', ':', '·'))))
            palavras.removeAt(palavras.size - 1)
        return palavras.joinToString(" ").trim().trim(*charArrayOf('-', ':', '·')).trim().ifBlank { t.trim() }
    }

    /** Extrai um ano do nome, se houver. */
    fun ano(t: String): String? =
        Regex("(?<!\\d)((?:19|20)\\d{2})(?!\\d)").find(t)?.groupValues?.get(1)

    /** Iniciais a partir do nome JÁ LIMPO (para a sigla de capa). */
    fun iniciais(t: String): String {
        val palavras = Regex("\\s+").split(nomeSemMarca(t).replace(Regex("[^\\p{L}\\p{N}\\s]"), " "))
            .filter { it.isNotBlank() && !TECNICOS.contains(it.uppercase()) && it.lowercase() != "de" }
        return palavras.take(2).joinToString("") { it.take(1).uppercase() }
            .ifBlank { t.take(2).uppercase() }
    }

    /**
     * Mostra a foto se [url] existir; o [fallback] recebe o gradiente e só o perde
     * quando a foto carrega em CENTER_CROP.
     */
    fun carregar(
        img: ImageView, url: String?, fallback: View?, titulo: String, raio: Float = 0f
    ) {
        // Base sempre com a cor do gradiente.
        fallback?.background = gradiente(titulo, raio)
        if (url.isNullOrBlank()) { img.dispose(); img.setImageDrawable(null); return }
        img.load(url) {
            crossfade(150)
            listener(
                onSuccess = { _, _ -> if (img.scaleType == ImageView.ScaleType.CENTER_CROP) fallback?.background = null },
                onError = { _, _ -> img.setImageDrawable(null) }
            )
        }
    }
}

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
