package com.zendevio.app

import android.animation.AnimatorInflater
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Peças compartilhadas pelas telas de detalhe: metadados, sinopse, trailers,
 * linha de coleção e a navegação por teclado entre as linhas da página ([Linhas]).
 */
object Detalhe {

    // ---- Conversões ----

    // Valores vazios que chegam como texto ("null", "0", "00:00"...) viram null.
    fun limpo(v: String?): String? =
        v?.trim()?.takeIf { it.isNotEmpty() && it !in listOf("null", "0", "0.0", "00:00:00", "00:00") }

    /** Linha de metadados: "★ 8,2   •   2024   •   Ação   •   1 h 24". */
    fun meta(rating: String?, ano: String?, genero: String?, duracao: String?): String {
        val nota = nota(rating)?.let { "★ $it" }
        // Keeps the year from a full date: "2024-05-01" becomes "2024".
        val a = limpo(ano)?.take(4)
        // Only the first genre is kept, so "Ação, Drama" and "Ação/Drama" both give "Ação".
        val g = limpo(genero)?.split(",", "/")?.firstOrNull()?.trim()
        val d = limpo(duracao)?.let(::tempo)
        // A blank genre, as from ",Drama", is dropped here.
        return listOfNotNull(nota, a, g, d).filter { it.isNotBlank() }.joinToString("   •   ")
    }

    /** Nota com uma casa decimal no formato brasileiro; zero, vazia ou inválida vira null. */
    fun nota(r: String?): String? {
        // The comma is turned into a dot so "8,2" parses. Zero and negative values become null.
        // Output uses a decimal comma, so "7" becomes "7,0".
        val n = limpo(r)?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: return null
        return "%.1f".format(Locale("pt", "BR"), n)
    }

    /** "00:42:00" (duração da info da série) vira "42 min"; passa o resto adiante. */
    fun tempo(s: String): String {
        val p = s.split(":").mapNotNull { it.trim().toIntOrNull() }
        // Three parts are read as h:m:s and two parts as their first number, in minutes.
        // "01:24:00" becomes 84 and then "1 h 24". Parts that are not numbers are dropped before
        // counting.
        val min = when (p.size) { 3 -> p[0] * 60 + p[1]; 2 -> p[0]; 1 -> p[0]; else -> return s }
        return minutos(min)
    }

    /**
     * Examples: 84 gives "1 h 24", 65 gives "1 h 05", 60 gives "1 h" and 42 gives "42 min".
     */
    fun minutos(min: Int): String =
        if (min >= 60) "${min / 60} h" + (if (min % 60 > 0) " %02d".format(min % 60) else "")
        else "$min min"

    // ---- Fundo com pôster + escurecimento ----

    fun fundo(a: Activity, url: String?, seed: String) {
        a.findViewById<View>(R.id.dScrim)?.background = Ui.scrimDetalhe()
        Arte.carregar(a.findViewById<ImageView>(R.id.dBack), url, a.findViewById(R.id.dFallback), seed)
    }

    // ---- Chips de metadados ----

