/*
 * Collects a short diagnostic profile of the device, network and playback, and posts it through
 * Api.postDiag. attach registers ExoPlayer listeners that add rebuffers, stall time, dropped
 * frames, errors and playing time into shared volatile counters. collect reads those counters into
 * a JSONObject and resets them, so each report covers only the window since the previous
 * collection. begin starts a background thread that sends once a minute, end stops that thread and
 * sends a final report, and once forces one extra send; no send happens while Api.token is null.
 */
package com.zendevio.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer
import com.zendevio.app.p2p.P2PEngine
import com.zendevio.app.player.Preplay
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import okhttp3.Request
import org.json.JSONObject

/**
 * Coleta um perfil curto do aparelho, da rede e da reprodução e envia ao servidor.
 */
object Diag {
    private const val TAG = "binDiag"

    /**
     * Shared between the thread calling begin or end and the sender thread.
     */
    @Volatile private var loop: Thread? = null
    @Volatile private var active = false

    // --- qualidade do stream (alimentada pelos listeners do ExoPlayer) ---
    @Volatile var exoDownMbps = 0.0
    /**
     * Set from the video input format. collect does not reset it, so it keeps the last positive
     * value across reports.
     */
    @Volatile var bitrateKbps = 0
    /**
     * Set from outside this object; included in the report only when non-null.
     */
    @Volatile var channel: String? = null
    @Volatile var ultimoErroPlayer: String? = null
    @Volatile private var rebuffers = 0      // quedas de READY -> BUFFERING durante o play
    @Volatile private var stallMs = 0L       // tempo total travado
    @Volatile private var dropped = 0        // frames descartados pelo decodificador
    @Volatile private var errors = 0         // erros de player na janela
    @Volatile private var lastError: String? = null
    @Volatile private var playMs = 0L        // quanto tempo ficou de fato tocando
    /**
     * Start of the current reporting window; collect reports its age as windowSec and then moves
     * it to the collection time.
     */
    private var windowStart = System.currentTimeMillis()

    // soma ao acumulado de play o tempo em andamento, antes de cada coleta
    @Volatile private var playTick: (() -> Unit)? = null

