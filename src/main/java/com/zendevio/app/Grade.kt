package com.zendevio.app

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Rect
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Grade de pôsteres: monta os cards, anda o foco entre as células com o D-pad e avisa
 * quando o foco chega perto do fim. O que cada tela faz com o foco entra como gancho.
 */
class Grade(
    private val activity: Activity,
    /** a RecyclerView da grade */
    val rv: RecyclerView,
    val colunas: Int,
    /** os dp da célula, como REFERÊNCIA; com a largura medida, a altura segue a proporção deles */
    private val larguraId: Int,
    private val alturaId: Int,
    private val aoAbrir: (Api.RowCard, Int) -> Unit,
    /** opcional: chamado no clique longo do card */
    private val aoFavoritar: ((Api.RowCard, Int) -> Unit)? = null,
    /** o texto do chip de nota do card; null ou vazio esconde o chip */
    private val selo: ((Api.RowCard) -> String?)? = null
) {
    private val itensLista = ArrayList<Api.RowCard>()
    /**
     * This is the same list, not a copy, so it reflects later trocar and acrescentar calls.
     */
    val itens: MutableList<Api.RowCard> get() = itensLista

    /** a posição onde o foco ficou por último */
    var lembrada = 0

    /** chamado quando o foco chega às três últimas linhas da grade */
    var maisPerto: (() -> Unit)? = null

    init {
        rv.layoutManager = GridLayoutManager(activity, colunas)
        rv.itemAnimator = null
        rv.setHasFixedSize(true)
        // Keeps two rows of cells cached off screen.
        rv.setItemViewCacheSize(colunas * 2)
        Foco.holofote(rv)           // o holofote mora AQUI — uma vez, pra qualquer grade
        Ui.focadoPorCima(rv)
        // o vão inteiro fica à direita e embaixo de cada célula
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(out: Rect, v: View, p: RecyclerView,
                s: RecyclerView.State) {
                val g = Ui.dim(activity, R.dimen.grade_gap)
                out.right = g; out.bottom = g
            }
        })
        rv.adapter = Adapter()
    }

    /** página nova: TROCA tudo e volta pro topo */
    @SuppressLint("NotifyDataSetChanged")
    fun trocar(novos: List<Api.RowCard>) {
        // Old positions mean nothing in the new list, so the remembered one goes back to 0.
        itensLista.clear(); itensLista.addAll(novos); lembrada = 0
        rv.adapter?.notifyDataSetChanged(); rv.scrollToPosition(0)
    }

    /** a mesma lista, mais para baixo: ACRESCENTA sem trocar — mantém a posição e
     * avisa só a faixa nova. */
    fun acrescentar(mais: List<Api.RowCard>) {
        // Read before addAll, so it is the first new index. Example: 20 items plus 10 notifies
        // range 20 to 29. An empty list notifies zero items.
        val de = itensLista.size
        itensLista.addAll(mais)
        rv.adapter?.notifyItemRangeInserted(de, mais.size)
    }

    fun posDe(f: View?): Int =
        Ui.filhoDe(rv, f)?.let { rv.getChildAdapterPosition(it) } ?: -1

    /** rola até a célula e põe o foco nela; a posição é presa aos limites da lista */
    fun focar(pos: Int) {
        // Guard needed: on an empty list the upper bound would be -1, and coerceIn(0, -1) throws.
        if (itensLista.isEmpty()) return
        Ui.focarItem(rv, pos.coerceIn(0, itensLista.size - 1))
    }

    /** o andar da grade: na primeira linha, CIMA vai pra quem mandou; na primeira coluna,
     * ESQUERDA também. Nas demais direções o foco anda dentro da grade. */
    fun tecla(e: KeyEvent, f: View?, cima: () -> Unit, esquerda: () -> Unit): Boolean {
        // Returns false for views outside the grid, leaving the key to the caller.
        val p = posDe(f); if (p < 0) return false
        val col = p % colunas
        return when (e.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> { if (p < colunas) cima() else focar(p - colunas); true }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // na última linha não anda, mas consome a tecla: o Android não caça
                // um foco vizinho fora da grade
                if (p / colunas < (itensLista.size - 1) / colunas)
                    // Example: 5 columns and 12 items, so rows 0 to 2. From p=7, min(12, 11) = 11,
                    // so the short last row catches focus on its last card.
                    focar(Math.min(p + colunas, itensLista.size - 1))
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (col == 0) esquerda() else focar(p - 1); true }
            // Stops at the last column and at the last item, but still consumes the key.
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (col < colunas - 1 && p < itensLista.size - 1) focar(p + 1); true }
            else -> false
        }
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = itens.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int): RecyclerView.ViewHolder {
            val v = LayoutInflater.from(activity).inflate(R.layout.item_poster, p, false)
            // com a largura do pai medida, cada célula divide o espaço livre pelas colunas
            // e a altura segue a proporção larguraId:alturaId; sem medida, valem os dp de referência
            val livre = p.width - p.paddingLeft - p.paddingRight
            // The decoration adds the gap to the right of every cell, so it comes out of each
            // share. Example: 1000 px free, 5 columns, 20 px gap gives 180 px.
            val wT = if (livre > 0) livre / colunas - Ui.dim(activity, R.dimen.grade_gap)
                else Ui.dim(activity, larguraId)
            val hT = Ui.dim(activity, alturaId)
            // Example: reference 150x225 and width 180 give 225*180/150 = 270. Integer division
            // truncates.
            val (w, h) = wT to (if (livre > 0) (hT * wT / Ui.dim(activity, larguraId)) else hT)
            // The item layout's params must be MarginLayoutParams, otherwise this cast throws.
            v.layoutParams = (v.layoutParams as ViewGroup.MarginLayoutParams).apply { width = w; height = h }
            v.stateListAnimator = AnimatorInflater.loadStateListAnimator(activity, R.animator.foco_grade)
            return object : RecyclerView.ViewHolder(v) {}
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val c = itens[pos]; val v = h.itemView
            v.findViewById<TextView>(R.id.cardName).text = Arte.nome(c.title)
            v.findViewById<TextView>(R.id.cardInitials).text = Arte.iniciais(c.title)
            // canal ao vivo: o logo cabe inteiro (fit) com recuo; o resto enche a célula (crop)
            val img = v.findViewById<ImageView>(R.id.cardImg)
            img.scaleType = if (c.kind == "live") ImageView.ScaleType.FIT_CENTER
                else ImageView.ScaleType.CENTER_CROP
            val live = c.kind == "live"
            // Recycled views get their padding reset to 0 when the card is not live.
            img.setPadding(if (live) Ui.dp(activity, 14f) else 0, if (live) Ui.dp(activity, 14f) else 0,
                if (live) Ui.dp(activity, 14f) else 0, if (live) Ui.dp(activity, 40f) else 0)
            Arte.carregar(img, c.img, v.findViewById(R.id.cardFallback), c.title)
            // o chip mostra o que o [selo] devolver; null ou vazio = chip escondido
            val nota = v.findViewById<TextView>(R.id.cardNota)
            val s = selo?.invoke(c)
            // Visibility is set both ways because views are recycled.
            nota.text = s ?: ""; nota.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
            // a nota com estrela sai em ouro (0xFFE8B84B); o resto em claro (0xFFF4F7FC)
            nota.setTextColor(if (s?.startsWith("★") == true) 0xFFE8B84B.toInt()
                else 0xFFF4F7FC.toInt())
            v.findViewById<View>(R.id.cardProg).visibility = View.GONE
            v.contentDescription = Arte.nome(c.title)
            // Every bind replaces the previous listeners, so they always capture this card and
            // position.
            v.setOnClickListener { lembrada = pos; aoAbrir(c, pos) }
            aoFavoritar?.let { fav ->
                v.setOnLongClickListener { fav(c, pos); true }
                // a tag guarda a ação de favoritar, para quem a buscar pela célula
                v.setTag(R.id.tag_fav, { fav(c, pos) })
            }
            v.setOnFocusChangeListener { _, foco ->
                if (foco) {
                    lembrada = pos
                    // viaja pra perto do fim: pede o próximo lote antes do vão
                    if (pos >= itens.size - colunas * 3) maisPerto?.invoke()
                }
            }
        }
    }
}
