/*
 * Plays one video or live stream full screen, driven by a TV remote, and handles resume, a
 * next-episode handoff and recovery from failed segments. onCreate reads the intent extras and
 * takes one of three paths: it adopts a player already prepared by Preplay, probes P2PEngine on a
 * background thread for a local URL, or builds an ExoPlayer directly. All three paths end in
 * attach, which wires the player listeners and a one-second tick for diagnostics and progress
 * saving. State such as firstFrame, vodP2P, stallAt and tSeek is written by the listener callbacks
 * and read by the tick, the watchdog and the error card. onStop releases the player and shuts the
 * engine session unless it was handed on, and onRestart recreates the screen at the stored
 * position.
 */
package com.zendevio.app.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import com.zendevio.app.Api
import com.zendevio.app.Arte
import com.zendevio.app.Config
import com.zendevio.app.Diag
import com.zendevio.app.Medidor
import com.zendevio.app.R
import com.zendevio.app.Tv
import com.zendevio.app.Ui
import com.zendevio.app.p2p.P2PEngine
import kotlin.concurrent.thread
import kotlin.math.abs

class PlayerActivity : AppCompatActivity() {

    /**
     * Assigned in play() or in the Preplay branch of onCreate, both before attach; the tick reads
     * bitrateEstimate, so attach must never run before one of them.
     */
    private lateinit var bandwidth: DefaultBandwidthMeter

    private var player: ExoPlayer? = null
    private var vodP2P = false   // true = vod servido pelo P2PEngine local
    private var vodItem: String? = null   // o item da sessão do motor que este player abriu
    /**
     * Set by onStop; the probe callback checks it so that an engine started after the user left is
     * stopped instead of played.
     */
    @Volatile private var stopped = false
    private var pKind = ""
    private var pId = ""
    private var pTitle = ""
    private var pImg: String? = null
    private var pSeason: Int? = null
    private var pEpisode: Int? = null
    /**
     * Position of the last saveProgress call. Starting at -1, the tick's first save happens once
     * the position reaches 14,999 ms, because abs(14,999 - (-1)) = 15,000.
     */
    private var lastSaved = -1L
    /**
     * Set once by irProximo; it blocks a second launch, and onStop reads it to leave the Diag and
     * engine session running.
     */
    private var foiProximo = false
    private var proximoCancelado = false
    /**
     * stalls counts rebuffers after the first frame, stallAt is the wall time of the open stall (0
     * = none), and stallMs sums the closed stall durations.
     */
    private var stalls = 0; private var stallAt = 0L; private var stallMs = 0L
    private var firstFrame = false                       // primeiro quadro visível
    private var preplayed = false                        // player vindo da tela do filme
    /**
     * Wall-clock marks: tOpen at onCreate, tFirst at the first frame, tPlay at attach, and tSeek
     * at the start of a pending seek (0 = none).
     */
    private var tOpen = 0L; private var tFirst = 0L; private var tPlay = 0L; private var tSeek = 0L
    private var seekLabel = ""
    private var dbgSeek: BroadcastReceiver? = null
    /**
     * True only in a debuggable build whose intent carries p2p=true; while set, the tick keeps
     * Config.player in hybrid P2P mode.
     */
    private var forceP2P = false
    /**
     * Runs showBar, slowWarn and the attach tick; onStop clears everything queued on it in one
     * call.
     */
    private val ui = Handler(Looper.getMainLooper())
    private val showBar = Runnable { findViewById<View>(R.id.carregando)?.visibility = View.VISIBLE }
    /**
     * The wording depends on firstFrame: before the first frame it says opening is slow, after it
     * says the connection is slow.
     */
    private val slowWarn = Runnable {
        aviso(if (firstFrame) "Conexão lenta — carregando o vídeo…"
              else "Está demorando mais que o normal para abrir…")
    }
    /**
     * Pairs the DOWN and UP of one back press, so the UP that follows hiding the controller is
     * consumed and does not close the activity.
     */
    private var voltarEscondeu = false
    private var alvoSeek = -1L    // posição-alvo enquanto a seta está pressionada
    private var posParada = -1L   // onde parou, p/ onRestart reabrir

    // Medidor: velocidade medida do download + desempenho do player.
    private val medidor: Medidor? by lazy {
        // Null when the layout has no medidor view, which is why every use goes through ?. and
        // silently does nothing.
        findViewById<View>(R.id.medidor)?.let { Medidor(it, 30_000L) }
    }
    /**
     * Engine byte total at the previous tick; -1 means no reading yet, so the first measured speed
     * is 0.
     */
    private var medTot = -1L

    // Níveis de foco do controle. Setas não rolam a tela: deslocam o foco entre faixas.
    //   NADA   = sem controle visível
    //   TOPO   = cabeçalho (voltar)
    //   BARRA  = barra de progresso
    //   FILEIRA= ⏪ ▶⏸ ⏩ [próximo]
    private val NADA = 0; private val TOPO = 1; private val BARRA = 2; private val FILEIRA = 3
    private var nivel = NADA

    /**
     * Drives the next-episode poll; onPause, onResume and irProximo clear it.
     */
    private val proxH = Handler(Looper.getMainLooper())
    private var tentativasErro = 0   // 1ª falha = retoma do mesmo ponto; 2ª = 10s à frente; dali em diante = card
    /**
     * Holds the elapsedRealtime of the last failure, not a playback position; falhaTrecho compares
     * it with the clock to reset the attempt count.
     */
    private var posErro = -1L

