/*
 * Shows a series page with header info, a horizontal row of seasons and the episodes of the chosen
 * season, and binds the play buttons to one current episode. onCreate wires the rows and loads the
 * series through carregar, which calls mostrar on the UI thread. mostrar picks the current
 * episode, fills the header and selects that episode's season through escolher. Per-episode
 * progress comes first from what the device remembers and then from the series progress on the
 * server, and onResume redraws it after returning from the player. Season stills load on a
 * background thread and are applied only if that season is still the one shown.
 */
package com.zendevio.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zendevio.app.p2p.VodPrep
import com.zendevio.app.player.PlayerActivity
import com.zendevio.app.player.Preplay
import kotlin.concurrent.thread

/**
 * Ficha da série: o topo como na do filme e, abaixo, as temporadas e os episódios da
 * temporada escolhida, com still, progresso e o estado de cada um.
 */
class SeriesDetailActivity : DetalheActivity("series") {

    /**
     * The loaded detail; it is null until mostrar runs, and until then the trailer button and
     * tocar do nothing.
     */
    private var d: Api.SeriesDetail? = null
    private var atual: Api.Episode? = null      // o episódio do botão principal
    private var servidor: Api.Progress? = null  // o progresso da série guardado no servidor
    /**
     * -1 matches no season, so the first escolher call always runs.
     */
    private var temporada = -1
    /**
     * Stills for the shown season, keyed by episode number; they are emptied on every season
     * change.
     */
    private var stills: Map<Int, Api.Still> = emptyMap()
    private lateinit var epList: RecyclerView
    private lateinit var sSeasons: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seriesdetail)
        // Without an id the screen closes at once; finish returns Unit, so return finish() also
        // leaves onCreate.
        id = intent.getStringExtra("id") ?: return finish()
        Api.iniciar(this)
        findViewById<ViewStub>(R.id.sBlocoStub).inflate()
        epList = findViewById<RecyclerView>(R.id.epList).apply { layoutManager = LinearLayoutManager(this@SeriesDetailActivity) }
        sSeasons = findViewById<RecyclerView>(R.id.sSeasons).apply {
            layoutManager = LinearLayoutManager(this@SeriesDetailActivity, RecyclerView.HORIZONTAL, false)
        }
        // The seasons row becomes an extra navigation row after the buttons and the cast. The
        // trailer lambda reads d when it is called, so it works once the detail has loaded.
        montar({ d?.let { it.title to it.videos } }, Detalhe.Linhas.L(rv = sSeasons))
        linhas.bloco = epList
        // Entering the episode block puts focus on the first episode.
        linhas.entrarNoBloco = { Ui.focarItem(epList, 0) }
        // Play resumes the current episode at its saved position; Início always starts it from 0.
        findViewById<View>(R.id.btnPlay).setOnClickListener { atual?.let { tocar(it, retomada(it)) } }
        findViewById<View>(R.id.btnInicio).setOnClickListener { atual?.let { tocar(it, 0L) } }
        carregar({ Api.seriesDetail(id) }, ::mostrar)
    }

    /**
     * All episodes of all seasons, in the order the seasons list holds them. tocar uses this list
     * to find the next episode, even across a season boundary.
     */
    private val episodios get() = d?.seasons?.flatMap { it.second } ?: emptyList()

    private fun mostrar(d: Api.SeriesDetail, p: Api.Progress?, f: Boolean) {
        this.d = d; fav = f; servidor = p
        Detalhe.fundo(this, d.backdrop ?: d.cover, d.title)
        findViewById<TextView>(R.id.detTitulo).text = Arte.nome(d.title)
        val n = d.seasons.size
        // n = 1 gives "1 temporada" and n = 3 gives "3 temporadas".
        findViewById<TextView>(R.id.detEyebrow).text = "SÉRIE · $n ${if (n == 1) "temporada" else "temporadas"}"
        Detalhe.preencherMeta(this, false, d.certification, d.year, d.rating, "Série", null, d.genres)
        Detalhe.sinopse(this, d.plot, false)
        findViewById<View>(R.id.btnTrailer).visibility = if (d.videos.isNotEmpty()) View.VISIBLE else View.GONE
        // O episódio do botão: o do progresso do servidor, senão o último lembrado, senão o primeiro.
        val lembrado = if (p?.season != null && p.episode != null) p.season to p.episode else Api.ultimoEpisodio(id)
        // If the remembered pair is null or matches no episode, the first episode in the list is
        // used; a series without episodes leaves atual null.
        atual = episodios.firstOrNull { lembrado != null && it.season == lembrado.first && it.episode == lembrado.second }
            ?: episodios.firstOrNull()
        mostrarAtual()
        mostrarFav()
        Elenco.fileira(this, findViewById(R.id.dElenco), findViewById(R.id.dCastTitle), d.elenco) { alternarFav() }
        sSeasons.adapter = TemporadasAdapter(d.seasons.map { it.first })
        // Selects the current episode's season, or else the first season. With no seasons at all,
        // mostrar returns here and skips the focus request.
        escolher(atual?.season ?: d.seasons.firstOrNull()?.first ?: return)
        findViewById<View>(R.id.btnPlay).requestFocus()
    }

    /** Progresso do episódio: o lembrado no aparelho, senão o do servidor, se for deste episódio. */
    private fun progresso(ep: Api.Episode): Api.Progress? = Api.progressoEpisodio(id, ep.season, ep.episode)
        ?: servidor?.takeIf { it.season == ep.season && it.episode == ep.episode }

    /** Posição salva do episódio; zero se não há ou se já foi assistido. */
    private fun retomada(ep: Api.Episode): Long = progresso(ep)?.takeIf { !it.finished }?.positionMs ?: 0L

    private fun mostrarAtual() {
        // With no current episode, the whole button bar is hidden.
        val ep = atual ?: run { findViewById<View>(R.id.detBotoes).visibility = View.GONE; return }
        val desde = retomada(ep)
        // For example, "Continuar T2:E5" when a resume position exists, otherwise "Assistir
        // T2:E5".
        findViewById<Button>(R.id.btnPlay).text =
            "${if (desde > 0) "Continuar" else "Assistir"} T${ep.season}:E${ep.episode}"
        findViewById<View>(R.id.btnInicio).visibility = if (desde > 0) View.VISIBLE else View.GONE
        val pr = progresso(ep)
        findViewById<ProgressBar>(R.id.detProg).apply {
            visibility = if (desde > 0 && pr != null && pr.durationMs > 0) View.VISIBLE else View.GONE
            // Progress is in thousandths of the duration: 30 minutes into a 45-minute episode
            // gives 1000*1800000/2700000 = 666.
            if (pr != null && pr.durationMs > 0) progress = (1000 * pr.positionMs / pr.durationMs).toInt()
        }
        // The previous episode's preparation is cancelled before a new one starts for this
        // episode.
        prep?.cancel()
        // The key includes series, season and episode, so each episode is prepared on its own.
        // When ready, the URL is offered to Preplay unless the screen is closing.
        prep = VodPrep.detail(this, "ep:$id:${ep.season}:${ep.episode}", desde, { ep.playUrl }, shownAt) { u, vivo ->
            if (!isFinishing) Preplay.offer(this, u, desde, vivo)
        }
    }

    /** Mostra os episódios da temporada [s] e busca os stills dela. */
    private fun escolher(s: Int) {
        // Focus moving back onto the same season does nothing, so focus events don't rebuild the
        // list or refetch stills.
        if (s == temporada) return
        temporada = s
        stills = emptyMap()
        // Rebinding the season chips moves the selected highlight to the new season.
        religar(sSeasons)
        val eps = d?.seasons?.firstOrNull { it.first == s }?.second ?: emptyList()
        findViewById<TextView>(R.id.sEpCab).text = "Temporada $s · ${eps.size} episódios"
        findViewById<TextView>(R.id.sEpEstado).apply {
            visibility = if (eps.isEmpty()) View.VISIBLE else View.GONE
            text = "Nenhum episódio nesta temporada."
        }
        epList.adapter = EpisodiosAdapter(eps)
        thread {
            // If the stills request fails, the episodes keep their own titles, plots and images.
            val st = try { Api.stills(id, s) } catch (_: Exception) { return@thread }
            // The stills are applied only if the user hasn't switched to another season meanwhile.
            runOnUiThread { if (temporada == s) { stills = st; religar(epList) } }
        }
    }

    private inner class TemporadasAdapter(val nums: List<Int>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = nums.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(p.context).inflate(R.layout.item_temporada, p, false)) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val s = nums[pos]
            (h.itemView as TextView).text = "Temporada $s"
            h.itemView.isSelected = s == temporada
            h.itemView.setOnClickListener { escolher(s) }
            // Focusing a season chip with the remote selects it without a click.
            h.itemView.setOnFocusChangeListener { _, tem -> if (tem) escolher(s) }
        }
    }

    private inner class EpisodiosAdapter(val eps: List<Api.Episode>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = eps.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(p.context).inflate(R.layout.item_episode, p, false)) {}
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, pos: Int) {
            val ep = eps[pos]; val v = h.itemView
            val st = stills[ep.episode]
            v.findViewById<TextView>(R.id.epNum).text = "E${ep.episode}"
            // The still's name and overview, when present, replace the episode's own title and
            // plot.
            v.findViewById<TextView>(R.id.epText).text = st?.name ?: ep.title
            v.findViewById<TextView>(R.id.epDesc).text = Detalhe.limpo(st?.overview ?: ep.plot) ?: ""
            Arte.carregar(v.findViewById(R.id.epImg), st?.still ?: ep.img, v.findViewById(R.id.epThumbBox), ep.title)
            val pr = progresso(ep)
            val visto = pr?.finished == true
            v.findViewById<View>(R.id.epVisto).visibility = if (visto) View.VISIBLE else View.GONE
            // The state is "Assistido", then "Continuar" for a saved position, and otherwise the
            // runtime: the still's runtime, or else durationSec/60 when that is positive. 2700 s
            // shows 45 minutes, while 30 s gives 0 and shows nothing.
            v.findViewById<TextView>(R.id.epState).text = when {
                visto -> "Assistido"
                pr != null && pr.positionMs > 0 -> "Continuar"
                else -> (st?.runtime ?: (ep.durationSec / 60).takeIf { it > 0 })?.let { Detalhe.minutos(it) } ?: ""
            }
            v.findViewById<ProgressBar>(R.id.epProg).apply {
                // The bar is hidden for watched episodes, even though its value is still set.
                visibility = if (pr != null && pr.durationMs > 0 && !visto) View.VISIBLE else View.GONE
                if (pr != null && pr.durationMs > 0) progress = (1000 * pr.positionMs / pr.durationMs).toInt()
            }
            // A click plays that episode from its own resume position, which is not necessarily
            // the current episode.
            v.setOnClickListener { tocar(ep, retomada(ep)) }
        }
    }

    /** Abre o player com os extras que a Home manda para uma série, o próximo episódio incluído. */
    private fun tocar(ep: Api.Episode, desde: Long) {
        val d = d ?: return
        // The preparation is cancelled and the URL handed off to Preplay before the player starts,
        // so onDestroy doesn't release it.
        prep?.cancel()
        Preplay.handOff(ep.playUrl)
        // The episode title drops everything up to a pattern like "S01E02 - ", so "Show S01E02 -
        // Pilot" becomes "Pilot".
        val i = Intent(this, PlayerActivity::class.java)
            .putExtra("kind", "vod").putExtra("pid", id).putExtra("url", ep.playUrl).putExtra("pkind", "series")
            .putExtra("title", d.title).putExtra("img", d.cover).putExtra("backdrop", d.backdrop)
            .putExtra("season", ep.season).putExtra("episode", ep.episode).putExtra("resumeMs", desde)
            .putExtra("epTitle", ep.title.replace(Regex("^.*?S\\d+E\\d+\\s*-\\s*"), ""))
        val eps = episodios
        // For the last episode, index + 1 is past the end, so getOrNull returns null and no
        // next-episode extras are sent.
        eps.getOrNull(eps.indexOf(ep) + 1)?.let {
            i.putExtra("nextUrl", it.playUrl).putExtra("nextSeason", it.season).putExtra("nextEpisode", it.episode)
        }
        startActivity(i)
    }

    /**
     * On the first resume d is still null, so nothing is redrawn until mostrar has run.
     */
    override fun onResume() {
        super.onResume()
        // Na volta do player, o progresso dos episódios mudou.
        if (d != null) { mostrarAtual(); religar(epList) }
    }

    /** Refaz os itens nas mesmas views, para o item com foco não ser recriado e o foco não cair. */
    private fun religar(rv: RecyclerView) { rv.adapter?.let { it.notifyItemRangeChanged(0, it.itemCount, Unit) } }
}
