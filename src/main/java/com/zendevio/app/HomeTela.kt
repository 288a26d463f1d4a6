package com.zendevio.app

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.zendevio.app.player.LiveWarm

import kotlin.concurrent.thread

/** Tela inicial: hero (carrossel com Ken Burns), linhas de cartões, “Continuar assistindo”
 *  personalizado e EPG “agora” nos canais. */
class HomeTela(a: HomeActivity) : HomeActivity.Tela(a) {
    override val raiz: View = LayoutInflater.from(a).inflate(R.layout.tela_home, null)
    private val rv: RecyclerView = raiz.findViewById(R.id.rows)
    private val vazio: TextView = raiz.findViewById(R.id.homeVazio)

    private val linhas = mutableListOf<Linha>()

    private val hero = mutableListOf<Api.Hero>()

    private class Linha(val titulo: String, var itens: List<Api.RowCard>, val tipo: Tipo, val categoria: String) {
        // Kept per row so rebinding reuses the same adapter.
        var adapter: RecyclerView.Adapter<*>? = null    // guardado pra não trocar a cada bind (recicla melhor)
        var pos = 0                                     // posição horizontal, preservada ao reciclar
    }

    private val heroH = Handler(Looper.getMainLooper())
    private var heroIdx = 0
    private var heroVH: HeroVH? = null
    private var carregou = false
    private var pausado = false
    private val agora = HashMap<String, Api.Prog>()   // id do canal -> programa agora