    // Vigia: detecta travamento que não dispara erro.
    private var travadoSeg = 0
    private val vigiaH = Handler(Looper.getMainLooper())
    /**
     * Runs once a second between onResume and onPause. The debug failure check comes first.
     * Otherwise it counts consecutive ticks spent buffering after the first frame with play
     * requested and no card shown, and 15 such ticks trigger falhaTrecho. Any other tick resets
     * the count.
     */
    private val vigia: Runnable = object : Runnable {
        override fun run() {
            val p = player
            // While the error card is up, the watchdog neither counts nor fires, so failures do
            // not pile onto a card already shown.
            val card = findViewById<View>(R.id.erroCard).visibility == View.VISIBLE
            if (p != null && !card && debugFalha(p.currentPosition)) {
                falhaTrecho("debug failseg ${p.currentPosition / 1000}s")
            } else if (p != null && firstFrame && !card && p.playWhenReady && p.playbackState == Player.STATE_BUFFERING) {
                travadoSeg++
                if (travadoSeg >= 15) { travadoSeg = 0; falhaTrecho("travou carregando ${p.currentPosition / 1000}s") }
            } else travadoSeg = 0
            // Reposts itself; only removeCallbacksAndMessages on vigiaH in onPause or onResume
            // stops it.
            vigiaH.postDelayed(this, 1_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)

        // Only the panel's visibility is gated; the tick writes netInfo text in every case.
        if (Tv.stats) findViewById<View>(R.id.netInfo).visibility = View.VISIBLE

        val playerView = findViewById<PlayerView>(R.id.playerView)
        val netInfo = findViewById<TextView>(R.id.netInfo)

        // Without a url the activity keeps the bare layout and no player is ever attached.
        val url = intent.getStringExtra("url") ?: return
        val kind = intent.getStringExtra("kind") ?: "live"
        pKind = intent.getStringExtra("pkind") ?: ""
        pId = intent.getStringExtra("pid") ?: ""
        pTitle = intent.getStringExtra("title") ?: ""
        pImg = intent.getStringExtra("img")
        // -1 is the absent sentinel, so season or episode 0 is kept and any negative value becomes
        // null.
        pSeason = intent.getIntExtra("season", -1).takeIf { it >= 0 }
        pEpisode = intent.getIntExtra("episode", -1).takeIf { it >= 0 }
        val resumeMs = intent.getLongExtra("resumeMs", 0)

        findViewById<TextView>(R.id.tituloPlayer)?.text = Arte.nome(pTitle)
        val selo = Arte.selo(pTitle)   // vai no subtítulo do topo
        findViewById<TextView>(R.id.subtituloPlayer)?.text = buildString {
            // onPostCreate later rewrites this line when season and episode are both present,
            // appending the episode title.
            append(if (pSeason != null && pEpisode != null) "Temporada $pSeason · Episódio $pEpisode" else "Filme")
            if (selo != null) append("  ·  ").append(selo)
        }
        findViewById<TextView>(R.id.dicasPlayer)?.text = "◀ ▶ voltar / avançar"

        // Scrims.
        findViewById<View>(R.id.plScrimTopo)?.background = Ui.Linear(
            intArrayOf(0xCC05080E.toInt(), 0x0005080E), floatArrayOf(0f, 1f), true)
        findViewById<View>(R.id.plScrimBaixo)?.background = Ui.Linear(
            intArrayOf(0x0005080E, 0x9905080E.toInt(), 0xE605080E.toInt(), 0xFA05080E.toInt()),
            floatArrayOf(0f, .35f, .7f, 1f), true)

        findViewById<View>(R.id.plVoltar)?.setOnClickListener { finish() }
        // The next button appears only when the intent carries nextUrl; irProximo ignores repeated
        // clicks.
        findViewById<View>(R.id.plProximo)?.let { b ->
            if (intent.getStringExtra("nextUrl") != null) { b.visibility = View.VISIBLE; b.setOnClickListener { irProximo() } }
        }
        // The rewind and fast-forward buttons seek by a fixed 10 s through pular, which clamps to
        // the media bounds.
        findViewById<View>(R.id.exo_rew)?.setOnClickListener { pular(-10_000L) }
        findViewById<View>(R.id.exo_ffwd)?.setOnClickListener { pular(+10_000L) }

        // Controle escondido = nível NADA.
        nivel(NADA)
        // Dropping back to NADA on hide makes the controller buttons unfocusable again, so arrows
        // reach dispatchKeyEvent's level logic.
        playerView.setControllerVisibilityListener(PlayerView.ControllerVisibilityListener { v ->
            if (v != View.VISIBLE) nivel(NADA)
        })

        // Tela de abertura com a arte do título enquanto o player prepara.
        tOpen = System.currentTimeMillis()
        // Live streams skip the curtain; VOD keeps it until the first frame or the isPlaying
        // fallback removes it.
        if (kind == "live") {
            findViewById<View>(R.id.abrindo).visibility = View.GONE   // ao vivo abre na hora
        } else {
            findViewById<TextView>(R.id.abrindoTitulo).text = Arte.nome(pTitle)
            findViewById<TextView>(R.id.abrindoSub).text =
                if (pSeason != null && pEpisode != null) "Temporada $pSeason · Episódio $pEpisode" else ""
            // quadro escuro já com a arte do título (backdrop) enquanto o player prepara
            Arte.carregar(findViewById<ImageView>(R.id.abrindoArte), intent.getStringExtra("backdrop") ?: pImg,
                findViewById(R.id.abrindoFundo), pTitle)
        }
        // If the first frame arrives within 700 ms, carregado cancels both runnables and no bar or
        // warning shows.
        ui.postDelayed(showBar, 700)      // carregando (buffer inicial / stall)
        ui.postDelayed(slowWarn, 6_000)   // bem depois, se ainda estiver lento

        // Requires both the debuggable flag and the extra; the override replaces the global
        // Config.player, so later readers see the change too.
        forceP2P = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 &&
            intent.getBooleanExtra("p2p", false)
        if (forceP2P) Config.player = Config.player.copy(p2pEnabled = true, p2pMode = "hybrid")

        // Read after the possible override so the probe branch sees the forced hybrid mode.
        val cfg = Config.player

        // A tela do filme pode já ter preparado um player para este item: usa-o direto.
        if (kind != "live") {
            val hand = Preplay.take(url)
            if (hand != null) {
                vodP2P = true   // garante teardown via P2PEngine.stop()
                // Remembers which engine item this screen owns; onStop compares it with
                // P2PEngine.vodItem to tell whether another player took the session.
                vodItem = P2PEngine.vodItem
                preplayed = true
                Log.i("binVOD", "abrindo com o player pronto da tela do filme (${if (hand.readyAt > 0) "já pronto" else "ainda preparando"})")
                hand.load.held = false
                // posição atual difere da pedida → seek
                if (abs(hand.posMs - resumeMs) > 3_000) hand.player.seekTo(resumeMs)
                // Uses the singleton meter here, while play() builds a fresh meter for each
                // player.
                bandwidth = DefaultBandwidthMeter.getSingletonInstance(this)
                // The early return skips both the probe and play(), since the handed-over player
                // is already prepared.
                attach(hand.player, playerView, netInfo)
                return
            }
        }

        // VOD fora de HLS: tenta servir pelo P2PEngine local; senão toca direto.
        if (kind != "live" && !url.contains(".m3u8")) {
            // The P2P flag only selects the mode passed to startVod; the probe and local serving
            // run whatever its value.
            val useP2P = cfg.p2pEnabled && cfg.p2pMode != "off"
            // probeCached and startVod run on this worker thread; the result returns to the main
            // thread through runOnUiThread.
            thread {
                val localUrl = try {
                    val info = P2PEngine.probeCached(url)
                    // vodItem is set before startVod; a null probe result means the original URL
                    // is played directly.
                    if (info != null) { vodItem = info.item; P2PEngine.startVod(this@PlayerActivity, info, useP2P).also { P2PEngine.vodKick(resumeMs) } }
                    else null
                } catch (e: Exception) {
                    // Any exception from probing or starting falls back to the direct URL.
                    Log.w("binVOD", "p2p vod: ${e.message}"); null
                }
                runOnUiThread {
                    // o usuário já saiu da tela? descarta o server que acabou de abrir
                    if (stopped) { if (localUrl != null) P2PEngine.stop(); return@runOnUiThread }
                    // vodP2P becomes true only when the engine produced a local URL; it drives the
                    // tick's engine figures and the teardown in onStop.
                    vodP2P = localUrl != null
                    Log.i("binVOD", "abrindo " + (if (!vodP2P) "direto" else if (useP2P) "com P2P" else "pelo cache (sem P2P)") + " (sondagem ${System.currentTimeMillis() - tOpen} ms)")
                    play(localUrl ?: url, kind, resumeMs, playerView, netInfo)
                }
            }
            // Returns so play() is not also called synchronously; the callback above calls it once
            // the probe finishes.
            return
        }
        // Live streams and HLS VOD reach here without probing.
        play(url, kind, resumeMs, playerView, netInfo)
    }

    private fun play(url: String, kind: String, resumeMs: Long, playerView: PlayerView, netInfo: TextView) {
        val mediaItemBuilder = MediaItem.Builder().setUri(url)
        // Live content and .m3u8 URLs are forced to HLS; for other URLs ExoPlayer infers the
        // format.
        if (kind == "live" || url.contains(".m3u8")) mediaItemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8)
        val mediaItem = mediaItemBuilder.build()

        bandwidth = DefaultBandwidthMeter.Builder(this).build()
        val cfg = Config.player
        // Loopback URLs get the VodLoad control with Preplay's slow-start flag; others get buffer
        // sizes from Config in seconds, e.g. minSec 15 gives 15,000 ms, plus a fixed 2,500 ms
        // before playback starts.
        val lc = if (url.startsWith("http://127.0.0.1")) {
            VodLoad.create(Preplay.slowStart(this))
        } else {
            DefaultLoadControl.Builder()
                .setBufferDurationsMs(cfg.minSec * 1000, cfg.maxSec * 1000, 2_500, cfg.rebufferSec * 1000)
                .build()
        }
        val p = ExoPlayer.Builder(this).setBandwidthMeter(bandwidth).setLoadControl(lc).build()
        // The start position is passed only when positive, so 0 or a missing extra starts from the
        // beginning.
        if (resumeMs > 0) p.setMediaItem(mediaItem, resumeMs) else p.setMediaItem(mediaItem)
        // Prepared here, but play is only requested in attach by setting playWhenReady.
        p.prepare()
        attach(p, playerView, netInfo)
    }

