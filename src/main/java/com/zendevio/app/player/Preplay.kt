/*
 * Prepares a video player in advance on the movie screen, hidden behind a 1×1 SurfaceView and
 * paused at the requested position, so the real player can take it over ready to go. offer gates
 * the device through precheck and check, probes the title, starts the P2P engine and then posts
 * prepare to the main thread. prepare owns the player, load control, URL, position and surface
 * fields until take hands them out as a Held or release tears them down. A generation counter and
 * the offering and engineMine flags decide who owns the engine. Problems are counted in
 * SharedPreferences, and two of them turn the feature off on this device at the next check.
 */
package com.zendevio.app.player

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.zendevio.app.Config
import com.zendevio.app.p2p.P2PEngine

/**
 * Pré-preparo do filme na tela do filme: um player sobe escondido, parado na
 * posição pedida, e é entregue pronto ao player quando o play chega.
 */
object Preplay {

    private const val TAG = "binVOD"
    private const val PREFS = "preplay"

    /**
     * Set only by check: true when none of the disabling reasons there matched.
     */
    @Volatile var on = false
        private set

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Persisted count of failures; check refuses to enable the feature once it reaches 2.
     */
    fun problems(ctx: Context): Int = prefs(ctx).getInt("problems", 0)

    /**
     * Increments the stored count and keeps the latest reason. apply() writes asynchronously, and
     * the feature is only switched off when check next reads the counter, not here.
     */
    fun problem(ctx: Context, why: String) {
        val p = prefs(ctx)
        val n = p.getInt("problems", 0) + 1
        p.edit().putInt("problems", n).putString("last", why).apply()
        Log.w(TAG, "pré-preparo: problema #$n ($why)" +
            if (n >= 2) " — desligado neste aparelho" else "")
    }

    /**
     * Writes the flag only once; later calls just read it. slowStart then makes prepare create its
     * VodLoad in the slow-start mode.
     */
    fun markSlowStart(ctx: Context) {
        if (!prefs(ctx).getBoolean("slowStart", false)) {
            prefs(ctx).edit().putBoolean("slowStart", true).apply()
            Log.w(TAG, "tranco logo no começo: este aparelho passa a começar com " +
                "1,5 s de buffer")
        }
    }

    /**
     * True either from the latest measurement or from the persisted flag, so a device marked once
     * stays slow-start even after a good check.
     */
    fun slowStart(ctx: Context): Boolean =
        slow || prefs(ctx).getBoolean("slowStart", false)

    private val main = Handler(Looper.getMainLooper())

    /**
     * In MiB (bytes divided by 1048576); stays 0 until the first check.
     */
    @Volatile var availMb = 0L
        private set
    /** Quanto, em média, um sono de 50 ms passa do previsto, em ms; -1 antes da
     *  primeira medição. */
    @Volatile var lagMs = -1.0
        private set
    @Volatile var hwDecoder: String? = null
        private set
    @Volatile var slow = false
        private set
    @Volatile var totalMb = 0L
        private set
    /**
     * State of the currently prepared player. take and release clear player, load and url
     * together, and prepare sets them all at once.
     */
    private var player: ExoPlayer? = null
    private var load: VodLoad? = null
    private var url: String? = null
    private var pos = 0L
    private var surface: android.view.SurfaceView? = null
    /** currentTimeMillis de quando o player pré-preparado ficou pronto; 0 até lá. */
    private var readyAt = 0L
    @Volatile var tier = "?"
        private set
    /** Cada pedido de pré-preparo leva sua geração; um pedido mais novo invalida os anteriores. */
    private val gen = java.util.concurrent.atomic.AtomicLong()
    @Volatile var reason = "não avaliado"
        private set

    @Throws(org.json.JSONException::class)
    fun diag(): org.json.JSONObject = org.json.JSONObject()
            .put("on", on).put("reason", reason).put("prepared", player != null)
            .put("slow", slow).put("lagMs", Math.round(lagMs * 10) / 10.0)
            .put("totalMb", totalMb).put("availMb", availMb)
            .put("hwDecoder", hwDecoder ?: "")
            .put("panel", Config.player.preplay)

