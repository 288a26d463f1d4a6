package com.zendevio.app

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.common.Format
import java.util.Locale

/**
 * Medidor de conexão: aparelhos conectados, Mbps e uma nota de 0 a 100,
 * mostrada também em cinco bolinhas coloridas.
 */
class Medidor(private val raiz: View, private val alvoBufferMs: Long) {

    private val pares: TextView = raiz.findViewById(R.id.medPares)
    private val mbpsTxt: TextView = raiz.findViewById(R.id.medMbps)
    private val notaTxt: TextView = raiz.findViewById(R.id.medNota)
    private val bolinhas: LinearLayout = raiz.findViewById(R.id.medBolinhas)

    /**
     * -1 means no sample yet.
     */
    private var nota = -1.0            // suavizada: ela "vai", não pula
    private var mbps = -1.0
    private val travadas = ArrayDeque<Long>()   // travadas do último minuto
    /**
     * 0 matches no band color, so the first visible call always paints the dots.
     */
    private var corAtual = 0
    private var cheiasAtual = -1

    private val pontos = run {
        val densidade = raiz.resources.displayMetrics.density
        List(5) { i ->
            View(raiz.context).also { v ->
                val lp = LinearLayout.LayoutParams((8 * densidade).toInt(), (8 * densidade).toInt())
                if (i > 0) lp.marginStart = (3 * densidade).toInt()
                bolinhas.addView(v, lp)
            }
        }
    }

    fun travou() { travadas.addLast(System.currentTimeMillis()) }

    /**
     * Recalcula a nota e, se o medidor está visível, atualiza a tela.
     *
     * [baixando]: o P2P ainda está baixando. Sem download e com mais de 2s de buffer,
     * reserva e folga contam como cheias.
     */
    fun atualizar(parceiros: Int, mbpsAgora: Double, bufferMs: Long, bitrateBps: Int, baixando: Boolean = true) {
        val agora = System.currentTimeMillis()
        // Stalls are appended in time order, so the oldest is always at the front.
        while (travadas.isNotEmpty() && agora - travadas.first() > 60_000) travadas.removeFirst()

        val cheio = !baixando && bufferMs > 2000
        // The first sample is taken as is, then averaged 60/40, so 10 Mbps followed by a 5 Mbps
        // sample gives 8. With a full buffer and no download, samples of 0.05 or less are ignored
        // so idling does not pull the average down.
        mbps = if (mbps < 0) mbpsAgora else if (mbpsAgora > 0.05 || !cheio) mbps * 0.6 + mbpsAgora * 0.4 else mbps
        val reserva = if (cheio) 1.0 else (bufferMs.toDouble() / alvoBufferMs).coerceIn(0.0, 1.0)
        val folga = if (cheio) 1.0 else {
            // Headroom over the stream bitrate: 6 Mbps on a 4,000,000 bps stream gives 0.5. Twice
            // the bitrate or more gives 1.
            if (bitrateBps > 0) (mbps * 1_000_000 / bitrateBps - 1).coerceIn(0.0, 1.0)
            else (mbps / 8.0).coerceIn(0.0, 1.0)   // sem bitrate conhecido: referência de 8 Mbps
        }
        // Each stall in the last minute costs 25 points, so reserva 1, folga 0.5 and one stall
        // give 50.
        val bruta = (100 * (0.5 * reserva + 0.5 * folga) - travadas.size * 25).coerceIn(0.0, 100.0)
        // Suavizada para a nota não tremer.
        nota = if (nota < 0) bruta else nota * 0.7 + bruta * 0.3

        // nota and mbps keep updating while hidden, so the values are current when the meter
        // reappears.
        if (!raiz.isShown) return   // invisível não paga pintura

        pares.text = parceiros.toString()
        mbpsTxt.text = String.format(Locale("pt", "BR"), "%.1f Mbps", mbps)
        val n = nota.toInt()
        notaTxt.text = n.toString()

        // Verde/âmbar/vermelho pela faixa da nota; só repinta quando cor ou bolinhas mudam.
        val cor = when { n >= 80 -> 0xFF4ADE80.toInt(); n >= 50 -> 0xFFFACC15.toInt(); else -> 0xFFF87171.toInt() }
        // One dot per 20 points, rounded: 50 gives 2.5, which rounds to 3.
        val cheias = Math.round(n / 20f).coerceIn(0, 5)
        if (cor != corAtual || cheias != cheiasAtual) {
            corAtual = cor; cheiasAtual = cheias
            pontos.forEachIndexed { i, v ->
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(if (i < cheias) cor else 0x40FFFFFF)
                }
            }
        }
        raiz.contentDescription = "$parceiros aparelhos conectados, ${mbpsTxt.text}, conexão $n de 100"
    }

    companion object {
        /** Primeiro bitrate positivo do formato (médio, nominal, pico), ou -1. */
        fun bitrate(f: Format?): Int =
            listOf(f?.averageBitrate, f?.bitrate, f?.peakBitrate).firstOrNull { it != null && it > 0 } ?: -1
    }
}
