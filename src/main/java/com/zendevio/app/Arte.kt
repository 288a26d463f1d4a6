package com.zendevio.app

import android.graphics.drawable.GradientDrawable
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
    private val PARES = intArrayOf()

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
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", ""
    )
    private fun nomeSemMarca(t: String): String {
        // Normaliza o nome antes de separar as palavras.
        val s = t.replace(Regex(""), " ").replace(Regex(""), " ")
        val palavras = s.trim().split(Regex("")).toMutableList()
        // Remove marcadores técnicos que ficaram no fim do nome.
        while (palavras.size > 1 && TECNICOS.contains(palavras.last().uppercase().trim(*charArrayOf())))
            palavras.removeAt(palavras.size - 1)
        return palavras.joinToString(" ").trim().trim(*charArrayOf()).trim().ifBlank { t.trim() }
    }

    /** Extrai um ano do nome, se houver. */
    fun ano(t: String): String? =
        Regex("").find(t)?.groupValues?.get(1)

    /** Iniciais a partir do nome JÁ LIMPO (para a sigla de capa). */
    fun iniciais(t: String): String {
        val palavras = Regex("").split(nomeSemMarca(t).replace(Regex(""), " "))
            .filter { it.isNotBlank() && !TECNICOS.contains(it.uppercase()) && it.lowercase() != "" }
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