    /**
     * Blocks for at least 300 ms, six 50 ms sleeps. Each overshoot is clamped at 0 and then
     * averaged. Example: sleeps of 52, 50, 70, 51, 50 and 53 ms give (2+0+20+1+0+3)/6 ≈ 4.3 ms.
     */
    private fun measureLag(): Double {
        var total = 0.0
        val n = 6
        repeat(n) {
            val t0 = System.nanoTime()
            Thread.sleep(50)
            total += ((System.nanoTime() - t0) / 1e6 - 50).coerceAtLeast(0.0)
        }
        return total / n
    }

    /**
     * Returns the first decoder that matches the MIME case-insensitively and counts as hardware.
     * On API 29+ this uses the platform flags; earlier it relies on the name prefixes. Any
     * exception yields null, which check reports as having no hardware H.264 decoder.
     */
    private fun hwFor(mime: String): String? = try {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.firstOrNull { c ->
            !c.isEncoder && c.supportedTypes.any { it.equals(mime, true) } &&
                (if (Build.VERSION.SDK_INT >= 29) c.isHardwareAccelerated && !c.isSoftwareOnly
                 else !c.name.startsWith("OMX.google.") && !c.name.startsWith("c2.android."))
        }?.name
    } catch (_: Exception) { null }

    /**
     * Applied to the decoder ExoPlayer actually initialized, which can differ from the one hwFor
     * found.
     */
    fun isSoftware(name: String): Boolean =
        name.startsWith("OMX.google.") || name.startsWith("c2.android.") ||
            name.contains("ffmpeg", true)

    /**
     * Only the enable gate in check uses this threshold; the slow flag keeps its fixed 1400 MB.
     */
    @Volatile var testMinTotalMb = 1400L

    /**
     * "forte" and "média" read panel values; "fraca" and the initial "?" fall back to 1000 ms.
     * Here it only feeds the reason text.
     */
    fun delayMs(): Long = when (tier) {
        "forte" -> Config.player.preplayStrongMs.toLong()
        "média" -> Config.player.preplayMidMs.toLong()
        else -> 1000L
    }

    @Volatile private var checkedAt = 0L

    /** Liga a medição de base do [watchJank] e reavalia o aparelho se a última
     *  avaliação tem mais de 60 s. */
    fun precheck(ctx: Context) {
        startBaseline()
        synchronized(this) {
            // The lock stops concurrent callers from both running the roughly 300 ms measurement;
            // checkedAt is set at the start of check, so a second caller sees it fresh.
            if (System.currentTimeMillis() - checkedAt > 60_000) check(ctx)
        }
    }