    /**
     * A linha de informação do topo, montada à mão em vez de pelo [meta] porque
     * cada pedaço precisa do próprio estilo: a nota em âmbar, o tipo em cinza.
     * Os `•` entre eles são separadores decorativos.
     */
    fun preencherMeta(
        a: Activity, assistido: Boolean, classificacao: String?, ano: String?,
        nota: String?, tipo: String, duracao: String?, generos: List<String>,
        selo: String? = null,
    ) {
        val box = a.findViewById<LinearLayout>(R.id.detMeta) ?: return
        box.removeAllViews()
        // Tamanho do texto em sp, a partir da dimensão em px
        val tam = a.resources.getDimension(R.dimen.det_meta) / a.resources.displayMetrics.scaledDensity
        fun ponto() {
            // No separator goes before the first chip.
            if (box.childCount <= 0) return
            box.addView(texto(a, "•", tam, 0xFF6F7A8E.toInt())
                    .apply { setPadding(Ui.dp(a, 7f), 0, Ui.dp(a, 7f), 0) })
        }

        if (assistido) {
            ponto(); box.addView(texto(a, "✓ Assistido", tam, 0xFF5FE08A.toInt()))
        }

        limpo(classificacao)?.let { c ->
            ponto()
            val s = Ui.dim(a, R.dimen.det_selo)
            box.addView(TextView(a).apply {
                text = c; gravity = Gravity.CENTER
                // Only the "12" rating gets dark text. Every other rating is white.
                setTextColor(if (c == "12") 0xFF1D1815.toInt() else Color.WHITE)
                textSize = 0.85f * tam
                typeface = Typeface.DEFAULT_BOLD
                background = Ui.vidro(a, Ui.corClassificacao(c), 4f)
                contentDescription = "Classificação $c"
            }, LinearLayout.LayoutParams(s, s))
        }
        limpo(ano)?.let { ponto(); box.addView(texto(a, it.take(4), tam, 0xFFCFD6E6.toInt())) }
        this.nota(nota)?.let { ponto(); box.addView(texto(a, "★ $it", tam, 0xFFE8B84B.toInt(), true)) }
        // The type is always shown, so every chip after it has something to follow.
        ponto(); box.addView(texto(a, tipo, tam, 0xFFCFD6E6.toInt()))
        limpo(duracao)?.let { ponto(); box.addView(texto(a, it, tam, 0xFFCFD6E6.toInt())) }
        // The badge and genre chips skip the separator and use a start margin instead.
        selo?.let {
            box.addView(texto(a, it, tam * 0.9f, Color.WHITE, true).apply {
                setBackgroundResource(R.drawable.chip_genero)
                setPadding(Ui.dp(a, 7f), Ui.dp(a, 1.5f), Ui.dp(a, 7f), Ui.dp(a, 2f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = Ui.dp(a, 9f) })
        }
        // Blank genres are removed before the limit, so up to three real genres show.
        generos.filter { it.isNotBlank() }.take(3).forEach { g ->
            box.addView(texto(a, g, tam * 0.9f, 0xFFE6EBF3.toInt()).apply {
                setBackgroundResource(R.drawable.chip_genero)
                setPadding(Ui.dp(a, 8f), Ui.dp(a, 1.5f), Ui.dp(a, 8f), Ui.dp(a, 2f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = Ui.dp(a, 9f) })
        }
    }

    private fun texto(a: Activity, t: String, sp: Float, cor: Int, negrito: Boolean = false): TextView =
        TextView(a).apply {
            text = t; textSize = sp; setTextColor(cor); setSingleLine(true)
            if (negrito) typeface = Typeface.DEFAULT_BOLD
        }

    // ---- Sinopse ----

    /** Preenche a sinopse; sem texto mostra um aviso em cor apagada. */
    fun sinopse(a: Activity, txt: String?, carregando: Boolean) {
        val t = a.findViewById<TextView>(R.id.detSinopse) ?: return
        // Enquanto a API não respondeu, reserva o espaço com um fundo translúcido.
        if (carregando) {
            // Two line breaks make the placeholder three lines tall.
            t.text = "\n\n"; t.setBackgroundColor(0x14FFFFFF); return
        }
        // Clears the translucent placeholder left by the loading state.
        t.background = null
        t.text = limpo(txt) ?: "Sem sinopse disponível para este título."
        t.setTextColor(if (limpo(txt) == null) 0xFF959EB2.toInt() else 0xFFDFE5EE.toInt())
    }

    // ---- Trailers ----

    /** Infla o painel de trailers (se ainda for um ViewStub), lista os vídeos e foca o primeiro. */
    fun trailers(a: Activity, nome: String, videos: List<Api.Video>) {
        // After its first inflate the ViewStub is no longer in the layout, so later calls skip
        // this step and reuse the panel.
        a.findViewById<ViewStub>(R.id.trailersStub)?.inflate()
        val painel = a.findViewById<View>(R.id.trailers) ?: return
        val rv = a.findViewById<RecyclerView>(R.id.trLista)
        a.findViewById<TextView>(R.id.trNome).text = nome
        rv.layoutManager = Ui.Centraliza(a)
        rv.itemAnimator = null
        Foco.holofote(rv)
        rv.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = videos.size

            override fun onCreateViewHolder(p: ViewGroup, t: Int) =
                object : RecyclerView.ViewHolder(LayoutInflater.from(a).inflate(R.layout.item_video, p, false)) {}

            override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
                val v = videos[pos]
                val iv = h.itemView
                iv.findViewById<View>(R.id.vdFundo).background = Arte.gradiente(v.key)
                iv.findViewById<ImageView>(R.id.vdImg).load("https://img.youtube.com/vi/${v.key}/hqdefault.jpg") {
                    crossfade(150)
                }
                iv.findViewById<TextView>(R.id.vdNome).text = v.name.ifBlank { "Trailer" }
                // Known video types get Portuguese labels. Unknown types are shown as received.
                iv.findViewById<TextView>(R.id.vdTipo).text = when (v.type) {
                    "Trailer" -> "Trailer"
                    "Teaser" -> "Teaser"
                    "Clip" -> "Cena"
                    "Featurette" -> "Bastidores"
                    else -> v.type
                }
                iv.setOnClickListener { abrirYoutube(a, v.key) }
            }
        }
        painel.visibility = View.VISIBLE
        // Posted so the first item is focused after the list has laid out its children.
        rv.post { Ui.focarItem(rv, 0) }
    }

    fun trailersAberto(a: Activity): Boolean = a.findViewById<View>(R.id.trailers)?.visibility == View.VISIBLE

    fun fecharTrailers(a: Activity, voltarPara: View?) {
        a.findViewById<View>(R.id.trailers)?.visibility = View.GONE
        voltarPara?.requestFocus()   // devolve o foco ao botão de origem
    }

    /** Abre o trailer no app do YouTube; sem ele, tenta o navegador; sem nenhum, avisa. */
    internal fun abrirYoutube(a: Activity, key: String) {
        val app = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:$key"))
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=$key"))
        try {
            // startActivity throws when no app handles the URI. Each catch then falls back to the
            // next option.
            a.startActivity(app)
        } catch (e: Exception) {
            try {
                a.startActivity(web)
            } catch (e: Exception) {
                Ui.aviso(a, "Instale o YouTube para ver o trailer")
            }
        }
    }

    // ---- Coleção (a saga) ----

    /**
     * Linha com os outros títulos da coleção do título atual; não aparece
     * quando não há outros. Cada card abre o detalhe do título clicado.
     */
    fun colecao(a: Activity, nome: String, itens: List<Api.RowCard>, idAtual: String) {
        val rv = a.findViewById<RecyclerView>(R.id.dColecao) ?: return
        val lista = itens.filter { it.id != idAtual }   // o atual já é o banner do topo
        // With no other titles, the heading and the list keep whatever visibility they already
        // had.
        if (lista.isEmpty()) return

        a.findViewById<TextView>(R.id.dColTitle).apply {
            text = "Faz parte de: " + nome.removeSuffix(" - Coleção").removeSuffix(": Coleção")
            visibility = View.VISIBLE
        }
        rv.visibility = View.VISIBLE
        rv.layoutManager = Ui.AncoraEsquerda(a)
        rv.itemAnimator = null
        Foco.holofote(rv)
        Ui.focadoPorCima(rv)
        // Espaço entre os cards (o primeiro fica encostado à esquerda).
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, st: RecyclerView.State) {
                // The first card, and any view with no adapter position (-1), gets no left gap.
                if (parent.getChildAdapterPosition(v) > 0)
                    out.left = Ui.dim(a, R.dimen.linha_gap)
            }
        })
        rv.adapter = PosterLegendaAdapter(a, lista) { abrirNoLugar(a, it) }
    }

    /** Abre o detalhe do card (série ou filme) e fecha a tela atual. */
    fun abrirNoLugar(a: Activity, c: Api.RowCard) {
        val op = Intent(a, if (c.kind == "series") SeriesDetailActivity::class.java
            else VodDetailActivity::class.java).putExtra("id", c.id)
        a.startActivity(op)
        // Closing this screen keeps the back stack from growing with each title opened from the
        // collection.
        a.finish()
    }

    /** Alterna o título na "Minha lista" em segundo plano e avisa o resultado. */
    fun favoritar(a: Activity, c: Api.RowCard) {
        // Any kind other than "series" is treated as "vod".
        val kind = if (c.kind == "series") "series" else "vod"
        thread {
            try {
                // This reads the current state and writes its opposite. The value setFav returns
                // chooses the message: true means added, false means removed.
                val ok = Api.setFav(kind, c.id, !Api.isFav(kind, c.id))
                // The result is shown on the UI thread because the network call runs on a worker
                // thread.
                a.runOnUiThread {
                    Ui.aviso(a, if (ok) "“${Arte.nome(c.title)}” na Minha lista" else "Removido da Minha lista")
                }
            } catch (e: Exception) {
                a.runOnUiThread { Ui.aviso(a, "Não foi possível agora. Tente de novo.") }
            }
        }
    }

    /** Cards de pôster com legenda embaixo. */
    class PosterLegendaAdapter(
        val a: Activity, val itens: List<Api.RowCard>,
        val abrir: (Api.RowCard) -> Unit,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = itens.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val ctx = a
            val box = LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; clipChildren = false
                layoutParams = ViewGroup.LayoutParams(Ui.dim(ctx, R.dimen.colecao_w),
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            val card = LayoutInflater.from(ctx).inflate(R.layout.item_poster, box, false).apply {
                layoutParams = LinearLayout.LayoutParams(Ui.dim(ctx, R.dimen.colecao_w),
                    Ui.dim(ctx, R.dimen.colecao_h))
                stateListAnimator = AnimatorInflater.loadStateListAnimator(ctx, R.animator.foco)
                Ui.pivoEsquerda(this)   // pivô à esquerda
                findViewById<View>(R.id.cardName).visibility = View.GONE
            }
            box.addView(card)
            box.addView(TextView(ctx).apply {
                id = R.id.cardSub; setTextColor(0xFFCBD3E2.toInt())
                textSize = ctx.resources.getDimension(R.dimen.legenda_txt) / ctx.resources.displayMetrics.scaledDensity
                maxLines = 2; ellipsize = TextUtils.TruncateAt.END
                setPadding(0, Ui.dp(ctx, 8f), 0, 0)
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Linha secundária do card (c.sub), escondida quando vazia.
            box.addView(TextView(ctx).apply {
                id = R.id.cardHora; setTextColor(0xFF8F99AB.toInt())
                textSize = ctx.resources.getDimension(R.dimen.txt_peq) / ctx.resources.displayMetrics.scaledDensity
                setSingleLine(true); ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            return object : RecyclerView.ViewHolder(box) {}
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val c = itens[pos]
            // The cast and getChildAt(0) rely on onCreateViewHolder building a LinearLayout with
            // the poster card as its first child.
            val box = h.itemView as LinearLayout
            val card = box.getChildAt(0)
            card.findViewById<TextView>(R.id.cardInitials).text = Arte.iniciais(c.title)
            Arte.carregar(card.findViewById(R.id.cardImg), c.img, card.findViewById(R.id.cardFallback), c.title)
            card.findViewById<View>(R.id.cardScrim).visibility = View.GONE
            box.findViewById<TextView>(R.id.cardSub).text = Arte.nome(c.title)
            box.findViewById<TextView>(R.id.cardHora).apply {
                text = c.sub ?: ""
                visibility = if (c.sub.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            card.contentDescription = Arte.nome(c.title)
            card.setOnClickListener { abrir(c) }
            // Alterna a Minha lista: pelo toque longo e pela ação guardada na tag tag_fav
            val fav: () -> Unit = { favoritar(a, c) }
            card.setOnLongClickListener { fav(); true }
            // The same toggle is stored on the card so other code can run it without a long press.
            card.setTag(R.id.tag_fav, fav)
        }
    }

    /**
     * Navegação por teclado entre as linhas da página de detalhe (linhas de
     * botões e de pôsteres), mantendo a coluna ao trocar de linha e a
     * NestedScrollView rolada até o trecho do foco.
     */
    class Linhas(
        private val activity: Activity,
        private val scroll: NestedScrollView,
    ) {
        class L(
            val botoes: List<View>? = null,
            val rv: RecyclerView? = null,
            val raiz: View? = null,   // seção da linha, usada como alvo da rolagem
        ) {
            var lembrada = 0
            // Linha de botões conta se algum botão está visível; a de pôsteres,
            // se está visível e tem itens.
            val visivel: Boolean
                get() = botoes?.any { it.visibility == View.VISIBLE }
                    ?: (rv?.let { it.visibility == View.VISIBLE && (it.adapter?.itemCount ?: 0) > 0 } ?: false)
            fun vis() = botoes?.filter { it.visibility == View.VISIBLE } ?: emptyList()
        }

        val linhas = mutableListOf<L>()

        // Bloco abaixo da última linha; [entrarNoBloco] leva o foco até ele.
        var bloco: View? = null
        var entrarNoBloco: (() -> Unit)? = null

        fun indice(f: View) = linhas.indexOfFirst {
            // Returns -1 when the view is in no row.
            it.botoes?.contains(f) == true || (it.rv != null && Ui.dentro(f, it.rv))
        }

        fun coluna(l: L, f: View): Int =
            if (l.botoes != null) l.vis().indexOf(f)
            else Ui.filhoDe(l.rv!!, f)?.let { l.rv.getChildAdapterPosition(it) } ?: 0

        fun focar(i: Int, col: Int) {
            val l = linhas.getOrNull(i) ?: return
            if (l.botoes != null) {
                val vis = l.vis()
                // coerceAtLeast keeps the range valid when no button is visible, because
                // coerceIn(0, -1) would throw. An empty list then focuses nothing.
                vis.getOrNull(col.coerceIn(0, (vis.size - 1).coerceAtLeast(0)))?.requestFocus()
            } else {
                val rv = l.rv!!
                val n = rv.adapter?.itemCount ?: 0
                // With no items the index becomes 0.
                Ui.focarItem(rv, col.coerceIn(0, (n - 1).coerceAtLeast(0)))
            }
        }

        /** Próximo índice de linha visível na direção (-1 cima, +1 baixo). */
        fun proxima(i: Int, d: Int): Int? {
            var j = i + d
            // Hidden rows are skipped. The result is null when no visible row is left in that
            // direction.
            while (j in linhas.indices) { if (linhas[j].visivel) return j; j += d }
            return null
        }

        /** Trata as setas entre as linhas; devolve true se consumiu o evento. */
        fun tecla(k: Int, f: View): Boolean {
            val i = indice(f)
            if (i < 0) return false
            val l = linhas[i]
            val col = coluna(l, f)
            val n = if (l.botoes != null) l.vis().size else (l.rv!!.adapter?.itemCount ?: 0)
            when (k) {
                KeyEvent.KEYCODE_DPAD_UP -> proxima(i, -1)?.let { focar(it, col) }
                // Abaixo da última linha visível, entra no bloco se ele estiver à mostra.
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    val j = proxima(i, 1)
                    // When there is no row below, the key is still consumed even if the block is
                    // hidden or has no callback.
                    if (j != null) focar(j, col) else bloco?.takeIf { it.isShown }?.let { entrarNoBloco?.invoke() }
                }
                // At either end of a row, Left and Right are still consumed, so the focus never
                // leaves the row sideways.
                KeyEvent.KEYCODE_DPAD_LEFT -> if (col > 0) focar(i, col - 1)
                KeyEvent.KEYCODE_DPAD_RIGHT -> if (col < n - 1) focar(i, col + 1)
                else -> return false
            }
            return true
        }

        /** Mantém a NestedScrollView posicionada para o foco atual. */
        fun ligarRolagem() {
            scroll.viewTreeObserver.addOnGlobalFocusChangeListener { _, novo: View? ->
                if (novo != null && scroll.isAttachedToWindow && Ui.dentro(novo, scroll)) {
                    val i = indice(novo)
                    // The row index is taken now. The scroll waits for the next frame, so it uses
                    // the layout after the focus change.
                    scroll.post {
                        // Foco na primeira linha sempre leva ao topo.
                        if (i == 0) {
                            scroll.smoothScrollTo(0, 0)
                            return@post
                        }
                        val alvo = when {
                            // A negative i means the focus is in no row. Then it only scrolls if
                            // the focus is inside the block.
                            i > 0 -> linhas[i].raiz ?: linhas[i].rv ?: return@post
                            else -> bloco?.takeIf { Ui.dentro(novo, it) } ?: return@post
                        }
                        // Margem acima do alvo (menor para o bloco) e folga abaixo.
                        val margem = Ui.dp(activity, if (alvo === bloco) 20f else 40f)
                        // Example: the target's top is 1200 px, the margin is 40 dp at density 2
                        // (80 px) and the height is 300 px. That gives vTop 1120 and vBot 1200 +
                        // 300 + 32 = 1532. With scrollY 0 and a 1000 px viewport, the top is still
                        // visible but the bottom is not, so the scroll goes to 1532 − 1000 = 532.
                        val vTop = topoNoScroll(alvo) - margem
                        val vBot = topoNoScroll(alvo) + alvo.height + Ui.dp(activity, 16f)
                        val tela = scroll.scrollY
                        val visH = scroll.height
                        val ir = when {
                            // The block is always aligned by its top, even when it is already
                            // fully visible.
                            alvo === bloco || vTop < tela -> vTop   // alinha pelo topo do alvo
                            vBot > tela + visH -> vBot - visH     // alinha pelo fundo do alvo
                            else -> tela
                        }
                        // vTop can go below zero near the start of the page because of the margin,
                        // so the scroll is clamped to 0.
                        if (ir != tela) scroll.smoothScrollTo(0, ir.coerceAtLeast(0))
                    }
                }
            }
        }

        private fun topoNoScroll(v: View): Int {
            var y = 0; var c: View? = v
            // This adds up each ancestor's top until it reaches the scroll view. If the scroll
            // view is not an ancestor, the sum runs to the root.
            while (c != null && c !== scroll) { y += c.top; c = c.parent as? View }
            return y
        }
    }
}
