package com.zendevio.app

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.concurrent.thread

/**
 * Ficha de uma pessoa (ator ou diretor): foto, biografia e a filmografia, com filmes e
 * séries separados, mostrando só o que está no catálogo. A busca roda fora da thread
 * principal.
 */
class PessoaActivity : AppCompatActivity() {

    private var personId = 0

    private lateinit var rvF: RecyclerView
    private lateinit var rvS: RecyclerView

    private var filmes: List<Api.Obra> = emptyList()
    private var series: List<Api.Obra> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pessoa)

        personId = intent.getIntExtra("id", 0)
        // Everything below, including rvF and rvS, is left unset when the id is missing or not
        // positive, because the screen closes right away.
        if (personId <= 0) return finish()
        val nomeInicial = intent.getStringExtra("nome") ?: ""

        rvF = findViewById(R.id.peFilmes)
        rvS = findViewById(R.id.peSeries)
        for (rv in listOf(rvF, rvS)) {
            rv.layoutManager = Ui.AncoraEsquerda(this)
            rv.itemAnimator = null
            Foco.holofote(rv)
            Ui.focadoPorCima(rv)
            rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, st: RecyclerView.State) {
                    // Only cards after the first get the left gap, so the row starts flush.
                    if (parent.getChildAdapterPosition(v) > 0) out.left = Ui.dim(this@PessoaActivity, R.dimen.linha_gap)
                }
            })
        }

        findViewById<View>(R.id.peFundo).background = Ui.Linear(
            intArrayOf(Ui.a(-16052718, 0.55f), Ui.a(-16052718, 0.75f), -16052718),
            floatArrayOf(0f, 0.6f, 1f),
            true
        )

        mostrarCabecalho(nomeInicial, intent.getStringExtra("foto"))

        findViewById<Button>(R.id.peLer).setOnClickListener {
            // The tag holds the biography only once mostrar() has run. Before that it is null, so
            // the click does nothing.
            val bio = findViewById<Button>(R.id.peLer).tag as? String ?: return@setOnClickListener
            Tv.texto(this, findViewById<TextView>(R.id.peNome).text.toString(), bio)
        }

        carregar()
    }

    /**
     * Nome e foto do cabeçalho ([Elenco.foto]). A mesma foto, em tamanho mínimo, vai
     * também ao fundo.
     */
    private fun mostrarCabecalho(nome: String, foto: String?) {
        findViewById<TextView>(R.id.peNome).text = nome
        Elenco.foto(findViewById(R.id.peFoto), findViewById(R.id.peIni), nome.ifBlank { "?" }, foto)
        // Fundo: a mesma foto carregada bem pequena; sem foto, fica só o gradiente.
        val fundo = findViewById<ImageView>(R.id.peFundoImg)
        if (foto.isNullOrBlank()) fundo.setImageDrawable(null) else {
            Coil.imageLoader(fundo.context).enqueue(
                ImageRequest.Builder(fundo.context).data(foto).target(fundo)
                    .size(24, 36).crossfade(300).build()
            )
        }
    }

    private fun estado(msg: String?, botao: String?) {
        findViewById<View>(R.id.peEstado).visibility = if (msg != null) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.peMsg).text = msg ?: ""
        findViewById<Button>(R.id.peTentar).apply {
            visibility = if (botao == null) View.GONE else View.VISIBLE
            text = botao ?: ""
        }
    }

    private fun carregar() {
        estado("Buscando filmografia…", null)
        thread {
            try {
                val p = Api.pessoa(personId)
                // The result comes back on the UI thread, and it is dropped if the activity is
                // already closing so no views of a closing screen are touched.
                runOnUiThread { if (!isFinishing) mostrar(p) }
            } catch (_: Exception) {
                runOnUiThread {
                    if (isFinishing) return@runOnUiThread
                    estado("Não deu para carregar agora.\nConfira a internet e tente de novo.", "Tentar de novo")
                    // Each failure sets the listener again, and every retry starts a new
                    // background thread.
                    findViewById<Button>(R.id.peTentar).setOnClickListener { carregar() }
                    findViewById<Button>(R.id.peTentar).requestFocus()
                }
            }
        }
    }

    private fun mostrar(p: Api.PessoaDetalhe) {
        // The flag lets onResume() restore focus only after the rows exist.
        carregou = true

        // Cabeçalho: nome, papel/cargo + meta (nascimento · local do nascimento).
        mostrarCabecalho(p.name, p.photo ?: p.photoSmall ?: intent.getStringExtra("foto"))
        // A null knownFor and "Atuação" both display as "Ator".
        findViewById<TextView>(R.id.peEyebrow).text = p.knownFor?.takeIf { it != "Atuação" } ?: "Ator"
        findViewById<TextView>(R.id.peMeta).apply {
            val m = meta(p)
            text = m
            visibility = if (m.isEmpty()) View.GONE else View.VISIBLE
        }
        findViewById<Button>(R.id.peLer).apply {
            tag = p.bio
            visibility = if (!p.bio.isNullOrBlank()) View.VISIBLE else View.GONE
        }

        // Filmografia separada por tipo.
        filmes = p.obras.filter { it.card.kind != "series" }
        series = p.obras.filter { it.card.kind == "series" }
        val total = p.obras.size
        findViewById<TextView>(R.id.peQtd).text = when (total) {
            0 -> ""
            1 -> "1 título no seu catálogo"
            else -> "$total títulos no seu catálogo"
        }
        linha(rvF, R.id.peFilmesCab, R.id.peFilmesQtd, filmes)
        linha(rvS, R.id.peSeriesCab, R.id.peSeriesQtd, series)

        if (total == 0) {
            estado("Nenhum título deste ator está no seu catálogo agora.", null)
            // Sem fileiras, o foco vai para o botão da biografia, se estiver visível.
            findViewById<View>(R.id.peLer).takeIf { it.isShown }?.requestFocus()
        } else {
            estado(null, null)
            (if (filmes.isNotEmpty()) rvF else rvS).post { Ui.focarItem(if (filmes.isNotEmpty()) rvF else rvS, 0) }
        }
    }

    /**
     * Monta uma fileira de filmografia ou a oculta quando não houver títulos. Cada card
     * abre o detalhe do seu tipo (filme ou série).
     */
    private fun linha(rv: RecyclerView, cab: Int, qtd: Int, obras: List<Api.Obra>) {
        val tem = obras.isNotEmpty()
        findViewById<View>(cab).visibility = if (tem) View.VISIBLE else View.GONE
        rv.visibility = if (tem) View.VISIBLE else View.GONE
        findViewById<TextView>(qtd).text = "${obras.size}"
        // Legenda de cada card: "ano · papel".
        val cards = obras.map { o ->
            val sub = listOfNotNull(
                o.year?.toString(),
                when {
                    o.role == "director" -> "direção"
                    !o.character.isNullOrBlank() -> "como ${o.character}"
                    else -> null
                }
            ).joinToString(" · ").takeIf { it.isNotEmpty() }
            // The caption travels in sub. For example, year 2010 with role "director"
            // gives "2010 · direção", and no year and no character gives null.
            o.card.copy(sub = sub)
        }
        rv.adapter = Detalhe.PosterLegendaAdapter(this, cards) { c ->
            // Guarda linha + posição para voltar ao mesmo poster.
            focoAntes = (if (rv === rvF) 0 else 1) to cards.indexOf(c)
            startActivity(Intent(this, if (c.kind == "series") SeriesDetailActivity::class.java
                else VodDetailActivity::class.java).putExtra("id", c.id))
            // Abriu um título: avisa quem chamou e fecha junto.
            if (callingActivity != null) { setResult(ABRIU_TITULO); finish() }
        }
    }

    /**
     * [ABRIU_TITULO]: resultado devolvido a quem chamou quando um título é aberto a partir
     * desta ficha.
     */
    companion object {
        const val ABRIU_TITULO = 77
    }

    /** Linha de meta: nascimento (ou anos de vida) com idade, e local de nascimento. */
    private fun meta(p: Api.PessoaDetalhe): String {
        val fmtData = SimpleDateFormat("d 'de' MMMM 'de' yyyy", Locale("pt", "BR"))
        val isoData = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val idade = p.age?.let { if (it == 1) "1 ano" else "$it anos" }
        val nasc = when {
            p.deathday != null && p.birthday != null -> {
                // The first four characters are taken as the years, so "1950-…" and "2010-…" with
                // age 60 give "1950 – 2010 (60 anos)". The age comes from p.age and is not
                // computed here.
                val a0 = p.birthday.take(4); val a1 = p.deathday.take(4)
                "$a0 – $a1" + (idade?.let { " ($it)" } ?: "")
            }
            p.birthday != null -> {
                // A date that fails to parse is shown raw. "1970-03-05" becomes "5 de março de
                // 1970".
                val d = metaData(fmtData, isoData, p.birthday) ?: p.birthday
                "Nascimento: $d" + (idade?.let { " ($it)" } ?: "")
            }
            else -> null
        }
        return listOfNotNull(nasc, p.birthPlace?.trim()?.takeIf { it.isNotEmpty() }).joinToString("   ·   ")
    }

    private fun metaData(fmt: SimpleDateFormat, iso: SimpleDateFormat, s: String?): String? =
        s?.let {
            try {
                fmt.format(iso.parse(it)!!)
            } catch (_: Exception) {
                null
            }
        }

    private var carregou = false
    /** Onde estava o foco ao sair para abrir um título: (0=filmes, 1=séries, índice). */
    private var focoAntes: Pair<Int, Int>? = null

    /** Ao voltar, mira de novo o mesmo poster de onde o usuário saiu. */
    override fun onResume() {
        super.onResume()
        val f = focoAntes ?: return
        // Focus is restored only when nothing holds it, so focus the system already placed is not
        // moved.
        if (carregou && currentFocus == null) Ui.focarItem(if (f.first == 0) rvF else rvS, f.second)
    }

    /**
     * Setas do controle: ↑ ↓ passam entre as fileiras visíveis (e o scroll acompanha),
     * ← → andam dentro da fileira; no topo, ↑ leva ao botão da biografia, e dele ↓ volta
     * à primeira fileira.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (e.action == KeyEvent.ACTION_DOWN) {
            val f = currentFocus
            val ler: View = findViewById(R.id.peLer)
            val linhas = listOf(rvF, rvS).filter { it.visibility == View.VISIBLE }
            val li = linhas.indexOfFirst { Ui.dentro(f, it) }
            if (li >= 0) {
                val rv = linhas[li]
                // When the focused view is not a direct child of the row, movement starts from
                // position 0.
                val pos = (Ui.filhoDe(rv, f)?.let { rv.getChildAdapterPosition(it) }) ?: 0
                val n = rv.adapter?.itemCount ?: 0
                when (e.keyCode) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        // The position is clamped to the target row's last index. Position 7
                        // moving into a row of 3 lands on 2.
                        if (li > 0) { linhas[li - 1].let { Ui.focarItem(it, pos.coerceAtMost((it.adapter?.itemCount ?: 1) - 1)); rolar(it) } }
                        else { if (ler.isShown) ler.requestFocus(); findViewById<NestedScrollView>(R.id.peScroll).smoothScrollTo(0, 0) }
                        return true
                    }
                    KeyEvent.KEYCODE_DPAD_DOWN -> {
                        if (li < linhas.size - 1) { linhas[li + 1].let { Ui.focarItem(it, pos.coerceAtMost((it.adapter?.itemCount ?: 1) - 1)); rolar(it) } }
                        // The key is consumed even in the last row, so focus never leaves the rows
                        // downward.
                        return true   // não desce mais que isto
                    }
                    // The edge keys are consumed as well, so focus stays on the first or last card
                    // instead of escaping.
                    KeyEvent.KEYCODE_DPAD_LEFT -> { if (pos > 0) Ui.focarItem(rv, pos - 1); return true }
                    KeyEvent.KEYCODE_DPAD_RIGHT -> { if (pos < n - 1) Ui.focarItem(rv, pos + 1); return true }
                }
            } else if (f === ler) {
                when (e.keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN -> { linhas.firstOrNull()?.let { Ui.focarItem(it, 0) }; return true }
                    KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT,
                    KeyEvent.KEYCODE_DPAD_RIGHT -> return true  // topo: o foco não sai do botão
                }
            }
        }
        // Other keys, and focus outside the rows and the button, go through the normal dispatch.
        return super.dispatchKeyEvent(e)
    }

    /** Mantém o título da linha à vista e a linha visível ao descer/subir. */
    private fun rolar(rv: RecyclerView) {
        val sc = findViewById<NestedScrollView>(R.id.peScroll)
        // Posted so the header and row positions reflect the current layout.
        sc.post {
            val cab = findViewById<View>(if (rv === rvF) R.id.peFilmesCab else R.id.peSeriesCab)
            // The target sits 6dp above the header, so the title is not flush against the top.
            val top = cab.top - Ui.dp(this, 6f)
            val bot = rv.bottom
            when {
                // If the header is above the viewport, scroll it up into view. If the row's bottom
                // is below, scroll until that bottom sits at the viewport edge. Otherwise, nothing
                // moves.
                top < sc.scrollY -> sc.smoothScrollTo(0, top)
                bot > sc.scrollY + sc.height -> sc.smoothScrollTo(0, bot - sc.height)
            }
        }
    }
}
