package com.zendevio.app.player

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.LoadEventInfo
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.zendevio.app.Api
import com.zendevio.app.Arte
import com.zendevio.app.Channel
import com.zendevio.app.Config
import com.zendevio.app.Diag
import com.zendevio.app.Foco
import com.zendevio.app.Medidor
import com.zendevio.app.R
import com.zendevio.app.Tv
import com.zendevio.app.Ui
import com.zendevio.app.keyChips
import com.zendevio.app.p2p.P2PEngine
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

class LivePlayerActivity : AppCompatActivity() {

    private lateinit var pv: PlayerView
    /**
     * Null between onStop and the next onStart; every use goes through ?. or an early return, so
     * callbacks that fire after the release do nothing.
     */
    private var player: ExoPlayer? = null

    /**
     * Main-thread Handler for every delayed task on this screen; onStop clears it with
     * removeCallbacksAndMessages(null), so loops that must keep running are started again from
     * onStart or from the next rendered first frame.
     */
    private val ui = Handler(Looper.getMainLooper())

    private lateinit var chList: RecyclerView
    private lateinit var catList: RecyclerView
    /**
     * Channels listed in the channel panel right now; Adapter reads it directly by position, and
     * it is only replaced in mostrarCanais, which notifies the adapter.
     */
    private val shown = mutableListOf<Channel>()
    /** Todos os canais do servidor (sem os de demonstração), com os adultos por último. */
    private var todos: List<Channel> = emptyList()
    /** Número do canal na categoria "Todos os canais" (posição em [todos], a partir de 1). */
    private val numero = HashMap<String, Int>()
    /** Ids dos canais de conteúdo adulto. */
    private val adultos = HashSet<String>()
    private var currentName = ""

    /**
     * Ids of favorite channels, filled from Api.favLive in carregarGuia and then changed only to
     * match the state returned by Api.setFav.
     */
    private var favs = mutableSetOf<String>()
    /**
     * Now-playing program per channel id for the panel rows, filled in batches by flushEpg; linha
     * asks for an id only while it has no entry here.
     */
    private var nowProg = mutableMapOf<String, Api.Prog>()

    /** Lista usada no ZAP (↑/↓) — a da categoria em que o canal foi aberto. */
    private var playList = mutableListOf<Channel>()
    /**
     * Logo URL per channel id, possibly null; seeded from the start intent and refreshed from each
     * list shown, read by the header and the guide.
     */
    private var logos = mutableMapOf<String, String?>()
    /** Categoria aberta no momento ("Meus favoritos" / "Todos" / nome da categoria). */
    private var categoria = "Todos os canais"
    /** Categorias na ordem em que aparecem no painel. */
    private val categorias = mutableListOf<String>()
    /**
     * Ids already queued for the now-playing lookup; never cleared, so each channel is asked at
     * most once while this activity lives, whatever the reply was.
     */
    private val epgAsked = HashSet<String>()
    /**
     * Ids waiting for the next batch request, drained 40 at a time by flushEpg.
     */
    private val epgQueue = mutableSetOf<String>()
    /**
     * Runs on the main thread: takes up to 40 pending ids, fetches them on a background thread,
     * then merges the reply into nowProg and repaints only the rows of ids that came back. With 95
     * ids queued, this run sends 40 and reposts after 300 ms, the second run sends 40 more, and a
     * third sends the last 15. A failed request yields an empty map, so no row changes.
     */
    private val flushEpg: Runnable = Runnable {
        // pede o "no ar agora" em lotes de 40
        val batch = epgQueue.take(40)
        // Removed before the network call so the follow-up run starts from whatever is left.
        epgQueue.removeAll(batch.toSet())
        if (batch.isEmpty()) return@Runnable
        thread {
            val res = try { Api.epgNow(batch) } catch (_: Exception) { mapOf<String, Api.Prog>() }
            runOnUiThread {
                nowProg.putAll(res)
                for (id in res.keys) refreshRow(id)
            }
        }
        // se ainda sobrar, manda o resto daqui a pouco
        if (epgQueue.isNotEmpty()) ui.postDelayed(flushEpgAgain, 300)
    }
    /**
     * A separate Runnable for the follow-up batches, so the removeCallbacks(flushEpg) debounce in
     * askNow does not cancel a follow-up already scheduled.
     */
    private val flushEpgAgain: Runnable = Runnable { flushEpg.run() }
    /**
     * Reloads the EPG of the current channel every 30 s; onStart removes it before posting so only
     * one chain runs, and onStop's handler clear ends it.
     */
    private val epgTick = object : Runnable {
        override fun run() {
            loadEpg()
            ui.postDelayed(this, 30_000)
        }
    }
    /**
     * Posted 2.5 s into a buffering state; shows the loading badge only if the player is still
     * buffering then, with the no-signal wording once recover has gone past four retries.
     */
    private val avisoCarregando = Runnable {
        val p = player ?: return@Runnable
        if (p.playbackState == Player.STATE_BUFFERING)
            estado(if (retries > 4) "Canal sem sinal. Tentando de novo…" else "Carregando o canal…")
    }
    /**
     * Channel selected now; set by play before its link is resolved, and compared in the callbacks
     * of loadEpg, play and recover to drop results for a channel that was left meanwhile.
     */
    private var currentId: String? = null
    private var epgAgora: Api.Prog? = null
    private var epgProx: List<Api.Prog> = emptyList()
    /**
     * Consecutive recovery attempts for the current channel; play and STATE_READY reset it to 0,
     * and values above 4 switch recover and the badges to the no-signal path.
     */
    private var retries = 0
    /**
     * Start time of the current opening, for the first-frame log; written by play and zeroed after
     * the first rendered frame, so only the first frame after each play is timed.
     */
    @Volatile private var openT0 = 0L
    /**
     * False from each play until the first STATE_READY, so the initial buffering of a channel is
     * not counted as a stall.
     */
    private var wasReady = false