    // Liga o player à tela: listeners de estado, receiver de debug e o painel/medidor ao vivo.
    private fun attach(p: ExoPlayer, playerView: PlayerView, netInfo: TextView) {
        // tPlay anchors the 10 s window in which an early stall is reported to Preplay.
        tPlay = System.currentTimeMillis()
        playerView.player = p
        Ui.telaLigadaEnquantoToca(this, p)   // tela não apaga enquanto toca
        p.playWhenReady = true

        // Diag.begin is matched by Diag.end in onStop, except when the session was handed on.
        com.zendevio.app.Diag.attach(p)
        com.zendevio.app.Diag.begin(this)

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // At the end, progress is saved with the full duration as position before the
                // activity closes; the rest of this callback still runs.
                if (state == Player.STATE_ENDED) { saveProgress(ended = true); finish() }
                val nowMs = System.currentTimeMillis()
                // quadro já renderizado + pronto para tocar = "carregado"
                if (state == Player.STATE_READY && firstFrame) carregado()
                // voltou a carregar depois do primeiro quadro: rearma os avisos
                if (state == Player.STATE_BUFFERING && firstFrame) {
                    // Rebuffering after the first frame restarts the bar at 500 ms instead of 700
                    // ms, with the same 6 s warning.
                    ui.removeCallbacks(showBar); ui.removeCallbacks(slowWarn)
                    ui.postDelayed(showBar, 500); ui.postDelayed(slowWarn, 6_000)
                }
                // READY closes any timed seek and any open stall. E.g. a stall opened at t=10,000
                // and ready at t=12,300 logs 2,300 ms and adds it to stallMs.
                if (state == Player.STATE_READY) {
                    if (tSeek > 0) { Log.i("binVOD", "pulo ${seekLabel}: voltou a tocar em ${nowMs - tSeek} ms (1º pedaço ${P2PEngine.vodOpenMs} ms, ${P2PEngine.vodOpenSrc})"); tSeek = 0; seekLabel = "" }
                    if (stallAt > 0) { stallMs += nowMs - stallAt; Log.i("binVOD", "tranco #$stalls: ${nowMs - stallAt} ms"); stallAt = 0 }
                }
                // A stall is counted only after the first frame, with no seek pending and none
                // already open, so one long rebuffer counts once.
                if (state == Player.STATE_BUFFERING && firstFrame && tSeek == 0L && stallAt == 0L) {
                    stalls++; stallAt = nowMs
                    medidor?.travou()
                    // tranco logo no começo: avisa o Preplay
                    if (vodP2P && nowMs - tFirst < 10_000) Preplay.markSlowStart(this@PlayerActivity)
                    // Reported only for players handed over by Preplay and only within 10 s of
                    // attach.
                    if (preplayed && nowMs - tPlay < 10_000) Preplay.problem(this@PlayerActivity, "tranco logo após o play")
                }
            }

