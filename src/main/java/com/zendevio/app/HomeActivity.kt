/*
 * Hosts the TV home screen: a fixed top bar of tabs over a content frame, where each tab's screen
 * is built once, cached by mode, and afterwards only shown or hidden. trocar is the single path
 * for switching tabs. It builds screens through criar, keeps the selected tab and the bar veil in
 * sync, and can hand focus to the screen through entrarConteudo. dispatchKeyEvent splits key
 * presses between bar handling and the current screen's tecla and voltar hooks. Screens call back
 * into abrir, alternarFavorito and tocar, and a two-minute heartbeat runs from onCreate until
 * onDestroy.
 */
package com.zendevio.app

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.zendevio.app.p2p.VodPrep
import com.zendevio.app.player.LivePlayerActivity
import com.zendevio.app.player.LiveWarm
import com.zendevio.app.player.PlayerActivity
import kotlin.concurrent.thread

// Casca da navegação: a barra de abas é fixa e cada aba é uma [Tela] que já vem
// montada — trocar de aba é só mostrar/ocultar, o foco e o scroll ficam onde
// estavam. As telas morrem com a Activity, a aba de busca recria quando muda o
// escopo de Filmes/Séries.
class HomeActivity : AppCompatActivity() {

    /**
     * Frame holding every cached screen's root plus the dimming overlay; screens are added once
     * and then toggled by visibility.
     */
    private lateinit var conteudo: FrameLayout
    private lateinit var topBar: View
    /**
     * Veil behind the bar; its tag keeps the last target alpha so veuLigado can skip repeated
     * animations.
     */
    private lateinit var veu: View
    private var apagado: View? = null

    /**
     * The five main tabs in bar order; andarBarra uses its size to wrap Left from the first tab to
     * Lista instead of to Search or Account.
     */
    private val abas by lazy {
        listOf(R.id.navHome, R.id.navLive, R.id.navVod, R.id.navSeries, R.id.navLista)
    }
    /**
     * Mode-to-tab map used for click listeners, selected state and abaAtiva; navLive is absent
     * because it opens an activity, not a screen.
     */
    private val abaDoModo = mapOf(
        "home" to R.id.navHome, "vod" to R.id.navVod,
        "series" to R.id.navSeries, "lista" to R.id.navLista,
        "busca" to R.id.navSearch, "conta" to R.id.navAccount,
    )

    /**
     * Starts empty, so the first trocar("home") sees a change and builds the home screen; only
     * trocar sets it.
     */
    var modo = ""; private set
    /**
     * One cached screen per mode; entries are removed only by the search-scope reset and
     * descartarTelas, and all remaining ones are destroyed in onDestroy.
     */
    private val telas = HashMap<String, Tela>()
    private var escopoBusca = "tudo"

    /**
     * Uptime of the last Back pressed inside content, compared with the next one for the 600 ms
     * double press.
     */
    private var ultimoVoltar = 0L
    /**
     * Main-thread handler driving the heartbeat; clearing its callbacks in onDestroy ends the
     * loop, which lives only through its own postDelayed.
     */
    private val beatH = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Api.iniciar(this)
        Diag.once(this)
        setContentView(R.layout.activity_home)
        conteudo = findViewById(R.id.conteudo)
        topBar = findViewById(R.id.topBar)
        veu = findViewById(R.id.barraVeu)
        veu.background = Ui.veuBarra()
        veu.layoutParams.height = Ui.dim(this, R.dimen.barra_h) + Ui.dp(this, 34f)

        // Escurece o conteúdo enquanto o foco está na barra (só no Início).
        apagado = View(this).apply {
            setBackgroundColor(Ui.a(Ui.INK, 0.5f))
            visibility = View.GONE
        }
        // Added before any screen; screens are later inserted before the last child, and
        // focoMudou's bringToFront keeps the overlay on top of them.
        conteudo.addView(
            apagado,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )

        // Clicking a mapped tab switches with focar=true, so focus moves straight into that tab's
        // screen.
        for ((m, id) in abaDoModo) findViewById<View>(id).setOnClickListener { trocar(m, true) }
        // Ao Vivo abre LivePlayerActivity, não uma aba.
        findViewById<View>(R.id.navLive).setOnClickListener {
            startActivity(Intent(this, LivePlayerActivity::class.java))
        }
        // Ao pousar na aba Ao Vivo, aquece o último canal assistido.
        findViewById<View>(R.id.navLive).setOnFocusChangeListener { _, has ->
            if (has) aquecerUltimoCanal()
        }

        // Global listener: it fires for focus changes anywhere in the window, so the overlay also
        // hides as soon as focus leaves the bar.
        topBar.viewTreeObserver.addOnGlobalFocusChangeListener { _, novo -> focoMudou(novo) }

        trocar("home", false)

        // Heartbeat + config remota a cada 2 min.
        val beat = object : Runnable {
            override fun run() {
                // Each cycle uses a fresh thread; failures of either call are swallowed, and a
                // failed heartbeat counts as not expired.
                thread {
                    val st = try { Api.heartbeat() } catch (_: Exception) { null }
                    try { Api.loadConfig() } catch (_: Exception) {}
                    // Only the exact status "expired" sends the user to activation and closes this
                    // activity; otherwise the account screen is refreshed, and only while it is
                    // showing.
                    if (st == "expired") runOnUiThread {
                        startActivity(Intent(this@HomeActivity, ActivationActivity::class.java))
                        finish()
                    } else runOnUiThread { (telas["conta"]?.takeIf { modo == "conta" })?.retomar() }
                }
                // Rescheduled at once from the main thread, whether or not the background work has
                // finished, so cycles start two minutes apart.
                beatH.postDelayed(this, 120_000)
            }
        }
        beatH.post(beat)
    }

    override fun onResume() {
        super.onResume()
        // Only the visible screen is resumed or paused; hidden cached screens get neither call.
        telas[modo]?.retomar()
        VodPrep.continueRow(this)
        aquecerUltimoCanal()  // aquece de novo o último canal
    }

    override fun onPause() {
        super.onPause()
        telas[modo]?.pausar()
    }

    override fun onDestroy() {
        super.onDestroy()
        beatH.removeCallbacksAndMessages(null)
        telas.values.forEach { it.destruir() }
    }

    // Aquece o último canal ao vivo assistido.
    private fun aquecerUltimoCanal() {
        // Reads the id saved under "ultimo" in the "aovivo" preferences; with no saved id nothing
        // is warmed.
        val id = getSharedPreferences("aovivo", MODE_PRIVATE).getString("ultimo", null)
        if (id != null) LiveWarm.warm(id)
    }

    /**
     * Any unlisted mode, "conta" included, builds the account screen; the search screen takes
     * escopoBusca at construction, which is why trocar drops it when the scope changes.
     */
    private fun criar(m: String): Tela = when (m) {
        "home" -> HomeTela(this)
        "vod" -> CatalogoTela(this, "vod")
        "series" -> CatalogoTela(this, "series")
        "lista" -> ListaTela(this)
        "busca" -> BuscaTela(this, escopoBusca)
        else -> ContaTela(this)
    }

    fun trocar(m: String, focar: Boolean) {
        // Search scope follows the tab being left: vod, series, or "tudo" for anything else. When
        // the scope changes, the cached search screen is dropped so that criar builds it again
        // with the new scope. Search chosen again while it shows keeps it as it is.
        if (m == "busca" && modo != "busca") {
            val esc = when (modo) { "vod" -> "vod"; "series" -> "series"; else -> "tudo" }
            if (esc != escopoBusca) {
                telas.remove("busca")?.let { conteudo.removeView(it.raiz); it.destruir() }
                escopoBusca = esc
            }
        }
        val antes = telas[modo]
        // Choosing the current mode skips hide and show, but the selected state, veil and focus
        // steps below still run.
        if (m != modo) {
            antes?.esconder()
            antes?.let { it.raiz.visibility = View.GONE }
            // Taken before the lookup so mostrar can tell a freshly built screen from one
            // returning from hiding.
            val primeira = telas[m] == null
            val t = telas[m] ?: criar(m).also {
                telas[m] = it
                conteudo.addView(
                    it.raiz, conteudo.childCount - 1,  // logo abaixo do último filho (o apagado)
                    FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
                )
            }
            // Set before mostrar, so code run from mostrar already sees the new mode.
            modo = m
            t.raiz.visibility = View.VISIBLE
            t.mostrar(primeira)
        }
        for ((k, id) in abaDoModo) findViewById<View>(id).isSelected = (k == m)
        // The veil is never on for the home tab; elsewhere it follows the screen's veuBarra.
        veuLigado(telas[m]?.veuBarra == true && m != "home")
        if (focar) entrarConteudo()
    }

    /**
     * Does nothing when the mode has no screen. Example: with a screen that never accepts focus,
     * attempts run at 0, 150, … 3000 ms, 21 in all; the failure at attempt 20 ends the retries.
     */
    fun entrarConteudo(tentativa: Int = 0) {
        val t = telas[modo] ?: return
        // Enquanto a tela não aceita o foco, tenta de novo a cada 150ms (até 20
        // vezes), só enquanto o foco seguir na barra.
        if (!t.focoInicial() && tentativa < 20) {
            conteudo.postDelayed({ if (focoNaBarra()) entrarConteudo(tentativa + 1) }, 150)
        }
    }

    // Descarta todas as telas menos a atual.
    fun descartarTelas() {
        (telas.keys - modo).toList().forEach { k ->
            telas.remove(k)?.let { conteudo.removeView(it.raiz); it.destruir() }
        }
    }

    /**
     * Falls back to the home tab when the mode has no entry in abaDoModo, such as the initial
     * empty mode.
     */
    fun abaAtiva(): View = findViewById(abaDoModo[modo] ?: R.id.navHome)
    fun focarAba() { abaAtiva().requestFocus() }
    fun focoNaBarra() = Ui.dentro(currentFocus, topBar)

    /**
     * Repeated calls with the same state start no new animation, because the target is compared
     * with the stored tag first.
     */
    fun veuLigado(on: Boolean) {
        val alvo = if (on) 1f else 0f
        if (veu.tag != alvo) {
            veu.tag = alvo
            veu.animate().alpha(alvo).setDuration(200).start()
        }
    }

    /**
     * The overlay shows only on the home tab while focus sits in the bar.
     */
    private fun focoMudou(novo: View?) {
        val naBarra = novo != null && Ui.dentro(novo, topBar)
        apagado?.visibility = if (naBarra && modo == "home") View.VISIBLE else View.GONE
        apagado?.bringToFront()
    }

    // ───── tecla ─────
    private fun confirmarSair(): Dialog = Tv.confirmar(this, "Sair do Zenit?", null, "Sair", "Ficar", 1) { finish() }

    /**
     * Inside the bar, this method handles Back and the D-pad itself. In content it tries Back,
     * then the favourite key, then the screen's tecla, and only then falls back to the default
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Voltar é tratado no DOWN; o UP é sempre consumido.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) return true
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val toque = telas[modo]
        val foco = currentFocus
        val naBarra = Ui.dentro(foco, topBar)
        val k = event.keyCode

        if (naBarra) {
            when (k) {
                KeyEvent.KEYCODE_BACK -> {
                    if (event.repeatCount > 0) return true   // ignora auto-repeat
                    // From another tab, Back returns to home and focuses the home tab rather than
                    // its content; on home it asks to quit.
                    if (modo != "home") { trocar("home", false); findViewById<View>(R.id.navHome).requestFocus() }
                    else confirmarSair()
                }
                // Up in the bar is consumed, so focus cannot leave the top of the screen.
                KeyEvent.KEYCODE_DPAD_UP -> {}
                // Para baixo entra no conteúdo da aba atual.
                KeyEvent.KEYCODE_DPAD_DOWN -> entrarConteudo()
                // Left and right go through andarBarra rather than default focus search, so code
                // fixes the tab order.
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> andarBarra(foco!!, k == KeyEvent.KEYCODE_DPAD_RIGHT)
                else -> return super.dispatchKeyEvent(event)
            }
            return true
        }

        if (k == KeyEvent.KEYCODE_BACK) {
            if (event.repeatCount > 0) return true
            // Dois voltar em até 600ms levam ao Início.
            val agora = SystemClock.uptimeMillis()
            // Example: Back at 10 000 ms, then at 10 400 ms gives 400 ≤ 600, a double press. If
            // the first Back had already moved focus to the bar, the bar branch handles the second
            // one instead.
            val duplo = agora - ultimoVoltar <= 600
            ultimoVoltar = agora
            if (duplo && modo != "home") { trocar("home", true); return true }
            // When the screen does not consume Back, focus moves up to the active tab.
            if (toque?.voltar(foco) != true) focarAba()
            return true
        }

        // Tecla de favorito: o card focado guarda a ação em `tag_fav`.
        if (Ui.teclaFavorito(k) && event.repeatCount == 0) {
            val abrir = foco?.getTag(R.id.tag_fav)
            // Only a tag holding a no-argument function runs; any other tag lets the key fall
            // through to the screen.
            if (abrir is Function0<*>) { abrir.invoke(); return true }
        }

        if (toque?.tecla(event, foco) == true) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Example with the order Home, Live, Vod, Series, Lista, Search, Account: Left on Home goes to
     * Lista, Right on Account stays there, and a view not in the list jumps to Home.
     */
    private fun andarBarra(foco: View, dir: Boolean) {
        val ordem = abas + listOf(R.id.navSearch, R.id.navAccount)
        val i = ordem.indexOf(foco.id)
        val j = if (i < 0) 0 else when {
            !dir && i == 0 -> abas.size - 1
            dir -> (i + 1).coerceAtMost(ordem.size - 1)
            else -> i - 1
        }
        findViewById<View>(ordem[j]).requestFocus()
    }

    // ───── contrato compartilhado entre as telas ─────
    fun abrir(card: Api.RowCard, categoria: String = "Todas", q: String? = null) {
        // Person cards need a numeric id or nothing opens; live cards carry category and query
        // into the player; other kinds with an empty id are ignored.
        when (card.kind) {
            "person" -> card.id.toIntOrNull()?.let { Elenco.abrir(this, it, card.title, card.img) }
            "series" -> startActivity(Intent(this, SeriesDetailActivity::class.java).putExtra("id", card.id))
            "live" -> startActivity(Intent(this, LivePlayerActivity::class.java)
                .putExtra("category", categoria).putExtra("q", q)
                .putExtra("channelId", card.id).putExtra("channelName", card.title)
                .putExtra("channelLogo", card.img))
            else -> if (card.id.isNotEmpty())
                startActivity(Intent(this, VodDetailActivity::class.java).putExtra("id", card.id))
        }
    }

    // Favorita ou desfavorita qualquer card; `depois` recebe o novo estado.
    fun alternarFavorito(card: Api.RowCard, depois: ((Boolean) -> Unit)? = null) {
        // Every kind except series and live, person included, is stored as vod. The current state
        // is read and its opposite written on a worker thread; an exception from either call shows
        // only the error notice.
        val kind = when (card.kind) { "series" -> "series"; "live" -> "live"; else -> "vod" }
        thread {
            try {
                val fav = Api.isFav(kind, card.id)
                val novo = Api.setFav(kind, card.id, !fav)
                runOnUiThread {
                    Ui.aviso(this, if (novo)
                        "“${Arte.nome(card.title)}” na Minha lista" else "Removido da Minha lista")
                    depois?.invoke(novo)
                    // Marca a Lista como desatualizada.
                    (telas["lista"] as? ListaTela)?.sujo = true
                }
            } catch (_: Exception) {
                runOnUiThread { Ui.aviso(this, "Não foi possível agora. Tente de novo.") }
            }
        }
    }

    /**
     * Set while tocar prepares a launch, so further presses are ignored; cleared on the UI thread
     * before starting the player or after a failure.
     */
    private var abrindo = false

    fun tocar(card: Api.RowCard) {
        if (card.id.isEmpty() || abrindo) return
        if (card.kind == "live") { abrir(card); return }
        abrindo = true
        thread {
            val i = Intent(this, PlayerActivity::class.java)
                .putExtra("kind", "vod").putExtra("pid", card.id)
            val montou = try {
                if (card.kind == "series") {
                    val d = Api.seriesDetail(card.id)
                    val p = try { Api.progress("series", card.id) } catch (_: Exception) { null }
                    // Episodes of all seasons in the order returned, so the next episode can cross
                    // into the following season.
                    val eps = d.seasons.flatMap { it.second }
                    val idx = eps.indexOfFirst { p != null && it.season == p.season && it.episode == p.episode }
                    // Example: unfinished progress on S1E3 at 90 000 ms resumes S1E3 at 90 000;
                    // finished S1E3 with a later episode starts that one at 0; no progress, a
                    // finished last episode or any other case starts the first episode at 0. A
                    // series without episodes throws and ends in the error notice.
                    val (ep, desde) = when {
                        p != null && idx >= 0 && p.positionMs > 0 && !p.finished -> eps[idx] to p.positionMs
                        p != null && idx >= 0 && p.finished && idx + 1 < eps.size -> eps[idx + 1] to 0L
                        else -> (eps.firstOrNull() ?: throw RuntimeException("Série sem episódios")) to 0L
                    }
                    i.putExtra("url", ep.playUrl).putExtra("pkind", "series")
                        .putExtra("title", d.title).putExtra("img", d.cover)
                        .putExtra("season", ep.season).putExtra("episode", ep.episode)
                        .putExtra("resumeMs", desde)
                        .putExtra("epTitle", ep.title.replace(Regex("^.*?S\\d+E\\d+\\s*-\\s*"), ""))
                    // The last episode in the flattened list gets no next-episode extras.
                    eps.getOrNull(eps.indexOf(ep) + 1)?.let {
                        i.putExtra("nextUrl", it.playUrl)
                            .putExtra("nextSeason", it.season).putExtra("nextEpisode", it.episode)
                    }
                } else {
                    val p = try { Api.progress("vod", card.id) } catch (_: Exception) { null }
                    // A finished or missing progress record starts from the beginning.
                    val desde = if (p != null && !p.finished) p.positionMs else 0L
                    // Título do detalhe; se falhar, o do card.
                    val titulo = try { Api.vodDetail(card.id).title } catch (_: Exception) { card.title }
                    i.putExtra("url", Api.playUrl("vod", card.id))
                        .putExtra("pkind", "vod").putExtra("title", titulo)
                        .putExtra("img", card.img).putExtra("resumeMs", desde)
                }
                true
            } catch (_: Exception) {
                false
            }
            var abriu = false
            // The player starts only when building the intent completed; any exception while
            // building leaves montou false and shows the notice.
            if (montou) abriu = try {
                runOnUiThread { abrindo = false; startActivity(i) }
                true
            } catch (_: Exception) {
                false
            }
            if (!abriu) runOnUiThread { abrindo = false
                Ui.aviso(this, "Não foi possível abrir agora. Tente de novo.") }
        }
    }

    // ───── a tela de uma aba ─────
    abstract class Tela(val a: HomeActivity) {
        /**
         * Each tab screen implements this. raiz is added to the frame once. trocar calls esconder
         * before hiding and mostrar after showing, with primeira true only right after creation.
         * tecla and voltar return true when they consume a key, and entrarConteudo retries
         * focoInicial. retomar and pausar reach only the visible screen, plus the account screen
         * after each heartbeat. destruir runs on removal or in onDestroy.
         */
        abstract val raiz: View
        open val veuBarra: Boolean get() = true   // se false, o veu da barra fica desligado nesta tela
        open fun mostrar(primeira: Boolean) {}
        open fun esconder() {}
        open fun tecla(event: KeyEvent, foco: View?): Boolean = false
        open fun voltar(foco: View?): Boolean = false
        abstract fun focoInicial(): Boolean   // false → "tente de novo daqui a instantes"
        open fun retomar() {}
        open fun pausar() {}
        open fun destruir() {}
    }
}