    /**
     * Lazy because it looks up its view, which only exists after setContentView.
     */
    private val medidor by lazy {
        Medidor(findViewById<View>(R.id.medidor), 8000L)
    }
    /**
     * P2P is skipped only in debuggable builds when the launching intent carries noP2P set to
     * true.
     */
    private val debugNoP2P by lazy {
        (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            intent.getBooleanExtra("noP2P", false)
    }

    /**
     * Program guide overlay; it gets lookups for channel numbers and logos from this activity and
     * calls escolherNoGuia when a channel is picked there.
     */
    private val guia by lazy {
        Guia(
            this,
            findViewById<FrameLayout>(R.id.guia),
            { numero[it] },
            { logos[it] },
            ::escolherNoGuia
        )
    }

    // número → canal, para abrir o canal digitando o número no controle
    private val porNumero = HashMap<Int, Channel>()
    /**
     * Digits typed on the remote so far, at most four; cleared when irDigitado runs or when BACK
     * closes the number box.
     */
    private var digitado = ""

    /**
     * Panel and info state are read from view visibility rather than kept in flags, so anything
     * that hides those views also counts as closed.
     */
    private val listaAberta get() = findViewById<View>(R.id.lista).visibility == View.VISIBLE
    private val infoAberta get() = findViewById<View>(R.id.info).visibility == View.VISIBLE
    private val esconderNumero = Runnable { findViewById<View>(R.id.numBox).visibility = View.GONE }
    /**
     * Runs 600 ms or 1.5 s after the last digit (see digitar), or at once on OK. The number must
     * map to a channel in porNumero that filtrar keeps; otherwise a message stays on screen for
     * 2.5 s instead of the number box just vanishing.
     */
    private val irDigitado = Runnable {
        val n = digitado.toIntOrNull()
        digitado = ""
        // Passing the single channel through filtrar keeps demo and blocked adult channels out of
        // number entry too.
        val canal = n?.let { porNumero[it] }?.takeIf { filtrar(listOf(it)).isNotEmpty() }
        if (canal == null) {
            // canal inexistente/oculto: avisa em vez de simplesmente sumir
            findViewById<TextView>(R.id.numDigitado).apply {
                text = "Canal $n indisponível"
                // The message uses a fixed 20 sp; digitar puts tamDigitos back for the next
                // number.
                this.textSize = 20f
            }
            findViewById<View>(R.id.numDica).visibility = View.GONE
            findViewById<View>(R.id.numBox).visibility = View.VISIBLE
            // Removing first keeps a single hide timer, so a second error restarts the 2.5 s.
            ui.removeCallbacks(esconderNumero); ui.postDelayed(esconderNumero, 2500)
            return@Runnable
        }
        findViewById<View>(R.id.numBox).visibility = View.GONE
        // If the typed channel is not in the zap list, the zap list becomes every visible numbered
        // channel, so up and down keep moving around it.
        if (playList.none { it.id == canal.id }) {
            playList.clear(); playList.addAll(filtrar(todos))
        }
        play(canal.id, canal.name)
        mostrarInfo(false)
    }
    /**
     * Also drops the expanded state, so the next mostrarInfo starts compact unless asked
     * otherwise.
     */
    private val esconderInfo = Runnable {
        findViewById<View>(R.id.info).visibility = View.GONE
        infoExpandida = false
    }
    /** A info está expandida, com os próximos programas visíveis? */
    private var infoExpandida = false
    /** Abrir a lista assim que a lista do servidor carregar. */
    private var abrirListaAoCarregar = false

    /**
     * The dimension is in pixels; dividing by scaledDensity gives the sp value that
     * TextView.textSize expects.
     */
    private val tamDigitos: Float by lazy {
        resources.getDimension(R.dimen.av_digitos) / resources.displayMetrics.scaledDensity
    }

    /**
     * Builds the player and the lists, then opens the first channel in one of three ways: from the
     * intent, from the last channel saved in the aovivo preferences, or from the first recent
     * channel fetched from the server. In the first two cases the full list load waits in
     * guiaPendente and is released by whichever comes first: 2.5 s, 300 ms after the first
     * rendered frame, or opening the panel.
     */
    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        setContentView(R.layout.activity_live)

        /** Categoria (ou coleção) em que o canal foi escolhido. */
        val category = intent.getStringExtra("category") ?: "Todos os canais"
        /** Canal que deve abrir primeiro. */
        val startId = intent.getStringExtra("channelId")
        val startName = intent.getStringExtra("channelName") ?: ""
        // Keeps the logo passed by the caller so the header can show it before the channel list
        // arrives.
        startId?.let { logos[it] = intent.getStringExtra("channelLogo") }

        pv = findViewById(R.id.player)
        chList = findViewById(R.id.chList)
        catList = findViewById(R.id.catList)

        // Sets player and bandwidth, which play and startMeter use, so it runs before any channel
        // opens.
        criarPlayer()

        chList.layoutManager = LinearLayoutManager(this)
        // Stable ids let RecyclerView keep the same rows across notifyDataSetChanged; with the
        // item animator off, row refreshes do not animate.
        chList.adapter = Adapter().apply { setHasStableIds(true) }
        chList.itemAnimator = null
        catList.layoutManager = LinearLayoutManager(this)
        catList.adapter = CatAdapter().apply { setHasStableIds(true) }
        catList.itemAnimator = null
        // The stats line is visible only when Tv.stats is set; startMeter writes it under the same
        // check.
        findViewById<TextView>(R.id.stats).visibility = if (Tv.stats) View.VISIBLE else View.GONE
        // Clicking the video toggles the info bar.
        pv.setOnClickListener { alternarInfo() }

        findViewById<View>(R.id.infoScrim).background = Ui.Linear(
            intArrayOf(0x0005080E, 0x0005080E, 0x8005080E.toInt(), 0xE005080E.toInt(), 0xF805080E.toInt()),
            floatArrayOf(0f, 0.42f, 0.58f, 0.78f, 1f), true
        )
        findViewById<View>(R.id.infoScrimTopo).background = Ui.Linear(
            intArrayOf(0xB305080E.toInt(), 0x0005080E), floatArrayOf(0f, 1f), true
        )
        findViewById<View>(R.id.listaScrim).background = Ui.Linear(
            intArrayOf(
                Ui.a(Ui.INK, 0.96f),
                Ui.a(Ui.INK, 0.92f),
                Ui.a(Ui.INK, 0.55f),
                Ui.a(Ui.INK, 0.00f)
            ),
            floatArrayOf(0f, 0.50f, 0.70f, 0.90f), false
        )
        findViewById<View>(R.id.btnGuia).setOnClickListener { abrirGuia() }
        findViewById<TextView>(R.id.infoDicas).setOnClickListener { abrirLista() }
        findViewById<View>(R.id.listaScrim).setOnClickListener { fecharLista() }
        Foco.holofote(chList)

        // An initial category that Tv.oculto rejects falls back to the full list.
        categoria = if (!Tv.oculto(category)) category else "Todos os canais"

        // Já veio com um canal: abre esse canal já e carrega o guia DEPOIS
        // que o vídeo começou.
        if (startId != null) {
            play(startId, startName)
            mostrarInfo(false)
            // Deferred so the list, EPG and logo requests do not compete with the first channel's
            // startup; soltarGuia runs it once.
            guiaPendente = { carregarGuia() }
            ui.postDelayed({ soltarGuia() }, 2500)
        } else {
            // Sem canal escolhido: abre a lista assim que ela carregar
            abrirListaAoCarregar = true

            // O primeiro canal não espera a lista inteira, o EPG e o guia.
            // Se houver último canal, abre nele imediatamente; o guia entra depois.
            val pr = getSharedPreferences("aovivo", MODE_PRIVATE)
            // Written by lembrarUltimo, which never saves an adult channel.
            val ult = pr.getString("ultimo", null)
            if (ult != null) {
                // Opens with the saved name; cabecalhoCanal swaps in the full name once the list
                // has loaded.
                play(ult, pr.getString("ultimoNome", "") ?: "")
                guiaPendente = { carregarGuia() }
                ui.postDelayed({ soltarGuia() }, 2500)
            } else {
                thread {
                    // Network call off the main thread; a failure just means no recent channel.
                    val r = try { Api.recentLive().firstOrNull() } catch (_: Exception) { null }
                    runOnUiThread {
                        // Checked on the main thread: if a channel has already started, the recent
                        // one is not forced over it. carregarGuia runs either way and plays the
                        // first listed channel if none is set.
                        if (r != null && currentId == null) play(r.id, r.name)
                        carregarGuia()
                    }
                }
            }
        }
    }

    /**
     * Creates a new ExoPlayer with its bandwidth meter and attaches the listeners; runs from
     * onCreate and again from onStart after onStop released the previous player.
     */
    private fun criarPlayer() {
        bandwidth = DefaultBandwidthMeter.Builder(this).build()
        val cfg = Config.player
        // Buffer sizes come from Config.player in seconds; with minSec 15, maxSec 50 and
        // rebufferSec 2 the bounds are 15000 and 50000 ms, with 1000 ms needed before first
        // playback and 2000 ms after a rebuffer.
        val load = DefaultLoadControl.Builder()
            .setBufferDurationsMs(cfg.minSec * 1000, cfg.maxSec * 1000, 1000, cfg.rebufferSec * 1000)
            .build()
        // A origem que responde com erro HTTP vai direto ao recover(), que já tenta de novo com a
        // sua espera; as novas tentativas do próprio media3 somariam segundos a cada rodada.
        val erros = object : DefaultLoadErrorHandlingPolicy() {
            // Returning C.TIME_UNSET for an HTTP status error tells media3 not to retry that load,
            // so the error reaches onPlayerError and recover at once; other errors keep the
            // default delay.
            override fun getRetryDelayMsFor(i: LoadErrorHandlingPolicy.LoadErrorInfo) =
                if (i.exception is HttpDataSource.InvalidResponseCodeException) C.TIME_UNSET else super.getRetryDelayMsFor(i)
        }
        // The same meter goes to the player and to startMeter, which reads its estimate for the
        // direct-download rate.
        val p = ExoPlayer.Builder(this).setBandwidthMeter(bandwidth).setLoadControl(load)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setLoadErrorHandlingPolicy(erros)).build()
        player = p
        pv.player = p
        Ui.telaLigadaEnquantoToca(this, p)
        Diag.attach(p)
        // Diag.begin here pairs with Diag.end in onStop, once for each player created.
        Diag.begin(this)