            override fun onRenderedFirstFrame() {
                // The guard keeps tFirst and the curtain fade to the first callback only.
                if (firstFrame) return
                firstFrame = true
                tFirst = System.currentTimeMillis()
                Log.i("binVOD", "1º quadro em ${System.currentTimeMillis() - tOpen} ms (1º pedaço ${P2PEngine.vodOpenMs} ms, ${P2PEngine.vodOpenSrc})")
                findViewById<View>(R.id.abrindo)?.let { v ->
                    v.animate().alpha(0f).setDuration(120).withEndAction { v.visibility = View.GONE }.start()
                }
                carregado()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                // fallback: se o player está rodando sem ter avisado do primeiro quadro, tira a cortina
                if (isPlaying && !firstFrame) ui.postDelayed({
                    if (!firstFrame) { findViewById<View>(R.id.abrindo)?.visibility = View.GONE; carregado() }
                }, 800)
            }

            override fun onPlayerError(e: PlaybackException) {
                // Warnings are cleared before the recovery logic so they do not overlap the error
                // card.
                ui.removeCallbacks(showBar); ui.removeCallbacks(slowWarn)
                findViewById<View>(R.id.carregando)?.visibility = View.GONE
                Log.w("binVOD", "erro no player: ${e.errorCodeName} ${e.message}")
                erroTrecho(e)
            }

