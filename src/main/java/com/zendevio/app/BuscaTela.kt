/*
 * Runs a search screen driven by a TV remote or a physical keyboard. Every keystroke, whether from
 * the on-screen keys built by montarTeclado or from KeyEvents in tecla, goes through teclou, which
 * edits termo and calls mudouTermo. mudouTermo waits 400 ms before calling buscar, which queries
 * each category on background threads and posts the results back only if the counter geracao has
 * not moved since. Results and recent searches share one list, itens, drawn by ResAdapter in a
 * 4-column grid, while actors use their own list. tecla handles all arrow-key moves between
 * keyboard, actors and results itself.
 */
package com.zendevio.app

import android.animation.AnimatorInflater
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import kotlin.concurrent.thread
import kotlin.math.abs

// Tela de busca: teclado na tela para digitar com o controle; resultados (canais, filmes,
// séries e atores) ao lado. Buscas recentes ficam salvas no aparelho e aparecem quando
// o campo está vazio.
class BuscaTela(
    a: HomeActivity,
    /** "tudo", "vod" (só filmes) ou "series" (só séries). */
    private val escopo: String
) : HomeActivity.Tela(a) {

    /**
     * Kotlin initializes properties in declaration order, so this must stay above the findViewById
     * fields below, which read it.
     */
    override val raiz: View =
        LayoutInflater.from(a).inflate(R.layout.tela_busca, null)

    private val campo: TextView = raiz.findViewById(R.id.buscaCampo)
    private val teclado: LinearLayout = raiz.findViewById(R.id.teclado)
    private val atores: RecyclerView = raiz.findViewById(R.id.atores)
    private val atoresCab: View = raiz.findViewById(R.id.atoresCab)
    private val atoresEstado: TextView = raiz.findViewById(R.id.atoresEstado)
    private val res: RecyclerView = raiz.findViewById(R.id.resultados)
    private val vazio: View = raiz.findViewById(R.id.buscaVazio)

    /**
     * Only holds the delayed search runnable, which is why mudouTermo and destruir can clear every
     * callback at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bumped by each buscar and by clearing the term. Background results carry the value they
     * started with and are dropped if it changed. Example: "ab" starts search 1 and "abc" starts
     * search 2, so a late answer for search 1 (1 != 2) is ignored.
     */
    private var geracao = 0
    /**
     * Raw typed text. It may end in a space, and character keys stop adding at 60 chars. Searches
     * and saved recents use the trimmed form.
     */
    private var termo = ""
    /**
     * Picks linhasAcento over linhasNormais when montarTeclado rebuilds the keys.
     */
    private var acentos = false
    /** Linhas de teclas, da de números até o botão de ações — usado pra achar a mais perto na vertical. */
    private val teclas = arrayListOf<List<TextView>>()
    /**
     * Backs AtoresAdapter. Whether it is empty decides if DPAD_DOWN and voltarEsquerda can reach
     * the actor list.
     */
    private val listaAtores = arrayListOf<Api.RowCard>()

    /**
     * texto is used by headers, recents and the clear row. card is set only for LINHA and POSTER
     * items, which onBindViewHolder unwraps with !!.
     */
    private class Item(val tipo: Int, val texto: String = "", val card: Api.RowCard? = null)
    /**
     * Indexed by adapter position in the span lookup, the decoration and tecla, so it is only
     * replaced wholesale and followed by notifyDataSetChanged.
     */
    private val itens = arrayListOf<Item>()

    /**
     * These constants double as view types. getItemViewType folds RECENTE and LIMPAR into LINHA so
     * they reuse the row layout.
     */
    private companion object {
        const val CAB = 0
        const val LINHA = 1     // canal ao vivo na lista de resultados
        const val POSTER = 2    // filme/série na grade
        const val RECENTE = 3
        const val LIMPAR = 4

        // Each character becomes one key. Both sets share the first and last rows, so toggling
        // keeps the digit and zxcvbnm rows in place. Row 0 has 11 keys and the bottom letter row
        // has 8.
        val linhasNormais = listOf("1234567890⌫", "qwertyuiop", "asdfghjklç", "zxcvbnm-")
        val linhasAcento = listOf("1234567890⌫", "áàâãéêíóôõ", "úüçñ'&:!?.", "zxcvbnm-")
    }

    init {
        // Must run before anything asks for focus, since focoInicial and posTecla read teclas.
        montarTeclado()

        // Grade de 4 colunas: posters ocupam uma coluna; o resto, a linha toda.
        val gm = GridLayoutManager(a, 4).apply {
            // A POSTER takes 1 of 4 spans and every other item takes all 4. Example: a "Filmes"
            // header then 6 posters lays out as header, a row of 4, then a row of 2.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(p: Int) =
                    if (itens.getOrNull(p)?.tipo == POSTER) 1 else 4
            }
        }
        res.layoutManager = gm
        res.itemAnimator = null
        res.adapter = ResAdapter()
        Foco.holofote(res)
        Ui.focadoPorCima(res)
        // Only posters get right and bottom spacing. getChildAdapterPosition may return -1 here,
        // and getOrNull then yields null, so no offset is added.
        res.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(out: Rect, v: View, rv: RecyclerView, st: RecyclerView.State) {
                if (itens.getOrNull(rv.getChildAdapterPosition(v))?.tipo == POSTER) {
                    out.right = Ui.dp(a, 13.5f)
                    out.bottom = Ui.dp(a, 13.5f)
                }
            }
        })

        atores.layoutManager = LinearLayoutManager(a)
        atores.itemAnimator = null
        atores.adapter = AtoresAdapter()
        Foco.holofote(atores)

        // Also rewritten later by mostrarResultados and mostrarRecentes, which share this text
        // view.
        raiz.findViewById<TextView>(R.id.buscaVazioTxt).text = when (escopo) {
            "vod" -> "Busque nos filmes. Comece a digitar no teclado ao lado."
            "series" -> "Busque nas séries. Comece a digitar no teclado ao lado."
            else -> "Canais, filmes, séries e atores. Comece a digitar no teclado ao lado."
        }
        campo.hint = when (escopo) {
            "vod" -> "Buscar filmes"
            "series" -> "Buscar séries"
            else -> "Buscar títulos e atores"
        }

        // Starts with an empty field and the recent-search list.
        mostrarCampo()
        mostrarRecentes()
    }

    /**
     * Cancels only the pending delayed search. Threads already started by buscar are not stopped
     * by this.
     */
    override fun destruir() { handler.removeCallbacksAndMessages(null) }

    // ---------- teclado ----------

    private fun montarTeclado() {
        // The rebuild creates new TextViews, so the old focused key disappears. The "abc"/"áéí"
        // branch in teclou restores focus by position.
        teclado.removeAllViews()
        teclas.clear()
        val gap = Ui.dp(a, 4.5f)
        // "§" is a marker appended as the last row and is replaced by the action keys below.
        val linhas = (if (acentos) linhasAcento else linhasNormais) + listOf("§")
        linhas.forEachIndexed { ri, cont ->
            val fil = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                clipChildren = false
                clipToPadding = false
            }
            val ets = arrayListOf<TextView>()
            // The toggle key shows the set it switches to: "abc" while accents are shown, "áéí"
            // otherwise.
            val chaves = if (cont == "§") listOf(if (acentos) "abc" else "áéí", "espaço", "Concluir")
                         else cont.map { it.toString() }
            chaves.forEachIndexed { ci, ch ->
                val t = TextView(a).apply {
                    text = if (ch == "⌫") "⌫" else ch
                    gravity = Gravity.CENTER
                    setTextColor(a.getColorStateList(R.color.tecla_texto))
                    // Divides pixels by scaledDensity because textSize is set in sp.
                    // Multi-character labels ("abc", "espaço", "Concluir") are shrunk to 72%.
                    textSize = a.resources.getDimension(R.dimen.tecla_txt) /
                        a.resources.displayMetrics.scaledDensity *
                        (if (ch.length > 1) 0.72f else 1f)
                    typeface = Typeface.DEFAULT_BOLD
                    setBackgroundResource(R.drawable.tecla)
                    isFocusable = true
                    isClickable = true
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(
                        a, R.animator.foco_tecla
                    )
                    // Spoken labels. Every other key is read as its own text.
                    contentDescription = when (ch) {
                        "⌫" -> "Apagar"
                        "-" -> "hífen"
                        else -> ch
                    }
                    // Action keys are recognised by their label. Character keys are single
                    // characters, so they cannot match a multi-character action label.
                    setOnClickListener { teclou(ch) }
                }
                // Width 0 plus weight splits the row by weight. In the action row 1.4 + 2.6 + 2.2
                // = 6.2, so "espaço" gets 2.6/6.2, about 42% of the width.
                val peso = when (ch) {
                    "espaço" -> 2.6f
                    "Concluir" -> 2.2f
                    "abc", "áéí" -> 1.4f
                    else -> 1f
                }
                val lp = LinearLayout.LayoutParams(0, Ui.dim(a, R.dimen.tecla_h), peso)
                // Gaps go only between keys, never before the first one.
                if (ci > 0) lp.marginStart = gap
                fil.addView(t, lp)
                ets.add(t)
            }
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            if (ri > 0) lp.topMargin = gap
            teclado.addView(fil, lp)
            // teclas[r] matches visual row r: 0 is digits, 1–3 are letters, 4 is the action row.
            teclas.add(ets)
        }
        Foco.holofoteGrupo(teclado)
    }

    private fun teclou(ch: String) {
        // "⌫" on an empty term leaves it empty. The space key refuses a leading or doubled space
        // but still restarts the delay through mudouTermo.
        when (ch) {
            "⌫" -> { termo = termo.dropLast(1); mudouTermo() }
            "espaço" -> { if (termo.isNotEmpty() && !termo.endsWith(" ")) termo += " "; mudouTermo() }
            "Concluir" -> focarResultados()
            "abc", "áéí" -> {
                // Read the position before montarTeclado discards the views. It is restored by
                // (row, column), clamped to the new row's length. Example: "áéí" at (4,0) becomes
                // "abc" at (4,0).
                val atual = posTecla(a.currentFocus)
                acentos = !acentos
                montarTeclado()
                atual?.let { (r, c) ->
                    teclas.getOrNull(r)?.getOrNull(c.coerceAtMost(teclas[r].size - 1))?.requestFocus()
                }
            }
            else -> { if (termo.length < 60) termo += ch; mudouTermo() }
        }
    }

    /**
     * Each change cancels the pending search, so only a pause of 400 ms without typing fires
     * buscar.
     */
    private fun mudouTermo() {
        mostrarCampo()
        handler.removeCallbacksAndMessages(null)
        // Bumping geracao here makes results still in flight be discarded instead of overwriting
        // the recents list.
        if (termo.isBlank()) { geracao++; mostrarRecentes(); esconderAtores(); return }
        // termo.trim() is evaluated when the runnable runs. Any later edit would have removed it
        // first, so this is the same text.
        handler.postDelayed({ buscar(termo.trim()) }, 400)
    }

    private fun mostrarCampo() {
        // Appends a cursor glyph with its own colour span. An empty term sets "" so the hint stays
        // visible.
        val b = SpannableStringBuilder(termo)
        if (termo.isNotEmpty()) {
            val ini = b.length
            b.append("▏")
            b.setSpan(ForegroundColorSpan(Ui.OURO),
                ini, b.length, 0)
        }
        campo.text = if (termo.isEmpty()) "" else b
    }

    /** Posição (linha, coluna) de uma tecla na matriz, só pelo objeto — nada de comparar texto. */
    private fun posTecla(f: View?): Pair<Int, Int>? {
        // Returns the first (row, column) holding this exact view, or null when focus is outside
        // the keyboard or f is null.
        teclas.forEachIndexed { r, l -> val c = l.indexOf(f); if (c >= 0) return r to c }
        return null
    }

    /** A tecla da linha alvo que fica sob (ou mais perto) da tecla de origem — subir/descer vai pro mesmo lugar. */
    private fun maisPerto(r: Int, de: View): TextView? {
        // Returns null for a row index out of range. When distances tie, minByOrNull keeps the
        // leftmost key.
        val l = teclas.getOrNull(r) ?: return null
        val cx = centroX(de)
        return l.minByOrNull { abs(centroX(it) - cx) }
    }

    /**
     * Uses screen coordinates because keys in different rows have different parents.
     */
    private fun centroX(v: View): Int {
        val p = IntArray(2); v.getLocationOnScreen(p); return p[0] + v.width / 2
    }

    private fun centroY(v: View): Int {
        val p = IntArray(2); v.getLocationOnScreen(p); return p[1] + v.height / 2
    }

    // ---------- busca ----------

    private fun buscar(q: String) {
        // Captures this search's number. Both UI posts below check it again on the main thread.
        val g = ++geracao
        // Com escopo "tudo" e 3+ letras, o cabeçalho de atores já aparece com "Buscando atores…";
        // senão, a área de atores fica escondida.
        if (escopo == "tudo" && q.length >= 3) {
            atoresCab.visibility = View.VISIBLE
            atoresEstado.visibility = View.VISIBLE
            atoresEstado.text = "Buscando atores…"
        } else esconderAtores()
        // The outer thread starts one worker per category allowed by escopo. Each worker turns its
        // own exception into an empty list, so one failing category does not hide the others.
        Thread {
            var live = emptyList<Api.RowCard>(); var vod = emptyList<Api.RowCard>(); var ser = emptyList<Api.RowCard>()
            val ts = arrayListOf<Thread>()
            if (escopo == "tudo")
                ts += thread { live = try {
                    // Filters out hidden categories first, then keeps at most 48 cards.
                    Api.live(null, q).filter { !Tv.oculto(it.category) }
                        .take(48).map { Api.RowCard(it.id, it.name, it.logo, "live") }
                } catch (e: Exception) { emptyList() } }
            if (escopo != "series")
                ts += thread { vod = try {
                    Api.vod(null, q).filter { !Tv.oculto(it.category) }
                        .take(48).map { Api.RowCard(it.id, it.title, it.cover, "vod") }
                } catch (e: Exception) { emptyList() } }
            if (escopo != "vod")
                // Series come as rows, and only the first row's items are used, capped at 48.
                ts += thread { ser = try { Api.rows("series", q).firstOrNull()?.items?.take(48) ?: emptyList() } catch (e: Exception) { emptyList() } }
            // join makes the workers' writes to live, vod and ser visible here and shows all
            // categories together.
            ts.forEach { it.join() }
            // Skipped when a newer search or a clear has bumped geracao.
            a.runOnUiThread { if (g == geracao) mostrarResultados(live, vod, ser) }

            // Atores só no escopo "tudo".
            if (escopo == "tudo" && q.length >= 3) {
                // null = a consulta falhou: avisar, em vez de fingir que não há ator com esse nome.
                val pessoas: List<Api.RowCard>? = try { Api.buscarPessoas(q).pessoas } catch (e: Exception) { null }
                // The actor query starts only after the title results, so actors always arrive
                // second.
                a.runOnUiThread { if (g == geracao) mostrarAtores(pessoas) }
            }
        }.start()
    }

    private fun mostrarResultados(
        live: List<Api.RowCard>, vod: List<Api.RowCard>, ser: List<Api.RowCard>
    ) {
        itens.clear()
        // Example: 2 channels, 0 films, 3 series gives n = 5, so itens holds "5 resultados",
        // "Canais" with 2 LINHA, and "Séries" with 3 POSTER, 8 items in total.
        val n = live.size + vod.size + ser.size
        if (n > 0) itens.add(Item(CAB, if (n == 1) "1 resultado" else "$n resultados"))
        if (live.isNotEmpty()) { itens.add(Item(CAB, "Canais")); live.forEach { itens.add(Item(LINHA, card = it)) } }
        if (vod.isNotEmpty()) { itens.add(Item(CAB, "Filmes")); vod.forEach { itens.add(Item(POSTER, card = it)) } }
        if (ser.isNotEmpty()) { itens.add(Item(CAB, "Séries")); ser.forEach { itens.add(Item(POSTER, card = it)) } }
        res.adapter?.notifyDataSetChanged()
        res.scrollToPosition(0)
        vazio.visibility = if (n == 0) View.VISIBLE else View.GONE
        // Both texts are set even when results exist. They only show when vazio is visible. The
        // message quotes the untrimmed termo.
        raiz.findViewById<TextView>(R.id.buscaVazioTit).text = "Nada encontrado"
        raiz.findViewById<TextView>(R.id.buscaVazioTxt).text = "Nada encontrado para “$termo”. Confira a grafia ou tente outro nome."
    }

    /** Lista de atores, preenchida depois dos resultados. */
    private fun mostrarAtores(p: List<Api.RowCard>?) {
        listaAtores.clear()
        // null means the query threw. An empty list means nothing matched, and the whole actor
        // area is hidden.
        if (p == null) {
            // A consulta falhou: diga isso, em vez de fingir que não existe ator com esse nome.
            atoresEstado.visibility = View.VISIBLE
            atoresEstado.text = "Não deu para buscar atores agora (rede). Tente de novo."
            atores.visibility = View.GONE
            return
        }
        if (p.isEmpty()) { esconderAtores(); return }
        listaAtores.addAll(p.take(48))
        atoresCab.visibility = View.VISIBLE
        atoresEstado.visibility = View.GONE
        atores.visibility = View.VISIBLE
        // Shows the count after the 48 cap.
        raiz.findViewById<TextView>(R.id.atoresQtd).text = listaAtores.size.toString()
        atores.adapter?.notifyDataSetChanged()
        atores.scrollToPosition(0)
    }

    /**
     * Also notifies the adapter so no stale actor rows stay bound.
     */
    private fun esconderAtores() {
        listaAtores.clear()
        atores.adapter?.notifyDataSetChanged()
        atoresCab.visibility = View.GONE
        atoresEstado.visibility = View.GONE
        atores.visibility = View.GONE
    }

    /**
     * Uses the row layout with a round picture (quadrado false) and no live dot. A click saves the
     * current term as recent, then opens the person.
     */
    inner class AtoresAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = listaAtores.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(a).inflate(R.layout.item_busca_linha, p, false)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
            val c = listaAtores[p]
            linha(h.itemView, c.title, c.sub, c.img, false, false)
            h.itemView.setOnClickListener { gravarRecente(); a.abrir(c) }
        }
    }

    // ---------- recentes ----------

    private fun prefs() = a.getSharedPreferences("busca", Context.MODE_PRIVATE)

    /**
     * An empty or missing value splits to [""], which the blank filter turns into an empty list.
     */
    private fun recentes(): List<String> =
        (prefs().getString("recentes", "") ?: "").split("\n").filter { it.isNotBlank() }

    /**
     * Terms under 2 characters are not saved. Example: with ["Matrix", "casa"] saved and t =
     * "matrix", the case-insensitive filter drops "Matrix", giving ["matrix", "casa"]. At most 10
     * are kept, newest first.
     */
    private fun gravarRecente() {
        val t = termo.trim()
        if (t.length < 2) return
        val lista = (listOf(t) + recentes().filter { !it.equals(t, true) }).take(10)
        prefs().edit().putString("recentes", lista.joinToString("\n")).apply()
    }

    /**
     * Also rewrites the empty-state texts, which mostrarResultados changed to "Nada encontrado".
     */
    private fun mostrarRecentes() {
        itens.clear()
        val r = recentes()
        if (r.isNotEmpty()) {
            itens.add(Item(CAB, "Buscas recentes"))
            r.forEach { itens.add(Item(RECENTE, it)) }
            itens.add(Item(LIMPAR, "Limpar buscas recentes"))
        }
        res.adapter?.notifyDataSetChanged()
        vazio.visibility = if (r.isEmpty()) View.VISIBLE else View.GONE
        raiz.findViewById<TextView>(R.id.buscaVazioTit).text = "Busque em tudo"
        raiz.findViewById<TextView>(R.id.buscaVazioTxt).text = when (escopo) {
            "vod" -> "Busque nos filmes. Comece a digitar no teclado ao lado."
            "series" -> "Busque nas séries. Comece a digitar no teclado ao lado."
            else -> "Canais, filmes, séries e atores. Comece a digitar no teclado ao lado."
        }
    }

    // ---------- controle remoto ----------

    /** Foco na 5ª tecla da 3ª linha; sem ela, na primeira tecla do teclado. */
    override fun focoInicial(): Boolean {
        (teclas.getOrNull(2)?.getOrNull(4) ?: teclas.firstOrNull()?.firstOrNull())?.requestFocus()
        // Always reports focus as handled, even if no key was found.
        return true
    }

    /**
     * Every non-header position in ascending order. tecla steps through it for up/down outside
     * poster blocks.
     */
    private fun focoveis(): List<Int> =
        itens.indices.filter { itens[it].tipo != CAB }

    /**
     * Returns false only when itens is empty or holds nothing but headers.
     */
    private fun focarResultados(): Boolean {
        val p = focoveis().firstOrNull() ?: return false
        Ui.focarItem(res, p)
        return true
    }

    /**
     * Typing keys are handled before any focus check, so they type even while focus is in the
     * results.
     */
    override fun tecla(e: KeyEvent, f: View?): Boolean {
        // Teclas numéricas do controle digitam direto.
        if (e.keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            // KEYCODE_0..KEYCODE_9 are contiguous. Example: KEYCODE_5 − KEYCODE_0 = 5, giving "5".
            teclou((e.keyCode - KeyEvent.KEYCODE_0).toString()); return true
        }
        if (e.keyCode == KeyEvent.KEYCODE_DEL) { teclou("⌫"); return true }
        if (e.keyCode == KeyEvent.KEYCODE_SPACE) { teclou("espaço"); return true }
        // Letras (teclado físico conectado).
        if (e.keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
            // Always lowercase. Example: KEYCODE_C − KEYCODE_A = 2, so 'a' + 2 = 'c'.
            teclou(('a' + (e.keyCode - KeyEvent.KEYCODE_A)).toString()); return true
        }

        // No teclado virtual, esquerda/direita andam pela linha; cima/baixo vão para a
        // tecla mais perto na linha vizinha.
        posTecla(f)?.let { (r, c) ->
            when (e.keyCode) {
                // On the first key the press is consumed and focus stays put.
                KeyEvent.KEYCODE_DPAD_LEFT -> { if (c > 0) teclas[r][c - 1].requestFocus(); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (c < teclas[r].size - 1) teclas[r][c + 1].requestFocus()
                    else focarResultados()      // fim da linha: vai para os resultados
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // From the digit row, up leaves the screen's content for the tab bar via
                    // a.focarAba.
                    if (r == 0) a.focarAba() else maisPerto(r - 1, f!!)?.requestFocus()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Da última linha desce para a lista de atores, se houver.
                    when {
                        r < teclas.size - 1 -> maisPerto(r + 1, f!!)?.requestFocus()
                        // From the action row with no actors, down is consumed and nothing moves.
                        listaAtores.isNotEmpty() -> Ui.focarItem(atores, 0)
                    }
                    return true
                }
            }
            // Other keys, such as the centre button, go back to the caller unconsumed.
            return false
        }

        // Lista de atores.
        if (Ui.dentro(f, atores)) {
            val it = Ui.filhoDe(atores, f) ?: return false
            // p is the actor's index in listaAtores, since the adapter maps positions one to one.
            val p = atores.getChildAdapterPosition(it)
            when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Do primeiro ator volta para a última linha do teclado.
                    if (p == 0) maisPerto(teclas.size - 1, f!!)?.requestFocus()
                    else Ui.focarItem(atores, p - 1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (p < listaAtores.size - 1) Ui.focarItem(atores, p + 1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> return true  // não vaza pro menu.
                KeyEvent.KEYCODE_DPAD_RIGHT -> { focarResultados(); return true }
            }
            return false
        }

        // Resultados: posters andam pela grade de 4 colunas; o resto, item a item.
        if (Ui.dentro(f, res)) {
            val item = Ui.filhoDe(res, f) ?: return false
            val p = res.getChildAdapterPosition(item)
            // -1 means the view is not bound to a position.
            if (p < 0) return false
            val foc = focoveis()
            val i = foc.indexOf(p)
            val poster = itens[p].tipo == POSTER
            // Primeiro poster do bloco em que p está.
            val ini = if (poster) (p downTo 0).first { itens[it].tipo != POSTER } + 1 else p
            val col = if (poster) (p - ini) % 4 else 0
            when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // Up first tries the same column one row higher (p = 7 → 3). Otherwise it
                    // takes the previous focusable item, landing on a poster in the same column of
                    // that block's last row.
                    val alvo = if (poster && p - 4 >= ini) p - 4
                    else foc.getOrNull(i - 1)?.let { if (itens[it].tipo == POSTER) achaColuna(it, col) else it }
                    // The first focusable item (i == 0) returns to the keyboard.
                    if (alvo != null && i != 0) Ui.focarItem(res, alvo) else focoInicial()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Último poster do bloco em que p está.
                    val fim = if (poster)
                        ((p until itens.size).firstOrNull { itens[it].tipo != POSTER } ?: itens.size) - 1
                    else p
                    val alvo = when {
                        // Example with ini = 2 and fim = 7: p = 3 goes to 7. p = 5 goes to fim
                        // because row 0 < row 1 and 5 + 4 overshoots. p = 6 is on the last row, so
                        // it goes to the first focusable item after 7, or stays put if there is
                        // none.
                        poster && p + 4 <= fim -> p + 4
                        poster && (p - ini) / 4 < (fim - ini) / 4 -> fim
                        else -> foc.firstOrNull { it > fim }
                    }
                    if (alvo != null) Ui.focarItem(res, alvo)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Column 0 or a non-poster row leaves the results to the left.
                    if (poster && col > 0) Ui.focarItem(res, p - 1) else voltarEsquerda(item)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // At the fourth column or the block's end the press is still consumed, so
                    // focus never leaves rightwards.
                    if (poster && col < 3 && itens.getOrNull(p + 1)?.tipo == POSTER) Ui.focarItem(res, p + 1)
                    return true
                }
            }
        }
        return false
    }

    /** Poster na coluna col da última linha do bloco que termina em ultimo. */
    private fun achaColuna(ultimo: Int, col: Int): Int {
        // Example: ultimo = 7, ini = 2 gives linhaIni = (5/4)·4 + 2 = 6. col 3 gives 9, clamped to
        // 7.
        val ini = (ultimo downTo 0).first { itens[it].tipo != POSTER } + 1
        val linhaIni = (ultimo - ini) / 4 * 4 + ini
        return (linhaIni + col).coerceAtMost(ultimo)
    }

    /** Sai dos resultados para a esquerda: o ator ou a tecla mais perto na vertical. */
    private fun voltarEsquerda(de: View) {
        // Compares vertical centres on screen. Actors are checked only among bound child views,
        // and only while the list is shown.
        val y = centroY(de)
        val alvoAtor = if (listaAtores.isNotEmpty() && atores.isShown)
            (0 until atores.childCount).map { atores.getChildAt(it) }.minByOrNull { abs(centroY(it) - y) }
        else null
        // No empate, a última tecla ("Concluir") ganha.
        val tecla = teclas.flatten().minByOrNull {
            // Every key except the last gets a 1-pixel penalty. This applies only to the distance
            // compared with the actor.
            abs(centroY(it) - y) + if (it === teclas.last().last()) 0 else 1
        }
        val dAtor = alvoAtor?.let { abs(centroY(it) - y) } ?: Int.MAX_VALUE
        val dTecla = tecla?.let { abs(centroY(it) - y) } ?: Int.MAX_VALUE
        // If no actor is strictly closer, focus goes to the last key of the row whose first key is
        // vertically closest. Left from the results therefore lands on "⌫", "p", "ç", "-" or
        // "Concluir".
        if (alvoAtor != null && dAtor < dTecla) alvoAtor.requestFocus()
        else teclas.minByOrNull { abs(centroY(it.first()) - y) }?.last()?.requestFocus()
    }

    /**
     * With text, back clears it (mudouTermo then shows recents) and consumes the press. With an
     * empty term it returns false so the caller handles back.
     */
    override fun voltar(f: View?): Boolean {
        if (termo.isNotEmpty()) {
            termo = ""; mudouTermo()
            // Focus inside the keyboard stays where it is. From the results it moves to the
            // keyboard.
            if (!Ui.dentro(f, teclado)) focoInicial()
            return true
        }
        return false
    }

    // ---------- adaptador ----------

    inner class ResAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = itens.size
        override fun getItemViewType(p: Int) = when (itens[p].tipo) {
            CAB -> CAB; POSTER -> POSTER; else -> LINHA
        }
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(a)
            val v = when (vt) {
                CAB -> inf.inflate(R.layout.item_cabecalho, parent, false)
                POSTER -> inf.inflate(R.layout.item_poster, parent, false).apply {
                    val lp = layoutParams as ViewGroup.MarginLayoutParams
                    // Overrides the layout's size with the search-grid dimensions.
                    lp.width = Ui.dim(a, R.dimen.busca_res_w)
                    lp.height = Ui.dim(a, R.dimen.busca_res_h)
                    layoutParams = lp
                    stateListAnimator = AnimatorInflater.loadStateListAnimator(
                        a, R.animator.foco_grade
                    )
                }
                else -> inf.inflate(R.layout.item_busca_linha, parent, false)
            }
            return object : RecyclerView.ViewHolder(v) {}
        }

        override fun onBindViewHolder(h: RecyclerView.ViewHolder, p: Int) {
            val it = itens[p]
            val v = h.itemView
            when (it.tipo) {
                CAB -> (v as TextView).run {
                    text = it.texto
                    // The count header ("N resultado(s)") gets a different colour from the section
                    // titles, found by its text suffix.
                    setTextColor(if (it.texto.endsWith("resultados") || it.texto.endsWith("resultado"))
                        0xFF959EB2.toInt() else 0xFFF4F7FC.toInt())
                }
                POSTER -> {
                    val c = it.card!!
                    val cName = v.findViewById<TextView>(R.id.cardName)
                    cName.text = Arte.nome(c.title)
                    v.findViewById<TextView>(R.id.cardInitials).text = Arte.iniciais(c.title)
                    Arte.carregar(
                        v.findViewById<ImageView>(R.id.cardImg), c.img,
                        v.findViewById(R.id.cardFallback), c.title
                    )
                    v.findViewById<TextView>(R.id.cardNota).apply {
                        val ano = Arte.ano(c.title)
                        text = ano ?: ""
                        // The tag shows Arte.ano's value and is hidden when that is null.
                        visibility = if (ano != null) View.VISIBLE else View.GONE
                        setTextColor(0xFFF4F7FC.toInt())
                    }
                    // Saves the typed term as recent, not the card's title.
                    v.setOnClickListener { gravarRecente(); a.abrir(c) }
                    v.setOnLongClickListener { a.alternarFavorito(c); true }
                    // Stores the favourite toggle under R.id.tag_fav for code that reads that tag.
                    v.setTag(R.id.tag_fav) { a.alternarFavorito(c) }
                }
                RECENTE -> {
                    linha(v, it.texto, null, null, false, false, icone = "↺")
                    // Re-runs the saved term through the normal delay. It is saved again only when
                    // a result is opened.
                    v.setOnClickListener { _ -> termo = it.texto; mudouTermo() }
                    // Clearing is needed because this view type is shared with LINHA, whose
                    // recycled views carry a favourite long-click.
                    v.setOnLongClickListener(null)
                }
                LIMPAR -> {
                    linha(v, it.texto, null, null, false, false, icone = "✕")
                    v.setOnClickListener {
                        prefs().edit().remove("recentes").apply()
                        // The clicked row is gone after the rebuild, so focus goes back to the
                        // keyboard.
                        mostrarRecentes(); focoInicial()
                    }
                    v.setOnLongClickListener(null)
                }
                LINHA -> {
                    val c = it.card!!
                    val n = Tv.horario(c.title).first
                    linha(v, Arte.nome(n), null, c.img, true, true)
                    v.setOnClickListener {
                        // Passes "Resultados" and the trimmed term along with the card.
                        gravarRecente(); a.abrir(c, "Resultados", termo.trim())
                    }
                    v.setOnLongClickListener { a.alternarFavorito(c); true }
                    v.setTag(R.id.tag_fav) { a.alternarFavorito(c) }
                }
            }
        }
    }

    /**
     * Fills the shared row layout either as an icon row (recents, clear) or with initials plus an
     * image.
     */
    private fun linha(
        v: View, nome: String, sub: String?, img: String?, quadrado: Boolean, vivo: Boolean,
        icone: String? = null
    ) {
        v.findViewById<TextView>(R.id.blNome).text = nome
        v.findViewById<TextView>(R.id.blSub).apply {
            text = sub ?: ""
            visibility = if (sub.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        v.findViewById<View>(R.id.blPonto).visibility = if (vivo) View.VISIBLE else View.GONE
        val ini = v.findViewById<TextView>(R.id.blIni)
        val iv = v.findViewById<ImageView>(R.id.blImg)
        // Icon rows return early with no image or background.
        if (icone != null) {
            ini.text = icone
            ini.textSize = 14f
            ini.background = null
            iv.setImageDrawable(null)
            return
        }
        // Reset here because a recycled view may come from an icon row with 14f text and no
        // background.
        ini.textSize = 10f
        ini.text = Arte.iniciais(nome)
        // quadrado gives a rounded rectangle. Otherwise the drawable becomes an oval to match the
        // circle-cropped image.
        ini.background = Arte.gradiente(nome, if (quadrado) Ui.dp(a, 6f).toFloat() else 0f)
            .also { if (!quadrado) it.shape = GradientDrawable.OVAL }
        iv.scaleType = if (quadrado) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        // A blank URL clears the view so a recycled row does not keep the previous picture.
        if (img.isNullOrBlank()) iv.setImageDrawable(null)
        else Coil.imageLoader(iv.context).enqueue(
            ImageRequest.Builder(iv.context).data(img).target(iv).crossfade(120)
                .apply { if (!quadrado) transformations(CircleCropTransformation()) }
                .listener(object : ImageRequest.Listener {
                    // A failed load also clears the image instead of leaving a previous one.
                    override fun onError(r: ImageRequest, x: ErrorResult) { iv.setImageDrawable(null) }
                }).build()
        )
    }

}