        // [binZAP] tempos da troca de canal: cada trecho pedido e carregado,
        // o decodificador e o primeiro quadro. Filtra por "binZAP" no logcat.
        p.addAnalyticsListener(object : AnalyticsListener {
            // Started loads are logged while fewer than four have completed; only onLoadCompleted
            // advances zapLoads, which play resets to 0.
            override fun onLoadStarted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
                if (zapLoads < 4) Log.i("binZAP",
                    "pediu tipo=${mediaLoadData.dataType} dt=${zapDt()} ${loadEventInfo.uri.path}")
            }
            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
                // Post-increment: completions 1 to 4 after each play are logged, then the log
                // stays silent.
                if (zapLoads++ < 4) Log.i("binZAP",
                    "carregou tipo=${mediaLoadData.dataType} " +
                    "${loadEventInfo.bytesLoaded / 1024} KB em ${loadEventInfo.loadDurationMs} ms " +
                    "dt=${zapDt()} ${loadEventInfo.uri.path}")
            }
            override fun onVideoDecoderInitialized(
                eventTime: AnalyticsListener.EventTime,
                decoderName: String, initializedTimestampMs: Long, initializationDurationMs: Long
            ) { Log.i("binZAP",
                "decodificador $decoderName aberto em ${initializationDurationMs} ms dt=${zapDt()}") }
            // First frame: starts warming the neighbor channels and releases the deferred list
            // load 300 ms later if it is still pending.
            override fun onRenderedFirstFrame(
                eventTime: AnalyticsListener.EventTime,
                output: Any, renderTimeMs: Long
            ) { Log.i("binZAP", "primeiro-quadro dt=${zapDt()} canal=$currentId")
                warmNeighbors()
                ui.postDelayed({ soltarGuia() }, 300) }
        })

        p.addListener(object : Player.Listener {
            // READY clears the badge and the retry count; a BUFFERING that follows READY is a
            // stall, counted in P2PEngine.rebufCount and reported to medidor.
            override fun onPlaybackStateChanged(st: Int) {
                // TRANCO: buffering depois de o canal já ter ficado pronto = o canal travou.
                // (O primeiro carregamento não conta — wasReady é false até o
                // primeiro STATE_READY.)
                if (st == Player.STATE_READY) { wasReady = true; retries = 0; estado(null) }
                else if (st == Player.STATE_BUFFERING && wasReady) {
                    P2PEngine.rebufCount++
                    medidor.travou()
                    Log.w("binZAP", "tranco dt=${zapDt()} canal=$currentId")
                }
                // A live stream that reaches its end is retried like an error.
                if (st == Player.STATE_ENDED) recover()
                // carregando por mais de 2,5 s: avisa na tela
                if (st == Player.STATE_BUFFERING) {
                    // Each new BUFFERING restarts the 2.5 s warning timer; any other state cancels
                    // it.
                    ui.removeCallbacks(avisoCarregando)
                    ui.postDelayed(avisoCarregando, 2500)
                } else ui.removeCallbacks(avisoCarregando)
            }
            // Clears the badge and, once per opening, logs the time since play and whether P2P was
            // active with how many peers.
            override fun onRenderedFirstFrame() {
                estado(null)
                // Read into a local and reset to 0, so a later first frame with no new play is not
                // logged again.
                val t0 = openT0
                if (t0 != 0L) {
                    openT0 = 0
                    val ms = SystemClock.elapsedRealtime() - t0
                    val mode = if (P2PEngine.isRunning) "p2p, ${P2PEngine.peers} peers" else "direto"
                    Log.i("zenitPlayer", "abertura do canal: $ms ms ($mode)")
                }
            }
            // Every playback error goes through recover, which counts it in retries.
            override fun onPlayerError(e: PlaybackException) = recover()
            override fun onVideoSizeChanged(videoSize: VideoSize) = qualidade(videoSize.height)
        })
    }

    /**
     * The player is null only after onStop; recreating it here and replaying currentId resumes the
     * same channel. The meter and the EPG tick are restarted because onStop cleared every pending
     * callback.
     */
    override fun onStart() {
        super.onStart()
        if (player == null) {                       // o player foi liberado no onStop
            criarPlayer()
            currentId?.let { play(it, currentName) }
        }
        startMeter()
        ui.removeCallbacks(epgTick)
        ui.post(epgTick)
    }

    override fun onStop() {
        super.onStop()
        Diag.end(this)
        // Cancels every posted task: EPG tick, meter loop, neighbor warming, info and number
        // timers, and a pending guide release.
        ui.removeCallbacksAndMessages(null)
        player?.release(); player = null
        // play starts P2P again on the next opening when it is enabled.
        P2PEngine.stop()
    }

    // ── overlays (estado, qualidade, seletor, info) ───────────────────────────────

    private fun estado(msg: String?) {
        // null hides the badge and shows the live marker in the info bar; a message shows the
        // badge, and past four retries the info bar reads as without signal.
        val badge = findViewById<TextView>(R.id.estado)
        val live = "●  AO VIVO"
        if (msg == null) {
            badge.visibility = View.GONE
            findViewById<TextView>(R.id.infoSinal).text = live
        } else {
            badge.text = msg
            badge.visibility = View.VISIBLE
            findViewById<TextView>(R.id.infoSinal).text = if (retries > 4) "●  SEM SINAL" else live
        }
    }

    private fun qualidade(altura: Int) {}

    // ── guia de programação (só carrega depois que o vídeo já começou) ────────────

    private var guiaPendente: (() -> Unit)? = null
    /**
     * Set once carregarGuia has applied the server list; abrirLista and lembrarUltimo wait for it.
     */
    private var guiaCarregada = false
    /**
     * Clears guiaPendente before calling it, so the timer, the first frame and opening the panel
     * together run the load only once.
     */
    private fun soltarGuia() { guiaPendente?.let { guiaPendente = null; it() } }

    /** Canal anterior ao atual; também é aquecido. */
    private var lastId: String? = null
    /** Total de bytes (HTTP + P2P) na última medição. */
    private var lastTot = 0L
    /** Taxa atual da rede P2P, em média móvel. */
    private var rate = 0.0
    /**
     * Assigned in criarPlayer, which runs before startMeter first reads it.
     */
    private lateinit var bandwidth: DefaultBandwidthMeter

    /**
     * Fetches favorites, the full channel list, the category names and, for a category other than
     * all channels, that category's list on one background thread, then rebuilds numbering,
     * categories and the panel on the main thread. The category is captured when the call starts.
     * A failed favorites or category fetch falls back to an empty list; a failed full list shows
     * an error badge and changes nothing else.
     */
    private fun carregarGuia() {
        val cat = categoria
        thread {
            val f = try { Api.favLive().map { it.id } } catch (_: Exception) { emptyList() }
            try {
                val tudo = Api.live(null, null)
                val cats = try { Api.liveCategories() } catch (_: Exception) { emptyList() }
                val lista = if (cat == "Todos os canais") tudo else
                    try { canaisDe(cat) } catch (_: Exception) { emptyList() }
                runOnUiThread {
                    favs.addAll(f)
                    // Demo channels are left out of the numbered list.
                    val reais = tudo.filterNot { demo(it) }
                    adultos.clear()
                    reais.filter { Tv.adulto(it.category) }.forEach { adultos.add(it.id) }
                    val familia = reais.filter { it.id !in adultos }
                    val adultosL = reais.filter { it.id in adultos }
                    // Adult channels come after all others, so they get the highest numbers: with
                    // 3 regular and 2 adult channels, the adult ones are 4 and 5.
                    todos = familia + adultosL
                    numero.clear(); porNumero.clear()
                    todos.forEachIndexed { i, c ->
                        numero[c.id] = i + 1; porNumero[i + 1] = c; logos[c.id] = c.logo
                    }
                    categorias.clear()
                    // Drops the server's "Todas" entry and the categories Tv.oculto rejects, then
                    // places the three fixed entries first.
                    val filtradas = cats.filter { it != "Todas" && !Tv.oculto(it) }
                    categorias.addAll(listOf(FAV, RECENTES, TODOS) + filtradas)
                    // An open category missing from the server list is inserted right after the
                    // fixed three so it can still be marked open; the search results entry goes
                    // first instead.
                    if (cat !in categorias && cat != BUSCA) categorias.add(3, cat)
                    if (cat == BUSCA) categorias.add(0, BUSCA)
                    catList.adapter?.notifyDataSetChanged()
                    mostrarCanais(filtrar(if (cat == TODOS) todos else lista))
                    guiaCarregada = true
                    // Seeds the zap list only if nothing has set it yet.
                    if (playList.isEmpty()) playList.addAll(shown)
                    // If the playing channel is adult and Tv.adultoLiberado is not set, the first
                    // listed channel replaces it; with no current channel the same first channel
                    // starts.
                    val bloqueado = currentId?.let { it in adultos && !Tv.adultoLiberado } == true
                    val id = currentId
                    // A kept channel only has its header refreshed, now with list data, and is
                    // saved as the last channel.
                    if (id != null && !bloqueado) { cabecalhoCanal(id, currentName); lembrarUltimo() }
                    else shown.firstOrNull()?.let { play(it.id, it.name) }
                    // Opens the panel if the start had no channel, or if the user opened it before
                    // the list was ready.
                    if ((abrirListaAoCarregar || listaAberta)) {
                        abrirListaAoCarregar = false
                        abrirLista()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread { estado("Não foi possível carregar os canais. Verifique a internet.") }
            }
        }
    }

    /** Salva o último canal só depois que a lista completa abriu de verdade. */
    private fun lembrarUltimo() {
        // Saves only after the list has loaded, so adultos is known, and never for an adult
        // channel.
        val id = currentId ?: return
        if (guiaCarregada && id !in adultos)
            getSharedPreferences("aovivo", MODE_PRIVATE).edit()
                .putString("ultimo", id).putString("ultimoNome", currentName).apply()
    }

    /**
     * Matches names that start, after optional spaces, with the word demo in any case: "Demo HD"
     * matches, "Demolidor" does not, because \b needs a non-word character after the o.
     */
    private fun demo(c: Channel) =
        Regex("^\\s*demo\\b", RegexOption.IGNORE_CASE).containsMatchIn(c.name)
    /**
     * Removes demo channels and, unless Tv.adultoLiberado is set, any channel Tv.adulto flags by
     * category or whose id is in adultos; that set is empty until carregarGuia fills it.
     */
    private fun filtrar(l: List<Channel>) =
        l.filterNot { demo(it) || (!Tv.adultoLiberado && (Tv.adulto(it.category) || it.id in adultos)) }

    /** Preenche o painel com uma lista de canais. */
    private fun mostrarCanais(l: List<Channel>) {
        // Replaces shown and redraws the whole panel, scrolled to the top.
        shown.clear(); shown.addAll(l)
        // Logos from this list update the shared map read by the header and the guide.
        for (c in l) c.logo?.let { logos[c.id] = it }
        chList.adapter?.notifyDataSetChanged()
        chList.scrollToPosition(0)
        findViewById<TextView>(R.id.chHeader).text = rotuloCat(categoria)
        // Count text: empty for 0, "1 canal" for one, "12 canais" for twelve.
        findViewById<TextView>(R.id.chCount).text = when (l.size) {
            0 -> ""; 1 -> "1 canal"; else -> "${l.size} canais"
        }
        findViewById<TextView>(R.id.chVazio).apply {
            visibility = if (l.isEmpty()) View.VISIBLE else View.GONE
            // The empty-state text depends on the open category and is set even while hidden.
            text = when (categoria) {
                FAV -> "Nenhum favorito ainda.\nNum canal, segure OK ou aperte MENU para favoritar."
                RECENTES -> "Você ainda não assistiu nenhum canal."
                else -> "Nenhum canal nesta categoria."
            }
        }
    }

    /**
     * Header label: the fixed keys get readable names, every other category goes through
     * Tv.rotulo.
     */
    private fun rotuloCat(c: String) = when (c) {
        FAV -> "Favoritos"; TODOS -> "Todos os canais"; RECENTES -> "Recentes"; BUSCA -> "Resultados da busca"
        else -> Tv.rotulo(c)
    }

    // ── EPG: “no ar agora” + “depois” ─────────────────────────────────────────────

    private fun loadEpg() {
        // Needs a current channel; the reply is dropped if the channel changed while it was
        // loading, so one channel's EPG never shows under another's name.
        val id = currentId ?: return
        thread {
            val r = try { Api.epg(id) } catch (_: Exception) { null }
            runOnUiThread {
                if (id != currentId) return@runOnUiThread
                // A failed or empty reply clears both fields, which mostrarEpg shows as no program
                // information.
                epgAgora = r?.first
                epgProx = r?.second ?: emptyList()
                mostrarEpg()
            }
        }
    }

    /**
     * Paints the info bar from epgAgora and epgProx alone, with no network call; play calls it
     * right after clearing them so the old channel's program disappears at once.
     */
    private fun mostrarEpg() {
        val atual = epgAgora
        val prox = epgProx
        val agora = findViewById<TextView>(R.id.infoAgora)
        val horario = findViewById<TextView>(R.id.infoHorario)
        val barra = findViewById<ProgressBar>(R.id.infoBar)
        val depois = findViewById<TextView>(R.id.infoDepois)
        val diIni = findViewById<TextView>(R.id.infoInicio)
        val diFim = findViewById<TextView>(R.id.infoFim)
        val prog = findViewById<TextView>(R.id.infoProg)
        // 24-hour HH:mm in the device's time zone and locale.
        fun hm(t: Long) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))
        horario.visibility = View.GONE
        // No current program: shows the game time found in the channel name by cabecalhoCanal, if
        // any, and a full progress bar with the live marker.
        if (atual == null) {
            // Sem EPG: se o nome do canal traz a hora do jogo, mostra isso
            // em vez de um texto genérico.
            agora.text = horaJogo?.let { negrito("Jogo   ", "às $it") }
                ?: "Sem informação de programação"
            prog.text = horaJogo?.let { "Jogo às $it" } ?: "Ao vivo"
            diIni.text = ""; diFim.text = "●  AO VIVO"
            diFim.setTextColor(0xFFFF4D4D.toInt())
            barra.progress = 1000
            depois.visibility = if (infoExpandida) View.VISIBLE else View.GONE
            depois.text = "A programação deste canal não está disponível."
            return
        }
        val agoraMs = System.currentTimeMillis()
        // Whole minutes left, rounded down, and 0 once the stop time has passed.
        val faltam = ((atual.stop - agoraMs) / 60_000).coerceAtLeast(0)
        diIni.text = hm(atual.start); diFim.text = hm(atual.stop)
        diFim.setTextColor(0xFFD5DBE5.toInt())
        // Thousandths of the program elapsed: start 20:00, stop 21:00, now 20:15 gives 250; the
        // divisor is at least 1 ms and the result is clamped to 0..1000.
        barra.progress = (((agoraMs - atual.start) * 1000) /
                (atual.stop - atual.start).coerceAtLeast(1L)).toInt().coerceIn(0, 1000)
        // linha única: programa de agora em destaque, o que segue em cor mais apagada
        val prox1 = prox.firstOrNull()
        agora.text = SpannableStringBuilder().apply {
            val s = length
            append(atual.title.ifBlank { "Ao vivo" })
            setSpan(StyleSpan(Typeface.BOLD), s, length, 0)
            // 135 minutes left reads "2 h 15 min"; 45 reads "45 min".
            append("   ·   faltam ${if (faltam >= 60) "${faltam / 60} h ${faltam % 60}" else "$faltam"} min")
            if (prox1 != null) {
                val i = length
                append("   ·   a seguir ${hm(prox1.start)} ${prox1.title.ifBlank { "Programa" }}")
                setSpan(ForegroundColorSpan(0xFF959EB2.toInt()), i, length, 0)
            }
        }
        prog.text = atual.title.ifBlank { "Ao vivo" }
        // abaixo: o que vem DEPOIS — só com a info expandida
        val proximos = if (infoExpandida) prox.take(4) else emptyList()
        // Up to four following programs, each on its own line as a bold start time and a title,
        // shown only while the info is expanded.
        depois.visibility = if (proximos.isEmpty()) View.GONE else View.VISIBLE
        depois.text = SpannableStringBuilder().apply {
            proximos.forEachIndexed { i, p ->
                if (i > 0) append("\n")
                val s = length
                append(hm(p.start)); setSpan(StyleSpan(Typeface.BOLD), s, length, 0)
                append("   ").append(p.title.ifBlank { "Programa" })
            }
        }
    }

    /**
     * A label in a muted color followed by the value in bold, as one spannable.
     */
    private fun negrito(rotulo: String, valor: String) = SpannableStringBuilder(rotulo).apply {
        setSpan(ForegroundColorSpan(0xFF8F99AB.toInt()), 0, length, 0)
        val i = length; append(valor); setSpan(StyleSpan(Typeface.BOLD), i, length, 0)
    }

    /**
     * Fills the info header for a channel: number, name with favorite star, quality tag, initials
     * and logo. It also sets currentName and horaJogo, which mostrarEpg and menuOpcoes read, so
     * play calls it before mostrarEpg.
     */
    private fun cabecalhoCanal(id: String, name: String) {
        // Prefere o nome completo vindo da lista (para mostrar o horário do jogo,
        // se houver); cai para o nome recebido.
        val cheio = todos.firstOrNull { it.id == id }?.name ?: name
        currentName = cheio
        // Empty until the list has assigned numbers.
        findViewById<TextView>(R.id.infoNum).text = numero[id]?.toString() ?: ""
        // The first part of the pair is shown as the name; the second is kept in horaJogo for
        // mostrarEpg.
        val (semHora, hora) = Tv.horario(cheio)
        horaJogo = hora
        findViewById<TextView>(R.id.infoNome).text =
            (if (id in favs) "★ " else "") + Arte.nome(semHora)
        // Selo de qualidade: vem do canal; sem ele, tenta tirar do nome.
        val qv = (todos.firstOrNull { it.id == id } ?: shown.firstOrNull { it.id == id })
            ?.selo ?: Arte.selo(cheio)
        findViewById<TextView>(R.id.infoQual).run {
            text = qv ?: ""; visibility = if (qv != null) View.VISIBLE else View.GONE
        }
        val logo = logos[id]
        findViewById<TextView>(R.id.infoIni).apply {
            // Initials show only when there is no logo URL; the gradient is set either way.
            text = if (logo.isNullOrEmpty()) Arte.iniciais(cheio) else ""
            background = Arte.gradiente(cheio, resources.displayMetrics.density * 10f)
        }
        Arte.carregar(findViewById(R.id.infoLogo), logo, null, cheio)
    }

    /**
     * Set by cabecalhoCanal for the current channel; null when the name yields no time.
     */
    private var horaJogo: String? = null

    /**
     * Does nothing while the panel is open. Sets the key hints (one touch hint when Ui.tv is
     * false, compact or expanded remote hints otherwise), repaints the EPG and restarts the
     * auto-hide timer: 10 s expanded, 4.2 s compact.
     */
    private fun mostrarInfo(expandida: Boolean) {
        if (listaAberta) return
        infoExpandida = expandida
        if (!Ui.tv(this))
            findViewById<TextView>(R.id.infoDicas).text = keyChips("☰", "Canais e guia")
        else findViewById<TextView>(R.id.infoDicas).text =
            if (expandida) keyChips("▶", "fechar", "◀", "canais", "▲▼", "trocar canal")
            else keyChips("◀", "canais", "▶", "programação", "▲▼", "trocar", "MENU", "opções")
        mostrarEpg()
        findViewById<View>(R.id.info).visibility = View.VISIBLE
        ui.removeCallbacks(esconderInfo)
        // expandida fica mais tempo na tela
        ui.postDelayed(esconderInfo, if (expandida) 10000L else 4200L)
    }
    /**
     * Hides the info bar at once if visible, cancelling its timer first; otherwise shows it
     * compact.
     */
    private fun alternarInfo() {
        if (infoAberta) { ui.removeCallbacks(esconderInfo); esconderInfo.run() } else mostrarInfo(false)
    }

    // ── painel lateral único: CATEGORIAS (← no player) → CANAIS (→) ───────────────

    private fun abrirLista() {
        // Hides the info bar, shows the panel and makes the video unfocusable so D-pad focus stays
        // inside. Before the list has loaded it only releases the pending load; carregarGuia then
        // opens the panel on finishing, because listaAberta is true.
        ui.removeCallbacks(esconderInfo); esconderInfo.run()
        findViewById<View>(R.id.lista).visibility = View.VISIBLE
        pv.isFocusable = false
        fecharCategorias()   // sempre entra pelos canais, com a lista atual visível
        if (!guiaCarregada) { soltarGuia(); return }   // lista ainda não está pronta
        // sem canais na categoria: vai direto às categorias
        if (shown.isEmpty()) { abrirCategorias(); return }
        // Focuses the playing channel, or the first row if it is not in this category.
        val alvo = shown.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        focarCanal(alvo)
    }

    /**
     * Focus goes back to the video so keys reach the player handlers again.
     */
    private fun fecharLista() {
        findViewById<View>(R.id.lista).visibility = View.GONE
        pv.isFocusable = true; pv.requestFocus()
    }

    /**
     * Panel hint line; in the category column BACK is labeled "fechar" when the channel list is
     * empty, matching dispatchKeyEvent, which finishes the activity in that case.
     */
    private fun dicasLista(categorias: Boolean) {
        findViewById<TextView>(R.id.dicasLista).text = if (categorias)
            keyChips("OK", "abrir", "▲▼", "navegar", "▶", "canais",
                "VOLTAR", if (shown.isEmpty()) "fechar" else "canais")
        else keyChips("OK", "assistir", "◀", "categorias", "▶", "guia", "OK longo", "favoritar")
    }

    /**
     * Scrolls to the open category and focuses it after the next layout pass, falling back to the
     * first visible row if that one is not laid out.
     */
    private fun abrirCategorias() {
        dicasLista(true)
        val i = categorias.indexOf(categoria).coerceAtLeast(0)
        catList.scrollToPosition(i)
        catList.post {
            catList.layoutManager?.findViewByPosition(i)?.requestFocus()
                ?: catList.getChildAt(0)?.requestFocus()
        }
    }

    private fun fecharCategorias() {
        // a lista de canais continua visível ao lado — só troca as dicas
        dicasLista(false)
    }

    /** Foca um canal e o deixa com ~2 linhas de contexto acima. */
    private fun focarCanal(i: Int) {
        // Ignores positions outside shown. Scrolls so the row two above the target is at the top
        // (target 10 puts row 8 first), then focuses the target after layout, or the first child
        // if the target is not bound.
        if (i !in shown.indices) return
        (chList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset((i - 2).coerceAtLeast(0), 0)
        chList.post { (chList.layoutManager?.findViewByPosition(i) ?: chList.getChildAt(0))?.requestFocus() }
    }

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun abrirCategoria(cat: String) {
        val antes = categorias.indexOf(categoria)
        categoria = cat
        // só a marca das duas categorias muda: a lista de categorias não é recriada
        if (antes >= 0) catList.adapter?.notifyItemChanged(antes, "marca")
        categorias.indexOf(cat).takeIf { it >= 0 }?.let { catList.adapter?.notifyItemChanged(it, "marca") }
        if (cat == TODOS && todos.isNotEmpty()) { aplicarCategoria(cat, todos); return }
        findViewById<TextView>(R.id.chHeader).text = rotuloCat(cat)
        findViewById<TextView>(R.id.chCount).text = "…"
        thread {
            val chs = try { canaisDe(cat) } catch (_: Exception) { emptyList<Channel>() }
            runOnUiThread { if (cat == categoria) aplicarCategoria(cat, chs) }
        }
    }

    /**
     * For an empty category focus stays in the categories with their hints; otherwise it moves to
     * the channel column.
     */
    private fun aplicarCategoria(cat: String, chs: List<Channel>) {
        mostrarCanais(filtrar(chs))
        if (shown.isEmpty()) { dicasLista(true); return }   // vazio: mostra as dicas das categorias
        fecharCategorias()
        // foca o canal aberto, ou o primeiro
        val alvo = shown.indexOfFirst { it.id == currentId }.coerceAtLeast(0)
        focarCanal(alvo)
    }

    /**
     * Network calls, made only from background threads. Search results reuse the query from the
     * launching intent's q extra.
     */
    private fun canaisDe(cat: String) = when (cat) {
        FAV -> Api.favLive()
        TODOS -> Api.live(null, null)
        RECENTES -> Api.recentLive()
        BUSCA -> Api.live(null, intent.getStringExtra("q"))
        else -> Api.live(cat, null)
    }

    // ── EPG sob demanda ───────────────────────────────────────────────────────────

    private fun askNow(id: String) {
        // Queues each channel id once; the 250 ms debounce groups rows bound during one scroll
        // into one request, since each new id pushes flushEpg back.
        if (!epgAsked.add(id)) return
        epgQueue.add(id)
        // pequeno debounce para juntar várias linhas do mesmo scroll num único pedido
        ui.removeCallbacks(flushEpg)
        ui.postDelayed(flushEpg, 250)
    }
    /**
     * The "linha" payload rebinds only the text and progress of a row, not its logo; a channel not
     * in shown is skipped.
     */
    private fun refreshRow(id: String) {
        val i = shown.indexOfFirst { it.id == id }
        if (i >= 0) chList.adapter?.notifyItemChanged(i, "linha")
    }

    /**
     * Asks the server to flip the state seen now; favs then follows the server's answer, not
     * wantOn, and the row star, the header star for the playing channel and a toast are updated.
     * On failure only a toast is shown.
     */
    private fun toggleFav(id: String) {
        val wantOn = id !in favs
        thread {
            try {
                val on = Api.setFav("live", id, wantOn)
                runOnUiThread {
                    if (on) favs.add(id) else favs.remove(id)
                    refreshRow(id)
                    if (id == currentId) cabecalhoCanal(id, currentName)
                    Toast.makeText(this,
                        if (on) "★ Canal adicionado aos favoritos" else "Canal removido dos favoritos",
                        Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) { runOnUiThread {
                Toast.makeText(this, "Não foi possível favoritar. Tente de novo.", Toast.LENGTH_SHORT).show()
            } }
        }
    }

    // ── guia aberto de todos os canais ────────────────────────────────────────────

    private fun abrirGuia() {
        // Shows the panel's current list, or every visible channel if the panel is empty; with
        // nothing to show the guide stays closed.
        val lista = if (shown.isEmpty()) filtrar(todos) else shown
        if (lista.isEmpty()) return
        ui.removeCallbacks(esconderInfo); esconderInfo.run()
        guia.abrir(lista, currentId)
    }

    /**
     * The zap order becomes the list the guide was showing; picking the playing channel does not
     * restart it, but the guide still closes and the info bar shows.
     */
    private fun escolherNoGuia(c: Channel) {
        val lista = if (shown.isEmpty()) filtrar(todos) else shown
        playList.clear(); playList.addAll(lista)
        guia.fechar()
        if (c.id != currentId) play(c.id, c.name)
        if (listaAberta) fecharLista() else pv.requestFocus()
        mostrarInfo(false)
    }

    // ── Menu deste canal: OPÇÕES (MENU do controle) ───────────────────────────────

    private fun menuOpcoes() {
        // Needs a current channel. The title is the first part of Tv.horario for the current name,
        // or "Canal" if blank; the favorite label reflects the state when the menu opens.
        val id = currentId ?: return
        Tv.opcoes(this, Tv.horario(currentName).first.ifBlank { "Canal" }, listOf(
            (if (id in favs) "Remover dos favoritos" else "★  Adicionar aos favoritos") to { toggleFav(id) },
            "Lista de canais" to { abrirLista() },
            "Programação" to { mostrarInfo(true) },
            "Guia de programação" to { abrirGuia() }))
    }

    /**
     * Escalating retry for the current channel. Tries 1 to 4 re-prepare the same item at the live
     * edge after 500, 1000, 1500 and 2000 ms. From try 5 the no-signal badge shows and the channel
     * is reopened through play with fresh set, after 3 s on tries 5 and 6 and 10 s from then on.
     * Does nothing without a player.
     */
    private fun recover() {
        val p = player ?: return
        retries++
        if (retries > 4) estado("Canal sem sinal. Tentando de novo…")
        // The delay grows with the count: retries × 500 ms.
        if (retries <= 4) ui.postDelayed({
            try { p.seekToDefaultPosition(); p.prepare(); p.playWhenReady = true } catch (_: Exception) {}
        }, retries * 500L)
        else currentId?.let { id ->
            val nome = currentName
            // Skipped if the user moved to another channel; play resets retries to 0, so the count
            // is saved and restored to keep the escalation going.
            ui.postDelayed({ if (currentId == id) { val r = retries; play(id, nome, fresh = true); retries = r } },
                if (retries <= 6) 3000L else 10000L)
        }
    }

    /**
     * Once a second: publishes the download rate and buffer ahead to Diag and P2PEngine, feeds
     * medidor, and fills the stats line when Tv.stats is set. The loop ends when player is null or
     * when onStop clears the handler; onStart starts a new one.
     */
    private fun startMeter() {
        val v = findViewById<TextView>(R.id.stats)
        ui.post(object : Runnable {
            override fun run() {
                val p = player ?: return
                val mbps = bandwidth.bitrateEstimate / 1e6
                Diag.exoDownMbps = mbps
                val bufMs = (p.bufferedPosition - p.currentPosition).coerceAtLeast(0)
                P2PEngine.bufferAheadMs = bufMs
                // With P2P on, the rate comes from the growth of P2PEngine's HTTP plus P2P byte
                // counters since the last tick; otherwise from the bandwidth meter's estimate.
                val total = P2PEngine.httpBytes + P2PEngine.p2pBytes
                val p2pOn = Config.player.p2pEnabled && Config.player.p2pMode != "off"
                val real = if (p2pOn) {
                    val delta = (total - lastTot).coerceAtLeast(0L)
                    lastTot = total
                    // Moving average weighting the new tick by 0.3; ticks are 1000 ms apart, so
                    // bytes × 8 / 1e6 reads as Mbps. 500,000 new bytes is a 4 Mbps sample, and
                    // from 2.0 the rate becomes 2.6.
                    rate = rate * 0.7 + (8 * delta / 1e6) * 0.3
                    rate
                } else mbps
                medidor.atualizar(P2PEngine.peers, real, bufMs,
                    Medidor.bitrate(p.videoFormat), p.isLoading)
                if (Tv.stats) {
                    // Buffer ahead as a percentage of the target live offset, capped at 100 in the
                    // text: 7500 ms against a 10 s target gives 75%.
                    val met = 100 * bufMs / (Config.player.targetOffsetSec * 1000L)
                    var t = "↓ %.1f Mbps  ·  buffer %d%%  ·  alvo %ds".format(
                        real, met.coerceAtMost(100), Config.player.targetOffsetSec
                    )
                    if (p2pOn)
                        // Adds the P2P share as a percentage and the peer count, singular for one
                        // peer.
                        t += "  ·  P2P %d%% · %d peer%s".format(
                            (100 * P2PEngine.offload).toInt(), P2PEngine.peers,
                            if (P2PEngine.peers == 1) "" else "s"
                        )
                    v.text = t
                }
                ui.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Milliseconds since the last play, for the timing logs.
     */
    private fun zapDt() = SystemClock.elapsedRealtime() - zapT0

    /**
     * Ignored in release builds; in debuggable builds an intent with channelId switches channel
     * without recreating the screen.
     */
    override fun onNewIntent(i: Intent) {
        super.onNewIntent(i)
        // Só em builds de depuração: troca o canal com o app já aberto.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        val id = i.getStringExtra("channelId") ?: return
        play(id, i.getStringExtra("channelName") ?: "")
    }

    /**
     * Opens a channel. On the main thread it resets the timing and retry state, cuts the previous
     * picture, repaints rows, header and EPG, and records progress and the last channel; then a
     * background thread resolves the link and, when P2P is enabled and not turned off by
     * debugNoP2P, routes it through P2PEngine, keeping the direct link if that fails. The media
     * item is set only if this channel is still current.
     */
    private fun play(id: String, name: String, fresh: Boolean = false) {
        // Load logging and stall detection start over for each opening.
        zapT0 = SystemClock.elapsedRealtime(); zapLoads = 0; wasReady = false
        openT0 = zapT0
        Log.i("binZAP", "play canal=$id")
        val anterior = currentId
        // Only when switching to a different channel; reopening the same id from recover or
        // onStart keeps the current picture.
        if (anterior != null && anterior != id) {
            lastId = anterior

            // Corte seco evita mostrar o último quadro do canal anterior por alguns ms.
            player?.stop()
            pv.videoSurfaceView?.let {
                it.visibility = View.INVISIBLE
                it.postDelayed({ it.visibility = View.VISIBLE }, 40)
            }
        }
        currentId = id; retries = 0
        epgAgora = null; epgProx = emptyList()   // não herda o "passa agora" do canal anterior
        if (anterior != id) qualidade(0)
        // Both the old and the new row repaint so the on-air marker moves.
        anterior?.let { refreshRow(it) }; refreshRow(id)
        cabecalhoCanal(id, name)
        mostrarEpg(); loadEpg()                  // pinta o guia do canal novo já, e busca
        // Progress save on the server, not awaited; errors are ignored.
        thread { try { Api.saveProgress("live", id, name, null, 0, 0) } catch (_: Exception) {} }
        // Saves the last channel only once the list has loaded; see lembrarUltimo.
        lembrarUltimo()
        // Resolve o link e o P2P em segundo plano.
        thread {
            try {
                // fresh comes from recover's reopen path; every other call passes false.
                var src = LiveWarm.link(id, fresh)
                Log.i("binZAP", "link dt=${zapDt()}")
                val cfg = Config.player
                // bufferAheadMs is zeroed before P2P starts and again right before the new item is
                // set, so the previous channel's buffer is not reported until startMeter's next
                // tick.
                P2PEngine.bufferAheadMs = 0
                if (cfg.p2pEnabled && cfg.p2pMode != "off" && !debugNoP2P) {
                    try {
                        src = P2PEngine.start(this, id, src)
                    } catch (e: Exception) {
                        Log.w("binP2P", "P2P não iniciou, indo direto ao servidor", e)
                    }
                }
                Diag.channel = id
                runOnUiThread {
                    if (id != currentId) return@runOnUiThread
                    // HLS item with live offsets from Config.player.targetOffsetSec: for 10 s the
                    // target is 10000 ms, the minimum max(4000, 3000) = 4000 ms and the maximum
                    // 25000 ms; for 5 s the minimum floors at 3000 ms.
                    val item = MediaItem.Builder().setUri(src)
                        .setMimeType(MimeTypes.APPLICATION_M3U8)
                        .setLiveConfiguration(
                            MediaItem.LiveConfiguration.Builder()
                                .setTargetOffsetMs(Config.player.targetOffsetSec * 1000L)
                                .setMinOffsetMs((Config.player.targetOffsetSec * 400L).coerceAtLeast(3000))
                                .setMaxOffsetMs(Config.player.targetOffsetSec * 2500L).build()
                        ).build()
                    P2PEngine.bufferAheadMs = 0
                    player?.run { setMediaItem(item); prepare(); playWhenReady = true }
                }
            } catch (_: Exception) {
                // The player still holds the previous channel's item, so the retry reopens this
                // channel (recover's path past four tries) instead of preparing that item again;
                // a channel left meanwhile is not retried.
                runOnUiThread {
                    if (id != currentId) return@runOnUiThread
                    retries = maxOf(retries, 4); recover(); estado("Não foi possível abrir o canal. Tentando de novo…")
                }
            }
        }
    }

    // Tempos da troca de canal e até quando os vizinhos do canal atual continuam
    // sendo aquecidos depois do primeiro quadro.
    private var zapT0 = 0L
    /**
     * Completed loads logged since the last play; the analytics listener stops logging after four.
     */
    private var zapLoads = 0
    /**
     * Elapsed-realtime deadline for warmTick, 60 s after the latest first frame.
     */
    private var zapUntil = 0L

    // ── adapters ──────────────────────────────────────────────────────────────────

    inner class Adapter : RecyclerView.Adapter<VH>() {
        /**
         * Row ids are the hash of the channel id, as setHasStableIds requires.
         */
        override fun getItemId(p: Int) = shown[p].id.hashCode().toLong()
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_channel_row, p, false))
        override fun getItemCount() = shown.size
        /**
         * With a payload (refreshRow's "linha") only linha runs; a full bind also reloads the logo
         * and the listeners.
         */
        override fun onBindViewHolder(h: VH, p: Int, pl: MutableList<Any>) =
            if (pl.isEmpty()) onBindViewHolder(h, p) else linha(h, shown[p])
        override fun onBindViewHolder(h: VH, p: Int) {
            val c = shown[p]
            h.num.text = numero[c.id]?.toString() ?: ""
            h.initials.text = Arte.iniciais(c.name)
            h.initials.background = Arte.gradiente(c.name,
                resources.displayMetrics.density * 9.5f)
            // com logo, as iniciais ficam escondidas até a imagem falhar
            h.initials.visibility = if (!c.logo.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            Ui.pivoEsquerda(h.itemView)
            // Rows with a logo URL start with initials hidden; Coil's error listener shows them if
            // the image fails, and the success listener switches the logo to center-crop with no
            // background.
            if (c.logo.isNullOrEmpty()) Arte.carregar(h.logo, null, null, c.name)
            else Coil.imageLoader(h.logo.context).enqueue(ImageRequest.Builder(h.logo.context)
                .data(c.logo).target(h.logo).crossfade(120)
                .listener(
                    onSuccess = { _, _ ->
                        h.initials.visibility = View.INVISIBLE
                        h.logo.scaleType = ImageView.ScaleType.CENTER_CROP
                        h.logo.background = null
                    },
                    onError = { _, _ -> h.initials.visibility = View.VISIBLE }
                ).build())
            linha(h, c)
            // Clicking the playing channel closes the panel; another channel makes shown the zap
            // list and starts.
            h.itemView.setOnClickListener {
                if (c.id == currentId) fecharLista()
                else { playList.clear(); playList.addAll(shown); play(c.id, c.name) }
            }
            // canal focado por 300 ms: aquece o link antes do OK
            h.itemView.setOnFocusChangeListener { v, has ->
                if (has) v.postDelayed({ if (v.hasFocus() && c.id != currentId) LiveWarm.warm(c.id) }, 300)
            }
            // Long press toggles the favorite; returning true consumes it so no click follows.
            h.itemView.setOnLongClickListener { toggleFav(c.id); true }
        }
    }
    /**
     * Repaints what changes without a full bind: favorite star, time tag, quality tag, on-air
     * marker and selection, and the now-playing line with its progress. A channel with no nowProg
     * entry asks for one; an entry with a blank title shows the fallback text and is not asked
     * again.
     */
    private fun linha(h: VH, c: Channel) {
        val (nomeSemHora, hora) = Tv.horario(c.name)
        h.name.text = (if (c.id in favs) "★ " else "") + Arte.nome(nomeSemHora)
        h.hora.text = hora ?: ""
        h.hora.visibility = if (hora != null) View.VISIBLE else View.GONE
        // selo de qualidade só quando o canal informa
        h.qual.text = c.selo ?: ""
        h.qual.visibility = if (c.selo != null) View.VISIBLE else View.GONE
        val noAr = c.id == currentId
        // “assistindo agora”: marca na linha + linha selecionada
        h.noAr.visibility = if (noAr) View.VISIBLE else View.INVISIBLE
        h.itemView.isSelected = noAr
        val p = nowProg[c.id]
        if (p != null && p.title.isNotBlank()) {
            h.prog.visibility = View.VISIBLE; h.prog.text = p.title
            h.bar.visibility = View.VISIBLE
            // Same thousandths-elapsed progress as the info bar, clamped to 0..1000.
            h.bar.progress = (((System.currentTimeMillis() - p.start) * 1000) /
                    (p.stop - p.start).coerceAtLeast(1L)).toInt().coerceIn(0, 1000)
        } else {
            h.prog.visibility = View.VISIBLE
            h.prog.text = if (noAr) "No ar agora" else "Sem informação"
            h.bar.visibility = View.GONE
            if (p == null) askNow(c.id)
        }
    }
    /**
     * The row's views, looked up once per inflated row.
     */
    inner class VH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.rowName)
        val num: TextView = v.findViewById(R.id.chNum)
        val logo: ImageView = v.findViewById(R.id.chLogo)
        val initials: TextView = v.findViewById(R.id.chInitials)
        val noAr: View = v.findViewById(R.id.chNoAr)
        val hora: TextView = v.findViewById(R.id.chHora)
        val prog: TextView = v.findViewById(R.id.chProg)
        val bar: ProgressBar = v.findViewById(R.id.chBar)
        val qual: TextView = v.findViewById(R.id.chQual)
    }

    // ── painel de categorias ──────────────────────────────────────────────────────

    private inner class CatAdapter : RecyclerView.Adapter<CatVH>() {
        /**
         * Category ids come from the hash of the category string.
         */
        override fun getItemId(p: Int) = categorias[p].hashCode().toLong()
        override fun getItemCount() = categorias.size
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            CatVH(LayoutInflater.from(p.context).inflate(R.layout.item_categoria, p, false))
        /**
         * The "marca" payload from abrirCategoria repaints only the open marker.
         */
        override fun onBindViewHolder(h: CatVH, p: Int, pl: MutableList<Any>) =
            if (pl.isEmpty()) onBindViewHolder(h, p) else marca(h, categorias[p])
        override fun onBindViewHolder(h: CatVH, p: Int) {
            val c = categorias[p]
            h.itemView.tag = c              // o DPAD usa a tag pra abrir a categoria
            h.name.text = when (c) {
                FAV -> "Favoritos"; TODOS -> "Todos os canais"
                RECENTES -> "Recentes"; BUSCA -> "Busca"
                else -> Tv.rotulo(c)
            }
            h.icon.setImageResource(icone(c))
            marca(h, c)
            // Click opens the category; the D-pad path in dispatchKeyEvent reads the tag instead.
            h.itemView.setOnClickListener { abrirCategoria(c) }
        }
        /**
         * The open category is selected, shows its marker and a bold name; the rest are normal.
         */
        private fun marca(h: CatVH, c: String) {
            val aberta = c == categoria
            h.itemView.isSelected = aberta
            h.mark.visibility = if (aberta) View.VISIBLE else View.INVISIBLE
            h.name.setTypeface(null, if (aberta) Typeface.BOLD else Typeface.NORMAL)
        }
    }
    private class CatVH(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.catName)
        val icon: ImageView = v.findViewById(R.id.catIcon)
        val mark: View = v.findViewById(R.id.catMark)
    }
    /**
     * The fixed keys have their own icons; other names are lowercased and tested against the
     * keyword patterns in order, first match wins, so "Filmes e Séries" gets the movie icon before
     * the series one. No match gives the live icon.
     */
    private fun icone(cat: String): Int {
        val n = cat.lowercase(Locale.ROOT)
        return when {
            cat == FAV -> R.drawable.ic_star
            cat == RECENTES -> R.drawable.ic_clock
            cat == BUSCA -> R.drawable.ic_news
            cat == TODOS -> R.drawable.ic_live
            Regex("esport|futebol|jogos|sport|premiere|combate|ufc|nba|copa|liga|campeonato").containsMatchIn(n) -> R.drawable.ic_trophy
            Regex("not[ií]c|news|jornal").containsMatchIn(n) -> R.drawable.ic_news
            Regex("infant|kids|desenho|cartoon|crian").containsMatchIn(n) -> R.drawable.ic_kids
            Regex("filme|cine|telecine|hbo|movie|max").containsMatchIn(n) -> R.drawable.ic_movie
            Regex("s[eé]rie|24h|novela").containsMatchIn(n) -> R.drawable.ic_series
            Regex("internac|world|usa|portugal|espanha|latino").containsMatchIn(n) -> R.drawable.ic_globe
            Regex("m[uú]sic|radio|r[aá]dio|show").containsMatchIn(n) -> R.drawable.ic_music
            else -> R.drawable.ic_live
        }
    }

    /**
     * Runs on each first frame: extends warming to 60 s from now and restarts warmTick after 500
     * ms, replacing any running chain.
     */
    private fun warmNeighbors() {
        zapUntil = SystemClock.elapsedRealtime() + 60000
        ui.removeCallbacks(warmTick)
        ui.postDelayed(warmTick, 500)
    }
    /**
     * Until zapUntil, warms the next and previous channels in zap order and the last channel
     * watched, then repeats every 15 s, so a 60 s window gives runs at 0.5, 15.5, 30.5 and 45.5 s.
     * While the zap list is empty it checks again each second.
     */
    private val warmTick = object : Runnable {
        override fun run() {
            if (SystemClock.elapsedRealtime() > zapUntil) return
            if (playList.isEmpty()) {
                // ainda não montou a fila de zap (a lista vem do servidor);
                // reagenda em vez de desistir
                ui.postDelayed(this, 1000)
                return
            }
            val d = ordemZap()
            val i = d.indexOfFirst { it.id == currentId }
            if (i >= 0) {
                LiveWarm.warm(d[(i + 1) % d.size].id)
                // Indices wrap: at index 0 of 10 channels the previous one is index 9.
                LiveWarm.warm(d[(i - 1 + d.size) % d.size].id)
            }
            // último canal assistido
            lastId?.takeIf { it != currentId }?.let { LiveWarm.warm(it) }
            ui.postDelayed(this, 15000)
        }
    }

    /**
     * Zap order: the zap list, or the panel list if that is empty, sorted by channel number, with
     * unnumbered channels last.
     */
    private fun ordemZap() = (if (playList.isEmpty()) shown else playList)
        .sortedBy { numero[it.id] ?: Int.MAX_VALUE }

    /**
     * Moves dir steps in ordemZap with wrap-around: among 5 channels, up from index 4 goes to 0
     * and down from 0 goes to 4. A current channel not in the list counts as index 0. With the
     * panel open the new row is focused, otherwise the info bar shows.
     */
    private fun zap(dir: Int) {
        val d = ordemZap()
        if (d.isEmpty()) return
        val i = d.indexOfFirst { it.id == currentId }.let { if (it < 0) 0 else it }
        val c = d[(i + dir + d.size) % d.size]
        if (playList.isEmpty()) playList.addAll(shown)
        play(c.id, c.name)
        if (listaAberta) shown.indexOfFirst { it.id == c.id }.let { if (it >= 0) focarCanal(it) }
        else mostrarInfo(false)
    }

    // — digitar um número abre o canal (TV de botão) —

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        val k = e.keyCode
        // Ao soltar: BACK e MENU já foram tratados no aperto; o OK fora da lista também.
        if (e.action == KeyEvent.ACTION_UP) return when (k) {
            // Swallowing OK's key up outside the panel also keeps the video view from handling it
            // as a click and toggling the info a second time.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU -> true
            else ->
                if (!listaAberta && (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER)) true
                else super.dispatchKeyEvent(e)
        }
        // Everything below reacts to key down only.
        if (e.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(e)

        // O guia é uma camada modal própria: enquanto está visível recebe as teclas
        // e volta para este player/lista ao fechar.
        if (guia.aberto) {
            // BACK closes the guide and returns focus to the guide button if the panel is open,
            // else to the video; other keys go to guia.tecla first and continue here if it does
            // not consume them.
            if (k == KeyEvent.KEYCODE_BACK) {
                guia.fechar()
                if (listaAberta) findViewById<View>(R.id.btnGuia).requestFocus()
                else pv.requestFocus()
                return true
            }
            if (guia.tecla(e)) return true
        }

        // OK com um número já digitado: vai direto para o canal
        if ((k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) && digitado.isNotEmpty()) {
            // Cancels the pending timer so the typed number opens once.
            ui.removeCallbacks(irDigitado)
            irDigitado.run()
            return true
        }

        // tecla de favorito: favorita o canal focado na lista, ou o que está tocando
        if (Ui.teclaFavorito(k) && e.repeatCount == 0) {
            // In the panel the target is the channel row holding focus, found by climbing from the
            // focused view to the direct child of chList; focus elsewhere in the panel, or outside
            // it, targets the playing channel. Key repeats are ignored.
            val f = currentFocus
            val alvo = if (listaAberta && f != null) {
                if (dentro(f, chList)) shown.getOrNull(chList.getChildAdapterPosition(
                    generateSequence(f) { v -> v.parent as? View }.first { v -> v.parent === chList }))?.id
                else currentId
            } else currentId
            alvo?.let { toggleFav(it) }
            return true
        }

        // zapping sem abrir o painel (teclas de canal ± e de página)
        val zapUp = k == KeyEvent.KEYCODE_CHANNEL_UP || k == KeyEvent.KEYCODE_PAGE_UP
        val zapDown = k == KeyEvent.KEYCODE_CHANNEL_DOWN || k == KeyEvent.KEYCODE_PAGE_DOWN
        if (zapUp || zapDown) {
            // Channel up is +1 and down is -1 in zap order; repeats are consumed without zapping.
            if (e.repeatCount == 0) zap(if (zapUp) 1 else -1)
            return true
        }

        if (listaAberta) {
            val f = currentFocus
            // naCat: focus is inside the category column.
            val naCat = dentro(f, catList)
            when (k) {
                KeyEvent.KEYCODE_BACK -> {
                    // BACK in the category column returns to the channels if there are any; from
                    // the channels, or with an empty list, it finishes the activity.
                    if (e.repeatCount > 0) return true
                    if (naCat && shown.isNotEmpty()) {
                        fecharCategorias()     // recolhe categorias; a lista continua aberta
                        focarCanal(shown.indexOfFirst { it.id == currentId }.coerceAtLeast(0))
                        return true
                    }
                    finish()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // ‹ sai do botão do guia para os canais; dos canais, vai às categorias
                    if (f?.id == R.id.btnGuia) {
                        focarCanal(shown.indexOfFirst { it.id == currentId }.coerceAtLeast(0))
                        return true
                    }
                    // From the channel column left opens the categories; inside the categories it
                    // is consumed and goes nowhere.
                    if (!naCat) abrirCategorias()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // › numa categoria abre a categoria; nos canais, vai ao botão do guia
                    if (naCat) {
                        if (f != null) {
                            // The focused category row's tag holds its key, set in
                            // onBindViewHolder.
                            val item = generateSequence(f) { v -> v.parent as? View }
                                .first { v -> v.parent === catList }
                            (item.tag as? String)?.let { abrirCategoria(it) }
                            return true
                        }
                    } else if (f?.id != R.id.btnGuia) {
                        findViewById<View>(R.id.btnGuia).requestFocus()
                    }
                    return true
                }
                KeyEvent.KEYCODE_MENU -> {
                    // MENU on a channel row toggles that row's favorite; anywhere else in the
                    // panel it is consumed.
                    if (!naCat && f != null && dentro(f, chList)) {
                        val item = generateSequence(f) { v -> v.parent as? View }
                            .first { v -> v.parent === chList }
                        val pos = chList.getChildAdapterPosition(item)
                        if (pos in shown.indices) toggleFav(shown[pos].id)
                    }
                    return true
                }
                else -> {
                    // On the guide button, down returns to the playing channel's row and up stays
                    // put.
                    if (f?.id == R.id.btnGuia &&
                        (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN)) {
                        if (k == KeyEvent.KEYCODE_DPAD_DOWN)
                            focarCanal(shown.indexOfFirst { it.id == currentId }.coerceAtLeast(0))
                        return true
                    }
                    // ↑/↓ nas colunas: se o foco fosse sair da coluna, move um item na unha
                    if ((k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN) && f != null) {
                        // Asks where focus would go; if it would leave the current column, for
                        // example into the other column or the guide button, the move is made by
                        // hand one position within the column, scrolling first and focusing after
                        // layout. At either end nothing moves but the key is consumed.
                        val next = f.focusSearch(if (k == KeyEvent.KEYCODE_DPAD_UP) View.FOCUS_UP else View.FOCUS_DOWN)
                        val colNav = if (naCat) catList else chList
                        if (next == null || !dentro(next, colNav)) {
                            val lm = colNav.layoutManager as LinearLayoutManager
                            val view = generateSequence(f) { it.parent as? View }
                                .first { it.parent === colNav }
                            val pos = lm.getPosition(view) + if (k == KeyEvent.KEYCODE_DPAD_UP) -1 else 1
                            if (pos >= 0 && pos < (colNav.adapter?.itemCount ?: 0)) {
                                colNav.scrollToPosition(pos)
                                colNav.post { lm.findViewByPosition(pos)?.requestFocus() }
                            }
                            return true
                        }
                    }
                    return super.dispatchKeyEvent(e)
                }
            }
        }

        // Fora do painel: OK mostra/esconde a info, ‹ abre os canais, › a programação,
        // ↑/↓ trocam o canal, MENU abre as opções.
        if (k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_ENTER) {
            // Key repeats are consumed without acting, so holding a key does not toggle, reopen or
            // zap again.
            if (e.repeatCount == 0) alternarInfo()
            return true
        }
        if (k == KeyEvent.KEYCODE_DPAD_LEFT) { if (e.repeatCount == 0) abrirLista(); return true }
        if (k == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // An expanded, visible info bar is hidden; otherwise the info shows expanded.
            if (e.repeatCount == 0) { if (infoAberta && infoExpandida) alternarInfo() else mostrarInfo(true) }
            return true
        }
        if (k == KeyEvent.KEYCODE_DPAD_UP) { if (e.repeatCount == 0) zap(1); return true }
        if (k == KeyEvent.KEYCODE_DPAD_DOWN) { if (e.repeatCount == 0) zap(-1); return true }
        if (k == KeyEvent.KEYCODE_MENU) { if (e.repeatCount == 0) menuOpcoes(); return true }
        if (k == KeyEvent.KEYCODE_BACK) {
            // BACK first cancels a number being typed; then it hides the info if visible, else
            // opens the panel. A held repeat does nothing.
            if (findViewById<View>(R.id.numBox).visibility == View.VISIBLE) {
                ui.removeCallbacks(irDigitado); digitado = ""
                findViewById<View>(R.id.numBox).visibility = View.GONE
                return true
            }
            if (e.repeatCount > 0) return true
            if (infoAberta) { ui.removeCallbacks(esconderInfo); esconderInfo.run() } else abrirLista()
            return true
        }
        // Digit keys map to 0 to 9 by their offset from KEYCODE_0.
        if (k in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9) {
            digitar(k - KeyEvent.KEYCODE_0); return true
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * True if v is pai or anywhere below it in the parent chain; null is never inside.
     */
    private fun dentro(v: View?, pai: View): Boolean {
        var a = v; while (a != null) { if (a === pai) return true; a = a.parent as? View }; return false
    }

    /**
     * Ignored until the channel list has loaded. Keeps the last four digits: typing 1, 2, 3, 4, 5
     * shows 2345. A number that maps to a visible channel is warmed at once.
     */
    private fun digitar(d: Int) {
        ui.removeCallbacks(esconderNumero)
        if (todos.isEmpty()) return
        digitado = (digitado + d).takeLast(4)
        digitado.toIntOrNull()?.let { porNumero[it] }?.takeIf { filtrar(listOf(it)).isNotEmpty() }
            ?.let { LiveWarm.warm(it.id) }
        findViewById<TextView>(R.id.numDigitado).apply {
            textSize = tamDigitos
            text = digitado
        }
        findViewById<View>(R.id.numDica).visibility = View.VISIBLE
        findViewById<View>(R.id.numBox).visibility = View.VISIBLE
        ui.removeCallbacks(irDigitado)
        // Waits 600 ms once as many digits are typed as the count of visible channels has, else
        // 1.5 s: with 250 channels "12" waits 1.5 s and "123" 600 ms. Each digit restarts the
        // timer.
        ui.postDelayed(irDigitado, if (digitado.length >= filtrar(todos).size.toString().length) 600L else 1500L)
    }

    companion object {
        const val FAV = "Meus favoritos"
        const val TODOS = "Todos os canais"
        const val RECENTES = "Assistidos recentemente"
        const val BUSCA = "Resultados"

        const val START_BUFFER_MS = 1_000
    }
}