            override fun onPositionDiscontinuity(o: Player.PositionInfo, n: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) {
                    // Keeps the start time and label of the first seek in a burst. Jumping from
                    // 600,000 to 610,000 ms labels it "10 s".
                    if (tSeek == 0L) tSeek = System.currentTimeMillis(); if (seekLabel.isEmpty()) seekLabel = "${(n.positionMs - o.positionMs) / 1000} s"
                    // Also, because tSeek is now set, the stall check in onPlaybackStateChanged
                    // ignores buffering until READY clears it.
                    stallAt = 0L   // tranco do pulo é esperado, não conta
                }
            }
        })

        // Assigned after the listener is added; the tick, the receiver, pular and the key handler
        // all read this field, not the parameter.
        this.player = p
        // Só em debug: pulo relativo por broadcast ("d" em ms)
        if ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            val recv = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    val pl = player ?: return
                    // Extra d is in ms; d = -30,000 labels "-30 s" and seeks back 30 s, clamped at
                    // 0.
                    val o = i.getLongExtra("d", 0L); seekLabel = "${if (o >= 0) "+" else ""}${o / 1000} s"; tSeek = System.currentTimeMillis()
                    pl.seekTo((pl.currentPosition + o).coerceAtLeast(0L))
                }
            }
            // Registered only in debuggable builds; onStop unregisters it and clears dbgSeek.
            ContextCompat.registerReceiver(this, recv, IntentFilter("com.zendevio.app.DEBUG_SEEK"), ContextCompat.RECEIVER_EXPORTED)
            dbgSeek = recv
        }

        // Diagnóstico ao vivo: Exo + engine + medidor, a cada segundo.
        var tick = 0
        // Stops reposting once player is null after onStop; ui.removeCallbacksAndMessages there
        // also drops the pending run.
        ui.post(object : Runnable {
            override fun run() {
                val pl = player ?: return
                val bps = bandwidth.bitrateEstimate
                // bitrateEstimate is in bits per second, so 8,000,000 shows as 8.0 Mbps.
                val exoMbps = bps / 1_000_000.0
                com.zendevio.app.Diag.exoDownMbps = exoMbps
                val ahead = (pl.bufferedPosition - pl.currentPosition).coerceAtLeast(0L)
                var info = String.format("↓ %.1f Mbps · buffer %d%%", exoMbps, pl.bufferedPercentage)
                if (vodP2P) {
                    // While forced, puts P2P back to hybrid on each tick if Config.player has it
                    // switched off again.
                    if (forceP2P && !Config.player.p2pEnabled) Config.player = Config.player.copy(p2pEnabled = true, p2pMode = "hybrid")
                    P2PEngine.bufferAheadMs = ahead
                    info += String.format("  ·  P2P %d%% · %d peer%s", (P2PEngine.offload * 100).toInt(), P2PEngine.peers, if (P2PEngine.peers == 1) "" else "s")
                    // linha de estado a cada 5s
                    if (++tick % 5 == 0) Log.i("binVOD",
                        "estado pos=${pl.currentPosition / 1000}s buffer=${ahead / 1000}s servidor=${P2PEngine.httpBytes / 1048576}MB peers=${P2PEngine.p2pBytes / 1048576}MB enviado=${P2PEngine.upBytes / 1048576}MB p2p=${(P2PEngine.offload * 100).toInt()}% ${P2PEngine.vodDiag()} trancos=$stalls ($stallMs ms) peersAbertos=${P2PEngine.peers}")
                }
                netInfo.text = info

                // Velocidade medida = bytes que entraram desde a última leitura (só no VOD pelo engine).
                val mbpsMedido: Double = if (vodP2P) {
                    // Engine bytes that arrived since the last tick, taken as per second:
                    // 1,250,000 bytes gives 8 × 1.25 = 10.0 Mbps. A falling total is clamped to 0.
                    val tot = P2PEngine.httpBytes + P2PEngine.p2pBytes
                    val dlt = if (medTot < 0) 0L else (tot - medTot).coerceAtLeast(0L)
                    medTot = tot
                    8.0 * dlt / 1_000_000.0
                } else exoMbps
                medidor?.atualizar(
                    if (vodP2P) P2PEngine.peers else 0,
                    mbpsMedido,
                    ahead,
                    Medidor.bitrate(pl.videoFormat),
                    pl.isLoading)

                // Progresso: salva a cada ~15s
                val pos = pl.currentPosition
                // Saves only while playing and once at least 15 s away from the last saved point,
                // which also fires after a long backward seek.
                if (pl.isPlaying && abs(pos - lastSaved) >= 15_000) saveProgress(ended = false)

                ui.postDelayed(this, 1_000)
            }
        })
    }

    // O vídeo chegou na tela: esconde todos os avisos juntos.
    private fun carregado() {
        // Called from the first frame, from READY after the first frame, and from the fallback; it
        // cancels pending runnables and hides what already showed.
        ui.removeCallbacks(showBar)
        ui.removeCallbacks(slowWarn)
        findViewById<View>(R.id.carregando)?.visibility = View.GONE
        findViewById<View>(R.id.aviso)?.visibility = View.GONE
    }

    private fun aviso(t: String) { findViewById<TextView>(R.id.aviso)?.apply { text = t; visibility = View.VISIBLE } }

    /**
     * Sends the position on a new thread; any exception is swallowed, and no retry happens until
     * the tick's next 15 s threshold.
     */
    private fun saveProgress(ended: Boolean) {
        val pl = player ?: return
        // Items without a kind and id are never saved.
        if (pKind.isEmpty() || pId.isEmpty()) return
        // An unknown or non-positive duration becomes 0; the position is then the raw current
        // position even when ended.
        val dur = pl.duration.takeIf { it > 0 } ?: 0L
        val pos = if (ended && dur > 0) dur else pl.currentPosition
        // lastSaved is updated before the upload, so the tick's 15 s spacing holds whatever the
        // upload's outcome.
        lastSaved = pos
        // Fields are copied into locals so the worker thread sends the values of this moment.
        val k = pKind; val id = pId; val t = pTitle; val img = pImg; val se = pSeason; val ep = pEpisode
        Thread {   // fora da main
            try { Api.saveProgress(k, id, t, img, pos, dur, se, ep) } catch (_: Exception) { }
        }.start()
    }

    override fun onStop() {
        super.onStop()
        // The probe callback reads this flag and discards an engine it opens after this point.
        stopped = true
        // Quem passou a vez ao próximo episódio, ou cuja sessão do motor outro player já abriu,
        // deixa essa sessão (e os relatórios dela) rodando.
        val passou = foiProximo || (vodP2P && P2PEngine.vodItem != vodItem)
        if (!passou) com.zendevio.app.Diag.end(this)
        // Must run before release below, because saveProgress reads the player.
        saveProgress(ended = false)   // garante o último ponto mesmo se o app for minimizado
        // Stops the tick, showBar and slowWarn in one call.
        ui.removeCallbacksAndMessages(null)
        player?.release(); player = null
        dbgSeek?.let { try { unregisterReceiver(it) } catch (_: Exception) { } }; dbgSeek = null
        // The engine stops only for sessions this screen owns; vodP2P is then cleared.
        if (vodP2P && !passou) P2PEngine.stop()   // engine ligado por playback -> desliga
        vodP2P = false
    }

    // ── Controle por níveis (o nível manda no foco) ──────────
    private fun nivel(n: Int, foco: Int = 0) {
        // Stored first because dispatchKeyEvent reads nivel to choose the next level.
        nivel = n
        val v = findViewById<PlayerView>(R.id.playerView)
        val ids = listOf(R.id.plVoltar, R.id.exo_progress, R.id.exo_rew, R.id.exo_play_pause, R.id.exo_ffwd, R.id.plProximo)
        // The controller buttons are focusable only while a level other than NADA is active.
        for (id in ids) findViewById<View>(id)?.isFocusable = (n != NADA)
        // Com um card na tela, o botão dele fica com o foco.
        val card = findViewById<View>(R.id.erroCard).visibility == View.VISIBLE || findViewById<View>(R.id.proximo).visibility == View.VISIBLE
        // In NADA the player view takes focus unless a card is showing, so the card's button keeps
        // it; foco 0 means no focus request.
        if (n == NADA) { v.isFocusable = true; if (!card) v.requestFocus() } else if (foco != 0) findViewById<View>(foco)?.requestFocus()
    }

    // Pulo relativo usado pelos botões ⏪/⏩ do controller.
    private fun pular(d: Long) {
        val pl = player ?: return
        // An unknown duration leaves no real upper bound.
        val dur = pl.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
        // The target stays between 0 and one second before the end: with duration 3,600,000 and
        // position 3,595,000, +10 s seeks to 3,599,000.
        pl.seekTo((pl.currentPosition + d).coerceIn(0L, (dur - 1_000).coerceAtLeast(0L)))
    }

    // Controle: setas movem o foco entre faixas; voltar fecha o overlay primeiro.
    // Cards de erro e de próximo episódio capturam as teclas.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Card de erro de trecho: voltar = sair
        if (findViewById<View>(R.id.erroCard).visibility == View.VISIBLE) {
            // With the error card up, back exits on release; its DOWN is consumed so the activity
            // cannot handle it first.
            if (e.keyCode == KeyEvent.KEYCODE_BACK) {
                if (e.action == KeyEvent.ACTION_UP) finish()
                return true
            }
            // Other keys take the default path so the card's buttons can be focused and clicked.
            return super.dispatchKeyEvent(e)
        }
        // Card de próximo episódio (voltar cancela o card, não fecha o player)
        if (findViewById<View>(R.id.proximo).visibility == View.VISIBLE) {
            if (e.keyCode == KeyEvent.KEYCODE_BACK) {
                // Back only hides the card and sets proximoCancelado; the player keeps running.
                if (e.action == KeyEvent.ACTION_UP) cancelarProximo()
                return true
            }
            val f = currentFocus
            // Focus is pulled back to the card when it drifted elsewhere, e.g. onto controller
            // buttons.
            if (f == null || (f.id != R.id.proximoBotao && f.id != R.id.proximoCancelar))
                findViewById<View>(R.id.proximoBotao).requestFocus()
            // Up and down are swallowed so focus cannot leave the card's two buttons vertically.
            if (e.keyCode == KeyEvent.KEYCODE_DPAD_UP || e.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) return true
            return super.dispatchKeyEvent(e)
        }

        val v = findViewById<PlayerView>(R.id.playerView)
        val pl = player
        val down = e.action == KeyEvent.ACTION_DOWN
        val vis = v.isControllerFullyVisible

        // Se o overlay sumiu por conta própria, zera o nível.
        if (!vis && nivel != NADA) nivel(NADA)
        val focoAtual = currentFocus
        // Only visible buttons count, so a hidden next button is skipped when moving through the
        // row.
        val fileira = listOf(R.id.exo_rew, R.id.exo_play_pause, R.id.exo_ffwd, R.id.plProximo)
            .mapNotNull { id -> findViewById<View>(id)?.takeIf { it.visibility == View.VISIBLE } }

        when (e.keyCode) {
            // Seta cima sobe um nível; no topo fica.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (down) {
                    v.showController()
                    // From TOPO there is no higher level, so up only shows the controller.
                    when (nivel) { NADA, BARRA -> nivel(TOPO, R.id.plVoltar); FILEIRA -> nivel(BARRA, R.id.exo_progress) }
                }
                return true
            }
            // Seta baixo desce um nível; na fileira fica.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (down) {
                    v.showController()
                    // From FILEIRA there is no lower level, so down only shows the controller.
                    when (nivel) { NADA, TOPO -> nivel(BARRA, R.id.exo_progress); BARRA -> nivel(FILEIRA, R.id.exo_play_pause) }
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                val isSeta = e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || e.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                when {
                    // In TOPO left and right are consumed without moving focus; in FILEIRA they
                    // move one step.
                    isSeta && (nivel == FILEIRA || nivel == TOPO) -> {   // desloca o foco entre ⏪▶⏸⏩ (só na fileira)
                        if (down && nivel == FILEIRA) {
                            val i = fileira.indexOf(focoAtual).coerceAtLeast(0)
                            // Focus outside the row counts as index 0; the index is clamped, so
                            // the ends do not wrap.
                            val ni = (i + (if (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT) -1 else 1)).coerceIn(0, fileira.size - 1)
                            fileira[ni].requestFocus()
                        }
                        if (down) v.showController()
                        return true
                    }
                    // Reached by arrows in NADA or BARRA, and by media rewind or fast-forward at
                    // any level.
                    down && pl != null -> {   // em BARRA ou sem controle: pulo que cresce enquanto segura
                        val r = e.repeatCount
                        // repeatCount 0–5 steps 10 s, 6–15 steps 30 s, 16–29 steps 60 s, and 30 or
                        // more steps 5 min.
                        val passo = when { r < 6 -> 10_000L; r < 16 -> 30_000L; r < 30 -> 60_000L; else -> 300_000L }
                        val dir = if (e.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || e.keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) -1 else 1
                        val dur = pl.duration.takeIf { it > 0 } ?: Long.MAX_VALUE
                        // While a key is held, steps add to the last target, not to
                        // currentPosition, which may lag behind pending seeks. Holding right from
                        // 100 s reaches 160 s at repeat 5 and 190 s at repeat 6.
                        val base = if (r == 0 || alvoSeek < 0) pl.currentPosition else alvoSeek
                        alvoSeek = (base + dir * passo).coerceIn(0L, (dur - 1_000).coerceAtLeast(0L))
                        pl.seekTo(alvoSeek)
                        v.showController()
                    }
                    // Releasing the key drops the target, so the next press starts from the real
                    // position.
                    !down -> alvoSeek = -1L
                }
                return true
            }

            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (down && e.repeatCount == 0) {
                    when {
                        // When the controller is hidden, the first confirm only shows it and
                        // focuses play/pause.
                        !vis -> { v.showController(); nivel(FILEIRA, R.id.exo_play_pause) }   // 1º confirma só exibe o controle
                        // In the row or top level, confirm clicks the focused view, or play/pause
                        // when nothing has focus.
                        nivel == FILEIRA || nivel == TOPO -> (focoAtual ?: findViewById<View>(R.id.exo_play_pause)).let { it.performClick(); v.showController() }
                        // In BARRA, confirm toggles play instead of clicking the progress bar.
                        pl != null -> { pl.playWhenReady = !pl.playWhenReady; v.showController() }
                    }
                }
                return true
            }

            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                if (down && e.repeatCount == 0 && pl != null) { pl.playWhenReady = !pl.playWhenReady; v.showController() }
                return true
            }

            KeyEvent.KEYCODE_BACK -> {
                // A visible controller is hidden by the first back; only if it is already hidden
                // does back fall through to the default and close.
                if (down && e.repeatCount == 0 && v.isControllerFullyVisible) { v.hideController(); voltarEscondeu = true; return true }
                if (!down && voltarEscondeu) { voltarEscondeu = false; return true }
            }
        }
        // Keys not handled above, and a back press that the controller did not use, take the
        // default path.
        return super.dispatchKeyEvent(e)
    }

    // Ao pausar: guarda a posição e registra o progresso.
    override fun onPause() {
        super.onPause()
        // Stops the next-episode poll; onResume restarts it.
        proxH.removeCallbacksAndMessages(null)
        vigiaH.removeCallbacksAndMessages(null)   // re-arma no onResume
        player?.let {
            // Stored even when playback continues, but used only by onRestart after onStop
            // released the player.
            posParada = it.currentPosition   // onRestart reabre daqui
            if (pKind.isNotEmpty() && pId.isNotEmpty())
                // A negative duration is reported as 0; saveProgress then also runs for the same
                // point.
                Api.lembrarProgresso(pKind, pId, it.currentPosition, it.duration.coerceAtLeast(0L), pSeason, pEpisode)
        }
        saveProgress(ended = false)
    }

    // Se o player foi liberado no onStop, recria a tela na posição em que parou.
    override fun onRestart() {
        super.onRestart()
        // The player is null only after onStop; the stored position replaces resumeMs in the
        // intent so that recreate() resumes from it, and a finishing activity is not recreated.
        if (player == null && !isFinishing) { if (posParada >= 0) intent.putExtra("resumeMs", posParada); recreate() }
    }

    // Acrescenta o nome do episódio ao subtítulo, quando não é só "Episódio N".
    override fun onPostCreate(b: Bundle?) {
        super.onPostCreate(b)
        val s = intent.getIntExtra("season", -1); val e = intent.getIntExtra("episode", -1)
        if (s >= 0 && e >= 0) {
            // Titles like "Episode 4" or "episódio 12" are dropped as redundant, regardless of
            // case; a title such as "O Retorno" is kept.
            val t = intent.getStringExtra("epTitle")?.takeIf { it.isNotBlank() && !Regex("^(Epis[oó]dio|Episode)\\s*\\d+$", RegexOption.IGNORE_CASE).matches(it.trim()) }
            findViewById<TextView>(R.id.subtituloPlayer)?.text = buildString {
                append("Temporada ").append(s).append(" · Episódio ").append(e)
                if (t != null) append(" · ").append(t)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Clears any earlier watchdog run before arming it, so a resume never leaves two running.
        vigiaH.removeCallbacksAndMessages(null)
        travadoSeg = 0
        vigiaH.postDelayed(vigia, 1_000)
        // Próximo episódio: checa o fim da reprodução a cada segundo.
        if (intent.getStringExtra("nextUrl") == null) return
        proxH.removeCallbacksAndMessages(null)
        proxH.post(object : Runnable {
            override fun run() {
                val pl = player
                // Nothing runs until the duration is known, and nothing after a cancel or a
                // launch; the poll keeps reposting in those cases.
                if (pl != null && pl.duration > 0 && !proximoCancelado && !foiProximo) {
                    // Whole seconds left: duration 1,800,000 and position 1,781,500 give 18.
                    val falta = ((pl.duration - pl.currentPosition) / 1000).toInt()
                    val card = findViewById<View>(R.id.proximo)
                    if (falta <= 20) {
                        // Listeners and focus are set once, when the card first appears; later
                        // ticks only update the countdown.
                        if (card.visibility != View.VISIBLE) {
                            card.visibility = View.VISIBLE
                            // esconde o controle enquanto o card está na tela
                            findViewById<PlayerView>(R.id.playerView).hideController()
                            findViewById<View>(R.id.proximoCancelar).setOnClickListener { cancelarProximo() }
                            findViewById<View>(R.id.proximoBotao).apply {
                                setOnClickListener { irProximo() }
                                requestFocus()
                            }
                        }
                        findViewById<TextView>(R.id.proximoEyebrow).text = "Próximo episódio em ${falta.coerceAtLeast(0)} s"
                        findViewById<TextView>(R.id.proximoTitulo).text =
                            "Temporada ${intent.getIntExtra("nextSeason", 0)} · Episódio ${intent.getIntExtra("nextEpisode", 0)}"
                        // At one second left the next episode starts, and the return ends the
                        // poll.
                        if (falta <= 1) { irProximo(); return }
                    } else card.visibility = View.GONE
                }
                proxH.postDelayed(this, 1_000)
            }
        })
    }

    // ── Recuperação de trecho ───
    // 1ª falha = retoma do mesmo ponto; 2ª = reabre 10s à frente; dali em diante = card de erro.
    private fun erroTrecho(e: PlaybackException) = falhaTrecho("${e.errorCodeName} ${e.message ?: ""}")

    // Só em debug: simula falha no intervalo "início-fim" (em segundos) de debug.zenit.failseg.
    private fun debugFalha(posMs: Long): Boolean {
        val debug = (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
        if (!debug) return false
        // A value such as "300-360" becomes [300, 360]; anything that does not parse to exactly
        // two numbers disables the check.
        val range = Tv.prop("debug.zenit.failseg").split("-").mapNotNull { it.trim().toLongOrNull() }
        // E.g. position 330,500 ms gives 330 s, which falls inside 300..360.
        return range.size == 2 && posMs / 1000 in range[0]..range[1]
    }

    private fun falhaTrecho(codigo: String) {
        // Recorded before the null check, so the reason is kept even without a player.
        Diag.ultimoErroPlayer = codigo.take(160)
        val pl = player ?: return
        val pos = pl.currentPosition
        val agora = SystemClock.elapsedRealtime()
        // Failures more than 60 s apart restart the count at the first, silent attempt.
        if (agora - posErro > 60_000L) tentativasErro = 0   // falhas separadas por mais de 1 min recomeçam a contagem
        posErro = agora
        tentativasErro++
        val fimMidia = pl.duration > 0 && pl.duration - pos < 60_000L
        when {
            // E.g. a failure at 10:00 resumes at 10:00; another within a minute resumes at 10:10;
            // a third shows the card.
            tentativasErro == 1 -> retomar(pos)                   // silencioso
            tentativasErro == 2 && !fimMidia -> retomar(pos + 10_000)
            else -> mostrarErro(fimMidia)
        }
    }

    private fun retomar(at: Long) {
        val pl = player ?: return
        // Hides the card and warning so a retry from the card returns straight to playback.
        findViewById<View>(R.id.erroCard).visibility = View.GONE
        findViewById<View>(R.id.aviso)?.visibility = View.GONE
        val pv = findViewById<PlayerView>(R.id.playerView)
        // mostrarErro disabled the controller; this turns it back on.
        if (!pv.useController) { pv.useController = true; pv.setControllerAutoShow(true) }   // controle volta
        val dur = pl.duration
        // With a known duration the target is clamped to one second before the end; otherwise only
        // to 0.
        pl.seekTo(if (dur > 0) at.coerceIn(0, dur - 1_000) else at.coerceAtLeast(0))
        // prepare() is needed to leave the error state; playWhenReady then restarts playback.
        pl.prepare()
        pl.playWhenReady = true   // volta a tocar sozinho, já no ponto
    }

    private fun mostrarErro(fimMidia: Boolean) {
        val pl = player
        // Pauses rather than releasing, so the buttons can resume from the current position.
        pl?.playWhenReady = false
        findViewById<View>(R.id.aviso)?.visibility = View.GONE   // não disputa com o card
        val pv = findViewById<PlayerView>(R.id.playerView)
        // The controller is disabled so remote keys reach the card and not the player UI.
        pv.setControllerAutoShow(false); pv.useController = false
        // The offer of the next episode appears only near the end and only when a nextUrl exists.
        val prox = fimMidia && intent.getStringExtra("nextUrl") != null
        findViewById<TextView>(R.id.erroTexto).text = when {
            !firstFrame -> "Este vídeo não abriu agora."
            prox -> "O final deste episódio não carregou."
            else -> "Este trecho do vídeo não carregou."
        }
        val b1 = findViewById<Button>(R.id.erroBotao1)
        val b2 = findViewById<Button>(R.id.erroBotao2)
        b1.text = if (prox) "▶  Próximo episódio" else "Tentar de novo"
        b1.setOnClickListener { if (prox) irProximo() else retomar(pl?.currentPosition ?: 0L) }
        // Before the first frame the buttons are "Tentar de novo" and "Sair"; after it, "Tentar de
        // novo" and "Voltar alguns segundos"; near the end with a next episode, "Próximo episódio"
        // and "Tentar de novo".
        b2.text = when { firstFrame && !prox -> "Voltar alguns segundos"; !prox -> "Sair"; else -> "Tentar de novo" }
        b2.setOnClickListener {
            // The step back is 15 s; retomar clamps it at 0.
            if (prox) retomar(pl?.currentPosition ?: 0L)
            else if (firstFrame) retomar((pl?.currentPosition ?: 0L) - 15_000)
            else finish()
        }
        findViewById<View>(R.id.erroCard).visibility = View.VISIBLE
        // The first button gets focus so that confirm acts on it right away.
        b1.requestFocus()
    }

    // Cancelar = o card some e não volta neste episódio.
    private fun cancelarProximo() { proximoCancelado = true; findViewById<View>(R.id.proximo).visibility = View.GONE }

    private fun irProximo() {
        // Does nothing without a nextUrl or when already launched.
        val next = intent.getStringExtra("nextUrl") ?: return
        if (foiProximo) return
        foiProximo = true   // abre o próximo uma vez só
        // Stops the countdown so it cannot call irProximo again.
        proxH.removeCallbacksAndMessages(null)
        val ns = intent.getIntExtra("nextSeason", 0); val ne = intent.getIntExtra("nextEpisode", 0)
        // The next screen reuses the same pkind, pid, title and image, forces kind "vod" and
        // starts at 0; a missing next season or episode becomes 0.
        startActivity(Intent(this, PlayerActivity::class.java)
            .putExtra("url", next).putExtra("kind", "vod")
            .putExtra("pkind", intent.getStringExtra("pkind")).putExtra("pid", intent.getStringExtra("pid"))
            .putExtra("title", intent.getStringExtra("title")).putExtra("img", intent.getStringExtra("img"))
            .putExtra("season", ns).putExtra("episode", ne).putExtra("resumeMs", 0L))
        // Closing here reaches onStop with foiProximo set, so the Diag and engine session are left
        // for the new screen.
        finish()
    }
}