    init {
        rv.layoutManager = LinhasLM()
        rv.adapter = LinhasAdapter()
        rv.setItemViewCacheSize(3)
        rv.itemAnimator = null
        rv.viewTreeObserver.addOnGlobalFocusChangeListener { _, novo -> focoMudou(novo) }
        // Margem negativa no rodapé do hero (posição 0): a 1ª linha sobe um pouco sobre ele.
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, st: RecyclerView.State) {
                if (temHero && parent.getChildAdapterPosition(v) == 0)
                    // Pulls the first row up over the hero by 4% of the list height, with a
                    // minimum of 12dp. For example, a 1080px list gives 43px.
                    out.bottom = -maxOf((parent.height * 0.04f).toInt(), Ui.dp(a, 12f))
            }
        })
    }

    private val forte = Ui.forte(a)  // decidido uma vez; animações caras (Ken Burns) seguem isto

    /**
     * One pool is shared by every inner row list. View types 0–3 are the Tipo ordinals, so each
     * card layout keeps up to 24 recycled holders.
     */
    private val pool = RecyclerView.RecycledViewPool().apply { for (t in 0 until 4) setMaxRecycledViews(t, 24) }

    /** O hero entra como 1º “item” da lista de linhas (some quando vazio). */
    private val temHero get() = hero.isNotEmpty()

    override val veuBarra: Boolean get() = false

    override fun mostrar(primeira: Boolean) {
        if (primeira) carregar(true) else { a.veuLigado(focoNasLinhas()); agendarHero() }
    }
    /**
     * Hiding does not set pausado, so retomar won't run. mostrar restarts the carousel instead.
     */
    override fun esconder() { heroH.removeCallbacksAndMessages(null); pararKenBurns() }
    override fun pausar() { pausado = true; heroH.removeCallbacksAndMessages(null); pararKenBurns() }
    /** Voltou de uma pausa: reata o carrossel do hero e repuxa o “Continuar assistindo”. */
    override fun retomar() {
        // Runs only after pausar, so a plain show doesn't refetch.
        if (!pausado) return
        pausado = false
        // The carousel and Ken Burns restart only while the Home is the visible screen.
        if (a.modo == "home") { agendarHero(); heroVH?.let { kenBurns(it, it.atual()) } }
        atualizarPessoais()
    }
    override fun destruir() { heroH.removeCallbacksAndMessages(null) }

    // As fontes da home são independentes: cada uma roda na sua thread e grava a SUA variável;
    // falha de uma não derruba as outras. Espera todas terminarem.
    private fun paralelo(vararg tarefas: () -> Unit) {
        // Each source runs on its own thread and its exception is swallowed, so a failing source
        // leaves its variable at the empty default. The join on every thread makes sure all writes
        // are finished and visible before montar reads them.
        tarefas.map { t -> thread { try { t() } catch (_: Exception) { } } }.forEach { it.join() }
    }

    private fun montar(): Dados {
        var h: List<Api.Hero> = emptyList()
        var cv: List<Api.RowCard> = emptyList(); var cs: List<Api.RowCard> = emptyList()
        var top = emptyList<Api.RowCard>()
        var tf = emptyList<Api.RowCard>(); var ts = emptyList<Api.RowCard>()
        var ev: Pair<String, List<Api.RowCard>>? = null
        var novos = emptyList<Api.RowCard>(); var rec = emptyList<Api.RowCard>()
        paralelo(
            { h = Api.hero() },
            { cv = Api.continuar("vod") },
            { cs = Api.continuar("series") },
            { top = Api.topNow() },
            { tf = Api.top10("vod") },
            { ts = Api.top10("series") },
            // 1ª categoria ao vivo visível (fora "Todas", ocultas e as de cliente).
            { val cat = Api.liveCategories().firstOrNull { it != "Todas" && !Tv.oculto(it) && !it.contains("cliente", true) }
              // Só canal visível preenche a linha
              cat?.let { c -> ev = c to Api.live(c, null).filter { !Tv.oculto(it.category) }.take(20).map { Api.RowCard(it.id, it.name, it.logo, "live") } } },
            { novos = Api.grade("vod", null, "recent", 0, 20).items },
            { rec = Api.recentLive().map { Api.RowCard(it.id, it.name, it.logo, "live") } }
        )
        // “Continuar assistindo” alterna VOD/Série pra mostrar os dois tipos lado a lado.
        val out = mutableListOf<Linha>()
        // Interleaves the two lists by index, VOD first. For example, cv = [a, b, c] and cs = [x]
        // give [a, x, b, c]. The longer list's tail is kept in order.
        val cont = (0 until maxOf(cv.size, cs.size)).flatMap { i -> listOfNotNull(cv.getOrNull(i), cs.getOrNull(i)) }
        if (cont.isNotEmpty()) out.add(Linha("Continuar assistindo", cont, Tipo.CONTINUAR, "Continuar assistindo"))
        // "Mais assistidos agora"; sem ele, os assistidos recentemente entram como "Ao vivo agora".
        if (top.isNotEmpty())
            out.add(Linha("Mais assistidos agora", top.take(10), Tipo.CANAL, "Todos os canais"))
        else if (rec.isNotEmpty())
            out.add(Linha("Ao vivo agora", rec.take(10), Tipo.CANAL, "Assistidos recentemente"))
        // A Top 10 row needs at least 3 entries.
        if (tf.size >= 3) out.add(Linha("Top 10 Filmes", tf.take(10), Tipo.TOP10, "Top 10"))
        if (ts.size >= 3) out.add(Linha("Top 10 Séries", ts.take(10), Tipo.TOP10, "Top 10"))
        ev?.let { (c, l) -> if (l.isNotEmpty()) out.add(Linha(Tv.rotulo(c), l, Tipo.CANAL, c)) }
        if (novos.isNotEmpty()) out.add(Linha("Adicionados recentemente", novos, Tipo.POSTER, "Adicionados"))
        // Slides without an id are dropped, and at most 24 are kept.
        return Dados(h.filter { it.id.isNotEmpty() }.take(24), out)
    }
    private class Dados(val hero: List<Api.Hero>, val linhas: List<Linha>)

    private fun carregar(focar: Boolean) {
        thread {
            val d = try { montar() } catch (_: Exception) { null }
            a.runOnUiThread {
                // The activity is closing, so its views are left alone.
                if (a.isFinishing) return@runOnUiThread
                // Failing sources are swallowed inside paralelo and only leave rows out. This
                // branch runs only when montar itself throws.
                if (d == null) { vazio.visibility = View.VISIBLE; vazio.text = "Não foi possível carregar agora. Confira a internet."; return@runOnUiThread }
                hero.clear(); hero.addAll(d.hero); heroIdx = 0
                linhas.clear(); linhas.addAll(d.linhas)
                vazio.visibility = if (linhas.isEmpty() && hero.isEmpty()) View.VISIBLE else View.GONE
                vazio.text = "Seu catálogo aparece aqui assim que o provedor liberar os títulos."
                // Respiro no topo quando NÃO há hero.
                rv.setPadding(0, if (temHero) 0 else Ui.dp(a, 65f), 0, Ui.dp(a, 120f))
                rv.adapter?.notifyDataSetChanged()
                carregou = true
                agendarHero()
                // Runs after linhas is replaced, so the EPG lookup sees the new channel rows.
                pedirAgora()
                // Foco inicial só se ainda estiver na home e o foco não estiver na barra.
                if (focar && a.modo == "home" && (a.currentFocus == null || !a.focoNaBarra())) focoInicial()
            }
        }
    }

    /** Repuxa o “Continuar assistindo” e o estado de “Minha lista” do hero. */
    private fun atualizarPessoais() {
        // Runs only after the first load; before that the Continuar row doesn't exist yet.
        if (!carregou) return
        thread {
            var cv = emptyList<Api.RowCard>(); var cs = emptyList<Api.RowCard>()
            paralelo({ cv = Api.continuar("vod") }, { cs = Api.continuar("series") })
            val cont = (0 until maxOf(cv.size, cs.size)).flatMap { i -> listOfNotNull(cv.getOrNull(i), cs.getOrNull(i)) }
            a.runOnUiThread {
                // Clearing the cache makes mostrarFav ask the server again for the current slide.
                favHero.clear(); heroVH?.let { mostrarFav(it) }          // re-obtém “Minha lista” (favoritos podem ter mudado)
                val i = linhas.indexOfFirst { it.tipo == Tipo.CONTINUAR }
                if (i >= 0 && cont.isNotEmpty()) {
                    val l = linhas[i]
                    if (l.itens != cont) {
                        // cont is not empty here, so size − 1 is at least 0 and the saved position
                        // stays in range.
                        l.itens = cont; l.pos = minOf(l.pos, cont.size - 1)
                        l.adapter?.notifyDataSetChanged()
                    }
                } else if (i >= 0 && cont.isEmpty()) {
                    // Zerou (assistiu/removeu tudo): some a linha. Se o FOCO estava nela, volta
                    // ao foco inicial — senão o D-pad ficaria sem dono de foco.
                    val focada = focoNaLinha() == i
                    // Adapter positions are shifted by one when the hero occupies position 0.
                    linhas.removeAt(i); rv.adapter?.notifyItemRemoved((if (temHero) 1 else 0) + i)
                    // Posted so focus is requested after the removal has been laid out.
                    if (focada) rv.post { focoInicial() }
                } else if (i < 0 && cont.isNotEmpty()) {                  // passou a ter algo: entra no topo
                    linhas.add(0, Linha("Continuar assistindo", cont, Tipo.CONTINUAR, "Continuar assistindo"))
                    // The new row is linhas[0], so its adapter position comes right after the
                    // hero.
                    rv.adapter?.notifyItemInserted(adapterPos(0))
                }
            }
        }
    }

    /**
     * Programa “agora” dos canais das linhas, buscado em lotes. Silencioso: sem EPG os cards ficam
     * com "Ao vivo". 'agora' acumula e, ao chegar, re-binda só as linhas de canais (payload "epg").
     */
    private fun pedirAgora() {
        val ids = linhas.filter { it.tipo == Tipo.CANAL }.flatMap { l -> l.itens.map { it.id } }
            .distinct().filter { it !in agora }.take(80)   // só os que ainda não estão no cache
        if (ids.isEmpty()) return
        thread {
            // Lotes de 40: um lote que falha não cancela os demais.
            val m = HashMap<String, Api.Prog>()
            for (lote in ids.chunked(40)) try { m.putAll(Api.epgNow(lote)) } catch (_: Exception) { }
            // If every batch failed nothing is stored, so those ids are requested again on the
            // next pedirAgora.
            if (m.isEmpty()) return@thread
            a.runOnUiThread {
                agora.putAll(m)
                // Rebinds whole channel rows with the "epg" payload rather than single items.
                linhas.filter { it.tipo == Tipo.CANAL }.forEach { it.adapter?.notifyItemRangeChanged(0, it.itens.size, "epg") }
            }
        }
    }

    override fun focoInicial(): Boolean {
        if (!carregou) return false
        if (temHero) {
            // Rola pro topo; se o hero ainda não está anexado, foca o play depois do layout.
            rv.scrollToPosition(0)
            val h = heroVH
            // When the hero isn't attached yet, play is focused after layout. Either way the call
            // reports success.
            if (h != null && h.itemView.isAttachedToWindow) { h.play.requestFocus(); return true }
            rv.post { heroVH?.play?.requestFocus() }
            return true
        }
        if (linhas.isEmpty()) return false
        focarLinha(0)
        return true
    }

    private fun adapterPos(linha: Int) = linha + if (temHero) 1 else 0
    private fun noHero(f: View?) = heroVH?.let { Ui.dentro(f, it.itemView) } == true

    /** Índice da linha (0-based, sem contar o hero) que contém o foco; -1 se for no hero/fora. */
    private fun focoNaLinha(f: View? = a.currentFocus): Int {
        val item = Ui.filhoDe(rv, f) ?: return -1
        val p = rv.getChildAdapterPosition(item) - if (temHero) 1 else 0
        return if (p in linhas.indices) p else -1
    }

    private fun focoNasLinhas() = focoNaLinha() >= 0

    private fun focarLinha(i: Int) {
        if (i !in linhas.indices) return
        val ap = adapterPos(i)
        val lm = rv.layoutManager as LinearLayoutManager
        val v = lm.findViewByPosition(ap)
        // coerceAtLeast(0) keeps the range valid for an empty row. With size 0, the bound −1 would
        // make coerceIn throw.
        val ir = { vh: View ->
            val inner: RecyclerView? = vh.findViewById(R.id.rowList)
            inner?.let { Ui.focarItem(it, linhas[i].pos.coerceIn(0, (linhas[i].itens.size - 1).coerceAtLeast(0))) }
            Unit
        }
        if (v != null) ir(v)
        else {
            // The row isn't laid out yet, so it is scrolled into place first and focused after the
            // next layout pass.
            lm.scrollToPositionWithOffset(ap, ancora(Ui.dp(a, 200f)))   // ainda não montada: rola até ela e foca depois
            rv.post { lm.findViewByPosition(ap)?.let(ir) }
        }
    }

    override fun tecla(e: KeyEvent, f: View?): Boolean {
        val k = e.keyCode
        // No hero: subir vai pra aba; descer vai à 1ª linha; esquerda/direita passam entre
        // play e lista e, nas pontas, trocam o slide.
        if (noHero(f)) {
            val h = heroVH ?: return false
            return when (k) {
                KeyEvent.KEYCODE_DPAD_UP -> { a.focarAba(); true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { if (linhas.isNotEmpty()) focarLinha(0); true }
                KeyEvent.KEYCODE_DPAD_LEFT ->
                    if (f !== h.play && h.list.isShown) { h.play.requestFocus(); true }
                    else { trocarSlide(-1); true }
                KeyEvent.KEYCODE_DPAD_RIGHT ->
                    if (f !== h.list && h.list.isShown) { h.list.requestFocus(); true }
                    else { trocarSlide(1); true }
                else -> false
            }
        }
        val li = focoNaLinha(f)
        if (li < 0) return false
        val l = linhas[li]
        val inner = Ui.filhoDe(rv, f)?.findViewById<RecyclerView>(R.id.rowList) ?: return false
        val it = Ui.filhoDe(inner, f)
        // Foco fora da lista interna: usa a posição horizontal salva.
        val pos = if (it != null) inner.getChildAdapterPosition(it) else l.pos
        return when (k) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Up from the first row goes to the hero when there is one, otherwise to the tab
                // bar.
                if (li == 0) { if (temHero) { rv.scrollToPosition(0); rv.post { heroVH?.play?.requestFocus() } } else a.focarAba() }
                else focarLinha(li - 1); true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (li < linhas.size - 1) focarLinha(li + 1); true
            }
            // Left and right are consumed even at the row's ends, so focus never leaves the row
            // sideways.
            KeyEvent.KEYCODE_DPAD_LEFT -> { if (pos > 0) Ui.focarItem(inner, pos - 1); true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> { if (pos < l.itens.size - 1) Ui.focarItem(inner, pos + 1); true }
            else -> false
        }
    }

    /** Nas linhas, BACK volta o foco pro botão principal (play) do hero. */
    override fun voltar(f: View?): Boolean {
        if (focoNaLinha(f) >= 0 && temHero) {
            rv.scrollToPosition(0)
            rv.post { heroVH?.play?.requestFocus() }
            return true
        }
        return false
    }

    /** Foco mudou: liga o véu nas linhas, destaca a linha focada e pausa o carrossel no hero. */
    private fun focoMudou(novo: View?) {
        if (a.modo != "home") return                 // só importa com a Home visível
        // Focus outside rv counts as no row, so every title returns to full opacity.
        val li = if (novo != null && Ui.dentro(novo, rv)) focoNaLinha(novo) else -1
        a.veuLigado(li >= 0)                        // hero/fora: SEM véu; nas linhas: véu
        // Só UMA linha por vez fica nítida. Sem foco nas linhas, tudo volta a nítido.
        for (i in 0 until rv.childCount) {
            val c = rv.getChildAt(i); val p = rv.getChildAdapterPosition(c) - if (temHero) 1 else 0
            if (p !in linhas.indices) continue
            c.findViewById<View>(R.id.rowTitle)?.alpha = if (li < 0 || p == li) 1f else 0.42f
            // Indicador "mais à direita": SÓ na linha focada, e SÓ com mais cards adiante.
            c.findViewById<View>(R.id.rowSeta)?.visibility =
                if (p == li && c.findViewById<RecyclerView>(R.id.rowList)?.canScrollHorizontally(1) == true) View.VISIBLE else View.INVISIBLE
        }
        // Lembra em qual cartão a linha estava (posição negativa é ignorada).
        if (li >= 0) Ui.filhoDe(rv, novo)?.findViewById<RecyclerView>(R.id.rowList)?.let {
            Ui.filhoDe(it, novo)?.let { c ->
                val pp = it.getChildAdapterPosition(c)
                // Skips NO_POSITION (−1), which a card being detached can report.
                if (pp >= 0) linhas[li].pos = pp
            }
        }
        // Foco no hero para o carrossel; nas linhas, religa se estiver parado.
        if (noHero(novo)) heroH.removeCallbacksAndMessages(null)
        else if (li >= 0 && !heroH.hasMessages(0)) agendarHero()
    }

    /**
     * Centres a row of height altLinha, but never closer to the top than 8% of the list. For
     * example, height 1080 and row 300 give max(86, 390) = 390.
     */
    private fun ancora(altLinha: Int) = maxOf((rv.height * 0.08f).toInt(), (rv.height - altLinha) / 2)

    // ── Hero: carrossel manual com Ken Burns sutil e troca crossfade ──────────

    private fun agendarHero() {
        heroH.removeCallbacksAndMessages(null)
        // Fewer than two slides, or a paused screen, means no automatic carousel.
        if (hero.size < 2 || pausado) return
        heroH.postDelayed(object : Runnable {
            override fun run() {
                // A cada 11s avança, mas só se o foco não estiver no hero. Reagenda sempre.
                if (!noHero(a.currentFocus) && a.modo == "home") trocarSlide(1, auto = true)
                // Always reschedules, even when the focus blocks the advance. focoMudou's
                // hasMessages(0) check relies on this runnable staying queued, because postDelayed
                // queues it as a message with what 0.
                heroH.postDelayed(this, 11_000)
            }
        }, 11_000)
    }

    private fun trocarSlide(d: Int, auto: Boolean = false) {
        if (hero.size < 2) return
        // Adding hero.size keeps the sum non-negative before the modulo. With heroIdx 0, d = -1
        // and 5 slides this gives (0 − 1 + 5) % 5 = 4, the last slide.
        heroIdx = (heroIdx + d + hero.size) % hero.size
        heroVH?.let { bindHero(it, trocaArte = true) }
        if (!auto) agendarHero()                 // interação do usuário reinicia a contagem
    }

    private fun bindHero(h: HeroVH, trocaArte: Boolean) {
        if (hero.isEmpty()) return
        // Resets the index if a reload left fewer slides than before.
        if (heroIdx >= hero.size) heroIdx = 0
        val s = hero[heroIdx]
        val tipo = when (s.kind) { "series" -> "Série"; "live" -> "Ao vivo"; else -> "Filme" }
        h.eyebrow.text = "Em destaque · $tipo"
        // tmdb titles are shown as they come; other titles go through Arte.nome.
        h.title.text = if (s.origin == "tmdb") s.title else Arte.nome(s.title)
        h.meta.text = listOfNotNull(s.year?.toString(), tipo).joinToString("   •   ")
        // Banner: nome e ano vêm do detalhe do título, cacheado por id.
        if (s.origin == "banner" && s.kind != "live") {
            nomeBanner[s.id]?.let { (nome, ano) ->
                h.title.text = nome
                h.meta.text = listOfNotNull(ano, tipo).joinToString("   •   ")
            } ?: thread {
                val d = try {
                    // Uses the first four characters of the detail's year, or falls back to
                    // Arte.ano on the title.
                    if (s.kind == "series") Api.seriesDetail(s.id).let { Arte.nome(it.title) to (it.year?.take(4) ?: Arte.ano(it.title)) }
                    else Api.vodDetail(s.id).let { Arte.nome(it.title) to (it.year?.take(4) ?: Arte.ano(it.title)) }
                } catch (_: Exception) { null }
                if (d != null) a.runOnUiThread {
                    nomeBanner[s.id] = d
                    // Se o slide já trocou enquanto o detalhe respondia, não mexe no título do outro.
                    if (hero.getOrNull(heroIdx) === s) {
                        h.title.text = d.first
                        h.meta.text = listOfNotNull(d.second, tipo).joinToString("   •   ")
                    }
                }
            }
        }
        val cartao = Api.RowCard(s.id, s.title, s.poster, s.kind)
        h.play.setOnClickListener { a.abrir(cartao) }
        // Live slides have no list toggle, so the long press and the ☰ menu do nothing for them.
        val fav: () -> Unit = { if (s.kind != "live") favoritarHero(h, s) }   // ao vivo não tem “minha lista”
        h.play.setTag(R.id.tag_fav, fav)    // menu ☰ no hero
        h.play.setOnLongClickListener { fav(); true }
        // tecla checks h.list.isShown, so hiding the button also makes left and right change
        // slides directly.
        h.list.visibility = if (s.kind == "live") View.GONE else View.VISIBLE
        h.list.setOnClickListener { favoritarHero(h, s) }
        h.list.setTag(R.id.tag_fav, { favoritarHero(h, s) } as () -> Unit)
        mostrarFav(h)
        // Bolinhas de progresso.
        h.dots.removeAllViews()
        // Dots appear only when there are at least two slides.
        if (hero.size > 1) repeat(hero.size) { i ->
            val on = i == heroIdx
            h.dots.addView(View(a).apply {
                setBackgroundResource(if (on) R.drawable.barra_marca else R.drawable.dot_off)
                layoutParams = LinearLayout.LayoutParams(Ui.dim(a, if (on) R.dimen.hero_ponto_on else R.dimen.hero_ponto_w), Ui.dim(a, R.dimen.hero_ponto_h)).apply { marginStart = Ui.dp(a, 8.5f) }
            })
        }
        // Conteúdo entra em sincronia com a imagem nova.
        h.bloco.alpha = 0f; h.bloco.translationY = Ui.dp(a, 12f).toFloat()
        h.bloco.animate().alpha(1f).translationY(0f).setDuration(400).setInterpolator(DecelerateInterpolator()).start()
        if (trocaArte) arte(h, s)
    }

    private fun arte(h: HeroVH, s: Api.Hero) {
        val url = s.backdrop ?: s.poster
        h.fallback.background = Arte.gradiente(s.title)
        // The two hero images double-buffer. The new art loads into the hidden one at alpha 0 and
        // only becomes current once it has loaded.
        val nova = h.proxima(); val velha = h.atual()
        // Cancels a still-running fade on this image so it can't fight the reset to alpha 0.
        nova.animate().cancel()
        nova.alpha = 0f
        // With no art the old image fades out, which leaves the fallback gradient set above
        // visible.
        if (url.isNullOrBlank()) { velha.animate().alpha(0f).setDuration(600).start(); return }
        val req = ImageRequest.Builder(nova.context).data(url).target(nova).crossfade(false)
            .listener(onError = { _, _ ->
                // Art that fails to load counts as no art: the old image fades out over the gradient.
                if (hero.getOrNull(heroIdx) === s) velha.animate().alpha(0f).setDuration(600).start()
            }, onSuccess = { _, _ ->
                if (hero.getOrNull(heroIdx) === s) {
                    // Traz a arte nova à frente e, por cima dela, o degradê, o texto e as bolinhas.
                    nova.bringToFront(); h.scrim.bringToFront(); h.bloco.bringToFront(); h.dots.bringToFront()
                    // The zoom starts first: kenBurns cancels what runs on the image, and the fade
                    // below must not be cancelled.
                    kenBurns(h, nova)
                    // The old image is hidden only after the new one is fully opaque, so no gap
                    // shows between them.
                    nova.animate().alpha(1f).setDuration(900).withEndAction({ if (velha !== nova) HomeTelaArteRunnable(velha).run() }).start()
                    // Flips current and next, so the next slide's art loads into the image that
                    // was just shown.
                    h.usarProxima()
                }
            }).build()
        Coil.imageLoader(nova.context).enqueue(req)
    }

    /** Zoom sutil contínuo (Ken Burns) enquanto o slide está na tela — só em aparelho forte (ver Ui.forte). */
    private fun kenBurns(h: HeroVH, v: ImageView) {
        if (!forte || pausado) return
        v.animate().cancel()
        val w = h.itemView.width.toFloat()
        // Scales from 1.02 to 1.08 and drifts right over 21s. For example, a width of 1920 moves
        // translationX from about −11.5 to about 30.7px.
        v.scaleX = 1.02f; v.scaleY = 1.02f; v.translationX = -w * 0.006f
        v.animate().scaleX(1.08f).scaleY(1.08f).translationX(w * 0.016f)
            .setDuration(21_000).setInterpolator(LinearInterpolator()).start()
    }
    /**
     * Cancels both buffers, because either image may be the one animating.
     */
    private fun pararKenBurns() { heroVH?.let { it.a1.animate().cancel(); it.a2.animate().cancel() } }

    // ── “Minha lista” (toggle) no hero ────────────────────────────────────────

    private val favHero = HashMap<String, Boolean>()   // id -> na lista (cache só pro hero)
    private val nomeBanner = HashMap<String, Pair<String, String?>>()   // id -> (nome, ano) do banner

    private fun mostrarFav(h: HeroVH) {
        val s = hero.getOrNull(heroIdx) ?: return
        if (s.kind == "live") return
        h.list.text = if (favHero[s.id] == true) "✓  Na minha lista" else "+  Minha lista"
        // Asks the server only for ids not cached yet. A failed call is cached as false and shows
        // "+ Minha lista".
        if (s.id !in favHero) thread {
            val f = try { Api.isFav(if (s.kind == "series") "series" else "vod", s.id) } catch (_: Exception) { false }
            a.runOnUiThread {
                favHero[s.id] = f
                if (hero.getOrNull(heroIdx) === s) h.list.text = if (f) "✓  Na minha lista" else "+  Minha lista"
            }
        }
    }

    private fun favoritarHero(h: HeroVH, s: Api.Hero) {
        a.alternarFavorito(Api.RowCard(s.id, s.title, s.poster, s.kind)) { f ->
            favHero[s.id] = f
            if (hero.getOrNull(heroIdx) === s) h.list.text = if (f) "✓  Na minha lista" else "+  Minha lista"
        }
    }

    /**
     * Menu (☰) no card “Continuar assistindo”: detalhes, marcar como assistido, remover da linha
     * e alternar “Minha lista”.
     */
    private fun menuContinuar(c: Api.RowCard) {
        val kind = if (c.kind == "series") "series" else "vod"
        Tv.opcoes(a, Arte.nome(c.title), listOf(
            "Ver detalhes" to { a.abrir(c) },
            "Marcar como assistido" to {
                thread {
                    // Grava o progresso igual à duração (assistido até o fim).
                    try { val p = Api.progress(kind, c.id); val dur = maxOf(p.durationMs, 1L); Api.saveProgress(kind, c.id, c.title, c.img, dur, dur, p.season, p.episode) } catch (_: Exception) { }
                    a.runOnUiThread { atualizarPessoais() }
                }
            },
            "Remover daqui" to { thread { val ok = try { Api.limparProgresso(kind, c.id); true } catch (_: Exception) { false }
                a.runOnUiThread { if (!ok) Ui.aviso(a, "Não foi possível agora. Tente de novo.")
                    else { Ui.aviso(a, "Removido do Continuar assistindo"); atualizarPessoais() } } } },
            "Minha lista (adicionar/remover)" to { a.alternarFavorito(c) },
            "Fechar" to {}))
    }

    // ── Cards e linhas ────────────────────────────────────────────────────────

    private enum class Tipo { POSTER, CONTINUAR, CANAL, TOP10 }

    /** Cartão da linha (Top 10 tem o overlay do número; o resto, barra de progresso/EPG). */
    private class CardVH(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * The focus target is the topCell root, or the topCard child, or the whole card when
         * neither is present.
         */
        val foco: View = if (v.id == R.id.topCell) v else (v.findViewById<View>(R.id.topCard) ?: v)
        val num: NumeroTop10? = v.findViewById(R.id.topNum)
        val initials: TextView? = v.findViewById(R.id.cardInitials)
        val fallback: View? = v.findViewById(R.id.cardFallback)
        val img: ImageView? = v.findViewById(R.id.cardImg)
        val name: TextView? = v.findViewById(R.id.cardName)
        val sub: TextView? = v.findViewById(R.id.cardSub)
        val prog: ProgressBar? = v.findViewById(R.id.cardProg)
        val hora: TextView? = v.findViewById(R.id.cardHora)   // horário do canal (item_canal)
    }

    /** Adapter PERSISTENTE por linha (criado 1x) → card em foco mantém o foco ao re-bindar. */
    private inner class CartoesAdapter(val l: Linha) : RecyclerView.Adapter<CardVH>() {
        /**
         * The ordinal picks the layout, and it also keys the shared pool, so rows of the same Tipo
         * reuse each other's cards.
         */
        override fun getItemViewType(pos: Int) = l.tipo.ordinal
        override fun getItemCount() = l.itens.size
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): CardVH {
            val tipo = Tipo.values()[vt]
            val layout = when (tipo) {
                Tipo.TOP10 -> R.layout.item_top10
                Tipo.CANAL -> R.layout.item_canal
                Tipo.CONTINUAR -> R.layout.item_continuar
                Tipo.POSTER -> R.layout.item_poster
            }
            val h = CardVH(LayoutInflater.from(parent.context).inflate(layout, parent, false))
            // Pivô à esquerda: o zoom cresce pra direita; o Top 10 pivota na BASE.
            if (tipo == Tipo.TOP10) Ui.pivoBaseEsquerda(h.foco) else Ui.pivoEsquerda(h.foco)
            if (tipo == Tipo.CANAL) {
                // A célula em si não foca; o foco vai pro filho (FOCUS_AFTER_DESCENDANTS).
                h.itemView.isFocusable = false
                (h.itemView as ViewGroup).descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            }
            return h
        }
        override fun onBindViewHolder(h: CardVH, pos: Int, payloads: MutableList<Any>) {
            // The "epg" payload refreshes only the subtitle and the progress bar. Image and
            // listeners stay untouched, so focus and the logo don't flicker.
            if ("epg" in payloads) bindEpg(h, l.itens[pos]) else onBindViewHolder(h, pos)
        }
        override fun onBindViewHolder(h: CardVH, pos: Int) {
            val c = l.itens[pos]
            when (l.tipo) {
                Tipo.TOP10 -> {
                    val n = (pos + 1).toString()
                    h.num?.numero = n
                    // O “10” usa um numeral mais largo.
                    val nw = Ui.dim(a, if (n == "10") R.dimen.top10_num_w10 else R.dimen.top10_num_w)
                    h.num?.layoutParams?.width = nw
                    // Célula = capa + número, menos a sobreposição entre eles.
                    h.itemView.layoutParams.width = nw + Ui.dim(a, R.dimen.top10_capa_w) - Ui.dim(a, R.dimen.top10_num_sobre)
                    h.name?.text = Arte.nome(c.title); h.initials?.text = Arte.iniciais(c.title); h.img?.let { Arte.carregar(it, c.img, h.fallback, c.title, 0f) }
                }
                Tipo.CANAL -> {
                    val (nome, hora) = Tv.horario(c.title)   // título pode vir com a hora da transmissão
                    h.name?.text = Arte.nome(nome); h.hora?.let { it.text = hora ?: ""; it.visibility = if (hora != null) View.VISIBLE else View.GONE }
                    h.initials?.text = Arte.iniciais(c.title)
                    h.fallback?.background = Arte.gradiente(c.title); h.img?.let { carregarLogo(it, c.img, h.initials) }; bindEpg(h, c)
                }
                Tipo.CONTINUAR -> { h.name?.text = c.sub ?: Arte.nome(c.title); h.initials?.text = Arte.iniciais(c.title)
                    h.img?.let { Arte.carregar(it, c.img, h.fallback, c.title) }
                    // Progress from 0–1 is scaled to 0–1000. For example, 0.37 gives 370.
                    h.prog?.progress = (c.progress.coerceIn(0.0, 1.0) * 1000).toInt() }
                Tipo.POSTER -> { h.name?.text = Arte.nome(c.title); h.initials?.text = Arte.iniciais(c.title); h.img?.let { Arte.carregar(it, c.img, h.fallback, c.title) }
                    // A negative progress means none, so the bar is hidden.
                    h.prog?.visibility = if (c.progress >= 0) View.VISIBLE else View.GONE
                    if (c.progress >= 0) h.prog?.progress = (c.progress * 1000).toInt() }
            }
            h.foco.contentDescription = Arte.nome(c.title)
            // Long press opens the menu on Continuar cards and toggles the list on all others.
            val fav: () -> Unit = { if (l.tipo == Tipo.CONTINUAR) menuContinuar(c) else a.alternarFavorito(c) }
            h.foco.setTag(R.id.tag_fav, fav)
            // Continuar cards play directly; other cards open the title with the row's category.
            h.foco.setOnClickListener(if (l.tipo == Tipo.CONTINUAR) View.OnClickListener { a.tocar(c) } else View.OnClickListener { a.abrir(c, l.categoria) })
            h.foco.setOnLongClickListener { fav(); true }
            // Canal ao vivo em foco por 300ms: aquece o player pra ele.
            h.foco.onFocusChangeListener = if (c.kind == "live")
                // Warms the player only if the card still has focus 300ms later. Scrolling quickly
                // past channels doesn't warm each one.
                View.OnFocusChangeListener { v, has -> if (has) v.postDelayed({ if (v.hasFocus()) LiveWarm.warm(c.id) }, 300L) } else null
        }
        private fun bindEpg(h: CardVH, c: Api.RowCard) {
            val view = h.sub ?: return
            val p = agora[c.id]
            if (p != null && p.title.isNotBlank()) {
                view.text = p.title
                val span = maxOf(p.stop - p.start, 1L)
                h.prog?.visibility = View.VISIBLE
                // Maps elapsed airtime onto 0–1000. For example, start = 1000, stop = 4600 and now
                // = 2800 give (1800 × 1000) / 3600 = 500. The span is at least 1 so a zero-length
                // programme can't divide by zero, and coerceIn clamps values from before the start
                // or after the end.
                h.prog?.progress = (((System.currentTimeMillis() - p.start) * 1000) / span).toInt().coerceIn(0, 1000)
            } else { view.text = "Ao vivo"; h.prog?.visibility = View.GONE }
        }
    }

    internal class LinhaVH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.rowTitle)
        val list: RecyclerView = v.findViewById(R.id.rowList)
        val fade: View = v.findViewById(R.id.rowFade)
        val seta: View = v.findViewById(R.id.rowSeta)   // seta "tem mais" (cards cortados na borda)
    }

    /** Rola a lista vertical pra ancorar a linha focada; o hero fica colado no topo. */
    private inner class LinhasLM : LinearLayoutManager(a) {
        override fun requestChildRectangleOnScreen(parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
            // The hero stays flush with the top; any other row is centred by ancora.
            val alvo = if (getPosition(child) == 0 && temHero) 0 else ancora(child.height)
            val dy = getDecoratedTop(child) - alvo
            if (dy == 0) return false
            parent.scrollBy(0, dy)
            return true
        }
    }

    /** Respiro entre os cards da linha (não na borda) — o Top 10 usa um gap próprio. */
    private inner class Espaco : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(out: Rect, v: View, parent: RecyclerView, st: RecyclerView.State) {
            val p = parent.getChildAdapterPosition(v)
            if (p > 0) out.left = Ui.dim(a, if (parent.getTag(R.id.tag_pos) == true) R.dimen.top10_gap else R.dimen.linha_gap)
        }
    }

    /** Lista vertical da Home: o hero (quando houver) e depois uma linha de cartões por item. */
    private inner class LinhasAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Position 0 is the hero only while there are slides. Every other position is a row of
         * cards.
         */
        override fun getItemViewType(pos: Int) = if (pos == 0 && temHero) 0 else 1
        override fun getItemCount() = linhas.size + if (temHero) 1 else 0
        override fun onCreateViewHolder(parent: ViewGroup, vt: Int): RecyclerView.ViewHolder {
            val inf = LayoutInflater.from(parent.context)
            if (vt == 0) return HeroVH(inf.inflate(R.layout.item_hero, parent, false)).also { it.scrim.background = Ui.scrimHero() }
            return LinhaVH(inf.inflate(R.layout.item_linha, parent, false)).also {
                it.fade.background = Ui.fadeDireita()
                it.list.setRecycledViewPool(pool); it.list.setHasFixedSize(true); it.list.itemAnimator = null
                Foco.holofote(it.list)
                Ui.focadoPorCima(it.list)
                it.list.addItemDecoration(Espaco())
                it.list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(lista: RecyclerView, dx: Int, dy: Int) {
                        // A seta "tem mais" some quando a linha chega ao fim.
                        if (it.seta.visibility == View.VISIBLE && !lista.canScrollHorizontally(1)) it.seta.visibility = View.INVISIBLE
                    }
                })
                it.list.addOnScrollListener(HomeTelaLinhaScrollListener(it))
            }
        }
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            // Keeps the bound hero holder for the carousel, focus and favourites to update later.
            if (h is HeroVH) { heroVH = h; bindHero(h, true); return }
            val l = linhas[pos - if (temHero) 1 else 0]
            val vh = h as LinhaVH
            vh.title.text = l.titulo
            val top = l.tipo == Tipo.TOP10
            vh.list.setPadding(Ui.dim(a, if (top) R.dimen.top10_pad_esq else R.dimen.mx), Ui.dim(a, if (top) R.dimen.top10_pad_cima else R.dimen.linha_pad_cima), Ui.dim(a, R.dimen.mx), Ui.dim(a, R.dimen.linha_pad_baixo))
            // Só recria o LayoutManager quando falta ou quando a linha mudou entre Top 10 e comum.
            val lm = vh.list.layoutManager as? Ui.AncoraEsquerda
            // The layout manager is recreated when it is missing or when the row switched between
            // Top 10 and a normal row. The tag_pos tag records which kind is in use, and Espaco
            // reads it to pick the card gap.
            val soOffset = lm == null || (vh.list.getTag(R.id.tag_pos) as? Boolean) != top
            if (soOffset) Ui.AncoraEsquerda(a, top).apply { initialPrefetchItemCount = 6 }.also {
                vh.list.layoutManager = it
                vh.list.setTag(R.id.tag_pos, top)
            }
            val adapter = l.adapter ?: CartoesAdapter(l).also { l.adapter = it }
            // Swaps only when this holder shows another row's adapter. Keeping the same adapter
            // lets a focused card keep focus when the row is rebound.
            if (vh.list.adapter !== adapter) vh.list.swapAdapter(adapter, true)
            // Restaura a posição horizontal; scrollToPositionWithOffset INCLUI o padding do RV.
            val idx = (vh.list.layoutManager as LinearLayoutManager)
            // The offset equals the left padding, so the saved card lines up with the padded edge
            // and not with the list border.
            idx.scrollToPositionWithOffset(l.pos, vh.list.paddingLeft)
            // Estado de repouso: título nítido, sem "tem mais".
            vh.fade.visibility = if (l.itens.size <= 4) View.INVISIBLE else View.VISIBLE
            vh.title.alpha = 1f
            vh.seta.visibility = View.INVISIBLE
        }
    }

    // ── Hero holder ───────────────────────────────────────────────────────────

    internal class HeroVH(v: View) : RecyclerView.ViewHolder(v) {
        val a1: ImageView = v.findViewById(R.id.heroImgA)
        val a2: ImageView = v.findViewById(R.id.heroImgB)
        /**
         * Tracks which buffer image is current. Only usarProxima flips it.
         */
        private var usandoA = true
        val fallback: View = v.findViewById(R.id.heroFallback)
        val scrim: View = v.findViewById(R.id.heroScrim)
        val bloco: View = v.findViewById(R.id.heroBloco)
        val eyebrow: TextView = v.findViewById(R.id.heroEyebrow)
        val title: TextView = v.findViewById(R.id.heroTitle)
        val meta: TextView = v.findViewById(R.id.heroMeta)
        val play: Button = v.findViewById(R.id.heroPlay)
        val list: Button = v.findViewById(R.id.heroList)   // minha lista (toggle)
        val dots: LinearLayout = v.findViewById(R.id.heroDots)
        fun atual() = if (usandoA) a1 else a2
        fun proxima()  = if (usandoA) a2 else a1
        fun usarProxima() { usandoA = !usandoA }
    }
}