    /** Liga a escuta no player. */
    fun attach(p: ExoPlayer) {
        // These locals are captured by the listener objects and the playTick lambda, so each
        // attach has its own timers while the counters are shared.
        var playingSince = 0L
        var bufferingSince = 0L
        var everReady = false

        p.addListener(object : androidx.media3.common.Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val now = System.currentTimeMillis()
                when (state) {
                    androidx.media3.common.Player.STATE_BUFFERING -> {
                        // A primeira bufferização é abertura do stream, não travada.
                        // Conta travada é a que acontece depois que estava pronto.
                        if (everReady && bufferingSince == 0L) { rebuffers++; bufferingSince = now }
                    }
                    androidx.media3.common.Player.STATE_READY -> {
                        everReady = true
                        // A stall ends at READY and its duration is added. For example, buffering
                        // at 10000 ms and ready at 12500 ms adds 2500 ms to stallMs.
                        if (bufferingSince > 0) { stallMs += now - bufferingSince; bufferingSince = 0 }
                    }
                }
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val now = System.currentTimeMillis()
                // Playing time is added when a segment stops; a segment still running is picked up
                // by playTick before a collection.
                if (isPlaying) playingSince = now
                else if (playingSince > 0) { playMs += now - playingSince; playingSince = 0 }
            }

            // Every error increments the count, but only the latest message, cut to 160
            // characters, is kept.
            override fun onPlayerError(e: androidx.media3.common.PlaybackException) {
                errors++
                lastError = "${e.errorCodeName}: ${e.message}".take(160)
            }
        })

        // Frames descartados vêm por AnalyticsListener, não pelo Player.Listener.
        p.addAnalyticsListener(object : androidx.media3.exoplayer.analytics.AnalyticsListener {
            override fun onDroppedVideoFrames(t: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime, count: Int, elapsedMs: Long) {
                dropped += count
            }
            override fun onVideoInputFormatChanged(
                t: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
                f: androidx.media3.common.Format,
                d: androidx.media3.exoplayer.DecoderReuseEvaluation?,
            ) {
                // A format with no known bitrate (zero or negative) leaves the previous value in
                // place.
                if (f.bitrate > 0) bitrateKbps = f.bitrate / 1000
            }
        })

        // Adds the running segment to playMs and restarts it at now, so ongoing playback counts in
        // this report without being counted again in the next.
        playTick = { if (playingSince > 0) { val now = System.currentTimeMillis(); playMs += now - playingSince; playingSince = now } }
    }

    /** Liga o envio periódico (a cada minuto) em segundo plano. */
    fun begin(ctx: Context) {
        // Set before the alive check, so calling begin while the thread is still alive just keeps
        // the existing loop going.
        active = true
        if (loop?.isAlive == true) return
        val app = ctx.applicationContext
        loop = thread(name = "bp-diag") {
            while (active) {
                // Sleeps first, so the first report goes out a minute after begin; an interrupt
                // from end exits the loop.
                try { Thread.sleep(60_000) } catch (_: InterruptedException) { break }
                // Rechecks active after waking so that no report follows an end that did not
                // interrupt the sleep.
                if (active) send(app)
            }
        }
    }

    fun end(ctx: Context) {
        active = false
        // The interrupt wakes the sleeping thread at once instead of letting it wait out the
        // minute.
        loop?.interrupt()
        loop = null
        // The final report runs on its own thread because send makes network calls.
        val app = ctx.applicationContext
        thread { send(app) } // uma despedida com o estado final
    }

    /** Força um envio em segundo plano. */
    fun once(ctx: Context) {
        val app = ctx.applicationContext
        thread { send(app) }
    }

    private fun send(ctx: Context) {
        // Without a token, collect is not called, so the counters keep accumulating until a later
        // send succeeds in reaching it.
        if (Api.token == null) return
        // Any failure in collecting or posting is only logged. collect has already reset the
        // counters by the time postDiag runs.
        try {
            val report = collect(ctx)
            Api.postDiag(report)
            Log.i(TAG, "diagnóstico enviado")
        } catch (e: Exception) {
            Log.w(TAG, "diag: ${e.message}")
        }
    }

    fun collect(ctx: Context): JSONObject {
        // Runs first so that playingSec includes the segment still in progress.
        playTick?.invoke()
        val now = System.currentTimeMillis()
        val o = JSONObject()

        // --- aparelho ---
        o.put("app", try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName } catch (_: Exception) { "?" })
        o.put("model", Build.MODEL).put("maker", Build.MANUFACTURER)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("cores", Runtime.getRuntime().availableProcessors())

        // --- memória ---
        try {
            val mi = android.app.ActivityManager.MemoryInfo()
            (ctx.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
                .getMemoryInfo(mi)
            // Bytes become whole mebibytes by integer division; for example, 2147483648 bytes
            // gives 2048.
            o.put("ramTotalMb", mi.totalMem / (1024 * 1024))
                .put("ramFreeMb", mi.availMem / (1024 * 1024))
                .put("lowMemory", mi.lowMemory)
        } catch (_: Exception) {}

        // Each probe has its own try, so a failing service only leaves out its own keys and the
        // rest of the report is kept.
        try {
            val st = android.os.StatFs(ctx.filesDir.path)
            o.put("storageFreeMb", st.availableBytes / (1024 * 1024))
        } catch (_: Exception) {}

        // --- rede ---
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val caps = cm.getNetworkCapabilities(cm.activeNetwork)
            // Ethernet is checked before Wi-Fi and cellular, so a network with several transports
            // is labelled by the first match.
            val net = when {
                caps == null -> "none"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                else -> "other"
            }
            o.put("net", net)
            if (net == "wifi") {
                // Android 10+ pode entregar o WifiInfo via transportInfo; senão,
                // vem pelo WifiManager.
                val wi: WifiInfo? = (if (Build.VERSION.SDK_INT >= 29)
                    caps?.transportInfo as? WifiInfo
                else
                    null)
                    ?: (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                        .connectionInfo
                wi?.let {
                    // RSSI values outside the open range from -127 to 0 are omitted, and so are
                    // non-positive link speed and frequency.
                    if (it.rssi > -127 && it.rssi < 0) o.put("wifiRssi", it.rssi)
                    if (it.linkSpeed > 0) o.put("wifiLinkMbps", it.linkSpeed)
                    if (it.frequency > 0) o.put("wifiFreqMhz", it.frequency)
                }
            }
        } catch (_: Exception) {}

        // --- latência até o servidor ---
        var best = Long.MAX_VALUE
        var skew: Long? = null
        // Makes three probes of /config and keeps the smallest round trip. skew is overwritten by
        // each probe whose Date header parses, so the last such probe wins.
        repeat(3) {
            try {
                val t0 = System.currentTimeMillis()
                http.newCall(Request.Builder().url("${Config.baseUrl}/config").build()).execute().use { res ->
                    val t1 = System.currentTimeMillis()
                    best = minOf(best, t1 - t0)
                    // Compara o Date do servidor com o meio da requisição para
                    // estimar o desvio do relógio local.
                    res.header("Date")?.let { d ->
                        val f = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
                        // Server time is compared with the midpoint of the request. For example,
                        // t0 1000 and t1 1200 give 1100, and a server time of 1050 gives a skew of
                        // 50 ms, where a positive value means the local clock is ahead.
                        f.parse(d)?.let { skew = ((t0 + t1) / 2) - it.time }
                    }
                }
            } catch (_: Exception) {}
        }
        // If all three probes fail, best stays at Long.MAX_VALUE and rttMs is left out.
        if (best != Long.MAX_VALUE) o.put("rttMs", best)
        skew?.let { o.put("clockSkewMs", it) }

        // --- desempenho ---
        val down = if (P2PEngine.isRunning) P2PEngine.httpRateMbps else exoDownMbps
        // The rate comes from P2PEngine while it runs and from exoDownMbps otherwise, rounded to
        // one decimal: 12.345 becomes Math.round(123.45) = 123, then 12.3. A rate of zero or below
        // is omitted.
        if (down > 0) o.put("downMbps", Math.round(down * 10) / 10.0)

        // Integer division truncates the window and playing times to whole seconds.
        o.put("windowSec", (now - windowStart) / 1000)
            .put("playingSec", playMs / 1000)
            .put("rebuffers", rebuffers)
            .put("stallMs", stallMs)
            .put("droppedFrames", dropped)
            .put("playerErrors", errors)
        lastError?.let { o.put("lastError", it) }
        if (bitrateKbps > 0) o.put("bitrateKbps", bitrateKbps)
        channel?.let { o.put("channel", it) }

        // Zera a janela: senão cada relatório chega com a soma do anterior.
        rebuffers = 0; stallMs = 0; dropped = 0; errors = 0; lastError = null; playMs = 0
        // The next window starts at the now taken before the network probes, so the time spent
        // probing counts toward the next window.
        windowStart = now

        // The P2P and preplay sections come from their own diag calls and are added after the
        // counters are reset.
        o.put("p2p", P2PEngine.diag())
        o.put("preplay", Preplay.diag())
        return o
    }

    /**
     * Used only for the latency probes; its short connect and read timeouts make a failed probe
     * give up within seconds.
     */
    private val http = okhttp3.OkHttpClient.Builder()
        .connectTimeout(6, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(8, java.util.concurrent.TimeUnit.SECONDS)
        .build()
}
