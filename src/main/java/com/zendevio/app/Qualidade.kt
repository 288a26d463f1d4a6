package com.zendevio.app

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

/**
 * Quebra o nome do filme em [base] (título, sem a qualidade) + [selo]
 * ("FHD²","H265","4K","FHD² H265"), para a qualidade ficar num chip à parte.
 * Lida com:
 *  - qualidade como palavra solta: "(2024) FULL HD", "WWW.X.COM FULL HD H265"
 *  - qualidade entre colchetes/parênteses: "Filme [FHD]"
 *  - codec H265/HEVC: "FHD [H265]" (às vezes o codec vem SOZINHO, sem a palavra qualidade)
 *  - sobrescrito: "Filme FHD²" ou "Filme FHD2"
 * Detecção intencionalmente estrita contra falso-positivo.
 */
object Qualidade {

    data class Nome(val base: String, val selo: String?)

    /**
     * The "2" counts as superscript only when a space, a closing bracket or the end follows it, so
     * a number like "HD2024" is not read as "HD²".
     */
    private const val Q = "(full\\s*hd|fhd|uhd|4k|hd|sd)(²|2(?=$|[\\s\\])]))?"
    private const val CODEC = "(?:\\s*[\\[(]?\\s*(h\\.?265|hevc)\\s*[\\])]?)"

    // qualidade ENTRE colchetes [FHD]/[FULL HD²]/(SD)/(HD)/(4K) — MAIS forte, vence
    // uma palavra solta no nome (ex.: "(2024) ... [FHD]" -> FHD, não SD).
    private val COLCHETE = Regex("""[\[(]\s*$Q\s*[\])]$CODEC?""", RegexOption.IGNORE_CASE)
    // qualidade (+sup-2/codec) como PALAVRA com bordas ("SITE FULL HD", "WWW.X FULL HD H265")
    private val PALAVRA =
        Regex("""(^|[\s|:\-])$Q$CODEC?(?=$|[\s|:\-)\]])""", RegexOption.IGNORE_CASE)
    // SO codec [H265]/H265/HEVC (sem a palavra Full HD) — marca o selo sem descartar o nome
    private val SO_CODEC = Regex("""$CODEC(?=$|\s)""", RegexOption.IGNORE_CASE)

    // Resultado memoizado por nome.
    private val cache = ConcurrentHashMap<String, Nome>()

    /**
     * Q only admits these tokens, so only "sd" reaches the else branch.
     */
    private fun rotulo(tok: String): String =
        when (tok.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "")) {
            "fullhd", "fhd" -> "FHD"; "hd" -> "HD"; "4k", "uhd" -> "4K"; else -> "SD"
        }

    /**
     * Collapses spaces, drops spaces before ")" or "]", then strips trailing separators left after
     * the cut.
     */
    private fun arruma(s: String): String =
        s.replace("\\s{2,}".toRegex(), " ").replace("\\s+([)\\]])".toRegex(), "$1")
            .replace("[\\s|:\\-]+$".toRegex(), "").trim()

    fun de(nome: String): Nome = cache.getOrPut(nome) {
        val raw = nome
        // Bracketed quality is tried first and beats a loose word; bare codec comes last.
        tenta(raw, COLCHETE, palavra = false)
            ?: tenta(raw, PALAVRA, palavra = true)
            ?: run {
                // só codec, sem palavra qualidade: remove o token e marca H265
                val m = SO_CODEC.find(raw)
                if (m != null) {
                    val cortado = arruma(raw.substring(0, m.range.first) + raw.substring(m.range.last + 1))
                    // HEVC also becomes "H265".
                    Nome(cortado.ifEmpty { raw.trim() }, "H265")
                } else Nome(raw.trim(), null)
            }
    }

    private fun tenta(raw: String, re: Regex, palavra: Boolean): Nome? {
        // The last match wins, so a quality-like word earlier in the title is kept.
        val m = re.findAll(raw).lastOrNull() ?: return null   // usa a última ocorrência
        val g = m.groupValues
        // grupos: 1=prefixo (só palavra)  2=Q  3=sup2  4=codec
        val pre = if (palavra) g[1] else ""                   // 1 = prefixo é parte casada que PRESERVA
        // COLCHETE has no prefix group, so its groups sit one index lower than PALAVRA's.
        val qTok = if (palavra) g[2] else g[1]
        val sup = if (palavra) g[3] else g[2]
        val codec = if (palavra) g[4] else g[3]
        var selo = rotulo(qTok) + (if (sup.isNotEmpty()) "²" else "") + (if (codec.isNotEmpty()) " H265" else "")
        // The prefix separator stays and arruma trims it: "Filme FULL HD H265" gives base "Filme"
        // and selo "FHD H265".
        val cortado = arruma(raw.substring(0, m.range.first + pre.length) + " " + raw.substring(m.range.last + 1))
        // If the cut leaves nothing, the whole trimmed name stays as base.
        return Nome(cortado.ifEmpty { raw.trim() }, selo)
    }
}