    /**
     * Refreshes the memory, lag and decoder readings on the calling thread, then picks the first
     * matching reason to stay off. Example: panel on, API 28, 1200 MB total gives "pouca memória",
     * even if the CPU is also busy.
     */
    fun check(ctx: Context): Boolean {
        checkedAt = System.currentTimeMillis()
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
        totalMb = mi.totalMem / 1048576
        availMb = mi.availMem / 1048576
        lagMs = measureLag()
        hwDecoder = hwFor(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Computed regardless of the panel or API level, so slowStart can still be true when the
        // feature is off.
        slow = totalMb < 1400 || availMb < 400 || mi.lowMemory || lagMs >= 15.0

        val p = prefs(ctx)
        var why = when {
            Config.player.preplay == "off" -> "desligado no painel"
            Build.VERSION.SDK_INT < 24 -> "Android ${Build.VERSION.RELEASE} (precisa 7+)"
            p.getInt("problems", 0) >= 2 ->
                "desligado neste aparelho depois de 2 problemas (" + p.getString("last", "") + ")"
            totalMb < testMinTotalMb -> "pouca memória (${totalMb} MB; precisa $testMinTotalMb)"
            availMb < 400 || mi.lowMemory -> "pouca memória livre (${availMb} MB)"
            lagMs >= 15.0 -> "CPU ocupada (atraso ${"%.1f".format(lagMs)} ms)"
            hwDecoder == null -> "sem decodificador de hardware H.264"
            else -> null
        }
        on = why == null
        val cores = Runtime.getRuntime().availableProcessors()
        // Example: 3000 MB, 4 cores, API 29, 900 MB free and 5 ms lag gives "forte"; the same box
        // with 9 ms lag gives "média".
        tier = when {
            !on -> "fraca"
            totalMb >= 2800 && cores >= 4 && Build.VERSION.SDK_INT >= 28 &&
                availMb >= 800 && lagMs < 8.0 -> "forte"
            else -> "média"
        }
        if (why == null) why = "ligado, box $tier, começa em ${delayMs()} ms " +
            "(RAM ${totalMb} MB, $cores núcleos, livre ${availMb} MB, atraso " +
            "${"%.1f".format(lagMs)} ms, $hwDecoder)"
        reason = why
        return on
    }

    /**
     * True while an offer is in flight or a player prepared here started the engine, so offer does
     * not mistake its own engine for someone else's.
     */
    val ownsEngine: Boolean get() = engineMine || offering != 0L

    @Volatile private var offering = 0L
    private var engineMine = false

    /**
     * Does the blocking work (the lag measurement, the probe and the engine start) on the calling
     * thread; only prepare is posted to the main thread. alive is re-checked after each slow step.
     */
    fun offer(act: Activity, signedUrl: String, posMs: Long, alive: () -> Boolean) {
        val app = act.applicationContext
        precheck(app)
        if (!on || Config.player.preplay == "off") {
            Log.i(TAG, "pré-preparo desligado: $reason"); return
        }
        if (!alive()) return
        // Não toma o motor de um vídeo que outro dono está usando.
        if (P2PEngine.vodActive && !ownsEngine) return
        // Each call takes a new generation. Any earlier offer that later sees gen changed abandons
        // its work without touching the newer one's state.
        val g = gen.incrementAndGet()
        offering = g
        var posted = false
        try {
            val info = P2PEngine.probeCached(signedUrl) ?: return
            // The probe can take a while, so both the screen and the generation are checked again
            // before the engine starts.
            if (!alive() || gen.get() != g) return
            val c = Config.player
            val local = try {
                P2PEngine.startVod(
                    app, info, c.p2pEnabled && c.p2pMode != "off")
            } catch (_: Exception) { return }
            P2PEngine.vodKick(posMs, false)
            // post returns false if the main looper is quitting; the finally block uses that to
            // give ownership back.
            posted = main.post {
                // A newer offer has taken over, so offering stays with it.
                if (gen.get() != g) return@post
                offering = 0L
                // Stops the engine only if it still serves this title and no prepared player
                // exists. An engine switched to another item belongs to someone else.
                if (!alive() || act.isFinishing || P2PEngine.vodItem != info.item) {
                    // Sem player pré-preparado, o motor ligado aqui não tem outro dono.
                    if (player == null && P2PEngine.vodItem == info.item) P2PEngine.stop()
                    return@post
                }
                prepare(act, signedUrl, posMs, local)
            }
        } finally {
            // A tela morreu com este pedido ainda valendo, ou ele acabou sem passar ao main
            // (sem sondagem, motor falhou): devolve a posse do motor.
            if (offering == g && gen.get() == g && (!alive() || !posted)) offering = 0L
        }
    }

    /**
     * release(false) drops any previous player but keeps the engine that offer just started for
     * this title.
     */
    private fun prepare(act: Activity, signedUrl: String, posMs: Long, local: String) {
        release(false)
        val t0 = System.currentTimeMillis()
        val lc = VodLoad.create(slowStart(act)).apply { held = true }
        // Surface de 1×1 anexada à janela para o decoder ter onde desenhar.
        val sv = android.view.SurfaceView(act)
        (act.window.decorView as ViewGroup).addView(
            sv, ViewGroup.LayoutParams(1, 1))
        val p = ExoPlayer.Builder(act.applicationContext)
            .setLoadControl(lc).build()
        p.setVideoSurfaceView(sv)
        p.setMediaItem(MediaItem.fromUri(local), posMs)
        p.playWhenReady = false
        p.addListener(object : Player.Listener {
            override fun onPlayerError(e: PlaybackException) {
                // The identity check ignores callbacks from a player that was already taken or
                // replaced, so they cannot release the current one.
                if (player === p) {
                    Preplay.problem(act, "erro ao preparar: ${e.errorCodeName}")
                    release()
                }
            }
            override fun onPlaybackStateChanged(state: Int) {
                // Only the first READY is recorded; readyAt also tells take how long the player
                // has been ready.
                if (state == Player.STATE_READY && readyAt == 0L && player === p) {
                    readyAt = System.currentTimeMillis()
                    P2PEngine.vodHold = true
                    Log.i(TAG, "player pronto na tela do filme em " +
                        "${readyAt - t0} ms (posição ${posMs / 1000}s)")
                }
            }
        })
        p.addAnalyticsListener(object : AnalyticsListener {
            override fun onVideoDecoderInitialized(eventTime: AnalyticsListener.EventTime,
                decoderName: String, initializedTimestampMs: Long,
                initializationDurationMs: Long) {
                // Cancels without counting a problem, because a software decoder is a property of
                // this title rather than a device failure; release() still stops the engine.
                if (isSoftware(decoderName) && player === p) {
                    Log.i(TAG, "pré-preparo cancelado neste título: " +
                        "decodificador de software ($decoderName)")
                    release()
                }
            }
        })
        // Kept false while the hidden player loads; take and release set it back to true.
        P2PEngine.vodPrefetch = false
        p.prepare()
        // Assigned after the build; the listeners compare against player, so they only act once it
        // refers to p.
        player = p; load = lc; url = signedUrl; pos = posMs; surface = sv
        engineMine = true
        readyAt = 0L; handing = false
        watchJank(act, p)
        Log.i(TAG, "pré-preparando ${signedUrl.substringAfterLast('/').take(12)} " +
            "na posição ${posMs / 1000}s")
    }

    /** Conta, no Choreographer, os quadros com mais de 50 ms de intervalo antes do
     *  preparo, como base para o [watchJank]. */
    fun startBaseline(): Boolean = main.post {
        baseCb?.let { Choreographer.getInstance().removeFrameCallback(it) }
        baseLong = 0; baseSince = System.nanoTime()
        var last = 0L
        val cb = object : Choreographer.FrameCallback {
            override fun doFrame(t: Long) {
                if (baseCb !== this) return   // substituído por um callback mais novo
                if (last != 0L && t - last > 50_000_000) baseLong++
                last = t
                Choreographer.getInstance().postFrameCallback(this)
            }
        }
        baseCb = cb
        Choreographer.getInstance().postFrameCallback(cb)
    }

    /** Para a contagem de base e devolve os quadros lentos por segundo; com menos
     *  de 0,5 s de amostra, devolve a última base medida. */
    @Volatile private var baseLong = 0; @Volatile private var baseSince = 0L; private var baseCb: Choreographer.FrameCallback? = null
    /**
     * -1 means no valid base yet; watchJank then does not judge.
     */
    @Volatile private var lastBase = -1.0
    private fun stopBaseline(): Double {
        baseCb?.let { Choreographer.getInstance().removeFrameCallback(it) }
        baseCb = null
        // Example: 12 slow frames over 4 s gives a base of 3.0 per second.
        val s = (System.nanoTime() - baseSince) / 1e9
        // baseSince is 0 when counting never started.
        if (baseSince == 0L || s < 0.5) return lastBase
        val r = baseLong / s; lastBase = r
        return r
    }

    /** Espera 1 s e conta quadros lentos por 3 s; se passarem de 3× a base + 1 por
     *  segundo, registra um problema e solta o player. */
    private fun watchJank(ctx: Context, p: ExoPlayer) {
        // The window runs from 1 s to 4 s after preparing starts. Example: base 0.5 sets the limit
        // at 2.5/s, and 9 slow frames give 3.0/s, which triggers; with base 1.0, 6 frames give
        // 2.0/s against a limit of 4, so no trigger.
        val base = stopBaseline()
        var last = 0L; var bad = 0
        val start = System.nanoTime() + 1_000_000_000L
        val until = start + 3_000_000_000L
        val cb = object : Choreographer.FrameCallback {
            override fun doFrame(t: Long) {
                // Stops rescheduling as soon as the player is taken or released.
                if (player !== p) return
                if (t < start) { Choreographer.getInstance().postFrameCallback(this); return }
                if (last != 0L && t - last > 50_000_000) bad++
                last = t
                if (t < until) { Choreographer.getInstance().postFrameCallback(this); return }
                val rate = bad / 3.0
                if (base < 0) return   // sem base válida não julga
                if (bad >= 6 && rate > base * 3 + 1) {
                    problem(ctx, "tela lenta ao preparar (${"%.1f".format(rate)} " +
                        "quadros lentos/s; antes ${"%.1f".format(base)})")
                    release()
                }
            }
        }
        jank = cb
        Choreographer.getInstance().postFrameCallback(cb)
    }
    private var jank: Choreographer.FrameCallback? = null

    @Volatile private var handing = false

    val handingOff: Boolean get() = handing

    val prepared: Boolean get() = player != null

    /** Marca a entrega do player pronto; se ninguém o pegar em 8 s, solta. */
    fun handOff(signedUrl: String): Boolean {
        // Succeeds only for a prepared player with the same URL. The timer captures p so it leaves
        // a later player alone.
        if (player == null || url != signedUrl) return false
        handing = true
        // take() and release() clear handing, so the timer then does nothing; nor does it touch a
        // player prepared after this one.
        val p = player
        main.postDelayed({
            if (handing && player === p) {
                Log.w(TAG, "player pronto não foi usado em 8 s; soltando")
                release()
            }
        }, 8000)
        return true
    }

    /** Entrega o player pré-preparado, se for da mesma URL; a surface de 1×1 sai
     *  da janela 1 s depois. */
    fun take(signedUrl: String): Held? {
        // The caller now owns the player in Held and must release it. engineMine is cleared so a
        // later release here does not stop the engine the taker uses.
        val p = player ?: return null
        if (url != signedUrl) return null
        // load is always set together with player, so it is non-null here.
        val h = Held(p, load!!, pos, readyAt)
        P2PEngine.vodPrefetch = true
        P2PEngine.vodHold = false
        player = null; load = null; url = null
        handing = false
        engineMine = false
        jank?.let { Choreographer.getInstance().removeFrameCallback(it) }
        jank = null
        val sv = surface
        surface = null
        main.postDelayed({
            sv?.let { (it.parent as? ViewGroup)?.removeView(it) }
        }, 1000)
        return h
    }

    /** stopEngine=false solta o player mas deixa o motor P2P ligado. */
    fun release(stopEngine: Boolean = true) {
        // Only a full release also cancels the baseline count; release(false) from prepare leaves
        // it running for stopBaseline to read.
        if (stopEngine) main.post {
            baseCb?.let { Choreographer.getInstance().removeFrameCallback(it) }
            baseCb = null
        }
        val p = player ?: return
        player = null; load = null; url = null
        handing = false
        P2PEngine.vodPrefetch = true
        P2PEngine.vodHold = false
        jank?.let { Choreographer.getInstance().removeFrameCallback(it) }
        jank = null
        // A failing release must not stop the surface and engine cleanup below.
        try { p.release() } catch (_: Exception) {}
        surface?.let { (it.parent as? ViewGroup)?.removeView(it) }
        surface = null
        // Read before the engine may be stopped, for the log line.
        val bytes = P2PEngine.httpBytes
        // Stops the engine only if prepare started it and nobody took the player.
        if (engineMine && stopEngine) P2PEngine.stop()
        engineMine = false
        Log.i(TAG, "player da tela do filme solto (rede: pré-download ${P2PEngine.prepBytes / 1048576} MB " +
            "no total, player ${bytes / 1024} KB)")
    }

    /**
     * readyAt is 0 if the player was handed over before reaching READY.
     */
    class Held(val player: ExoPlayer, val load: VodLoad, val posMs: Long, val readyAt: Long)
}
