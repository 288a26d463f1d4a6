package com.zendevio.app.p2p

import android.content.Context
import android.util.Log
import com.zendevio.app.Api
import com.zendevio.app.player.Preplay
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// Preparação oportunística de mídia sob demanda, pro player começar sem espera.
// early(), detail() e continueRow() compartilham um cache de URLs resolvidas
// (mesma chave ⇒ mesma resolução de link da API). O prep de detalhe é
// cancelável pelo Handle; o de Continuar assistindo para quando o engine fica ocupado.
object VodPrep {
    private const val TAG = "binP2P"

    // Atraso, a partir de shownAt, antes de o prep de detalhe começar a baixar. 1 s.
    const val DETAIL_DELAY_MS = 1_000L

    // TTL do cache de URL resolvida: 4 h.
    private const val URL_TTL = 4 * 60 * 60 * 1000L

    // Orçamento por título no detalhe (24 MiB) e total do continueRow (60 MiB).
    private const val DETAIL_BUDGET = 24L shl 20
    private const val HOME_BUDGET = 60L shl 20
    private const val HOME_ITEMS = 5

    // Intervalo mínimo entre duas execuções do continueRow.
    private const val HOME_EVERY_MS = 10 * 60 * 1_000L

    @Volatile private var homeRunning = false

    @Volatile private var homeLast = 0L

    class Handle {
        /**
         * Volatile, so the prep threads see cancel() made from another thread.
         */
        @Volatile var cancelled = false

        fun cancel() {
            cancelled = true
        }
    }

    // Cache de URL resolvida por chave: momento da criação + resolução compartilhada.
    private class UrlEntry(val at: Long, val task: FutureTask<String>)

    private val urls = ConcurrentHashMap<String, UrlEntry>()

    // Resolução coalescida: chamadas com a mesma chave partilham uma única
    // resolução; entrada vencida ou que terminou em erro é refeita.
    fun urlFor(key: String, get: () -> String): String {
        /**
         * A URL the engine already prepared wins, so no resolution is started or cached.
         */
        P2PEngine.preparedUrl(key)?.let { return it }
        val now = System.currentTimeMillis()
        /**
         * A FutureTask is built on every call but runs only if compute keeps it.
         */
        val mine = UrlEntry(now, FutureTask(get))
        // compute = leitura-verifica-insere atômica; FutureTask também compartilha em voo.
        val cur = urls.compute(key) { _, old ->
            if (old == null || now - old.at >= URL_TTL) mine
            else if (!old.task.isDone || runCatching { old.task.get() }.isSuccess) old
            else mine  // resolução anterior deu exceção → recomeça limpo
        }!!
        /**
         * Only the thread that inserted the entry runs the resolution, on its own thread. Other
         * callers wait up to 20 s; a TimeoutException propagates and leaves the entry in the map.
         */
        if (cur === mine) cur.task.run()  // quem inseriu roda a resolução na thread atual
        try { return cur.task.get(20, TimeUnit.SECONDS) }
        catch (e: ExecutionException) { urls.remove(key, cur); throw (e.cause as? Exception ?: e) }
    }

    // Parte barata: resolve a URL, usa o probe em cache pra planejar a partir do
    // início e roda o precheck do Preplay. Não roda se outra reprodução ocupa o engine.
    fun early(ctx: Context, key: String, url: () -> String) {
        val app = ctx.applicationContext
        thread(name = "bp-prep-0") {
            try {
                // Skipped while another playback holds the engine; an engine held by Preplay does
                // not count as busy.
                if (P2PEngine.vodActive && !Preplay.ownsEngine) return@thread
                val u = urlFor(key, url)
                val info = P2PEngine.probeCached(u) ?: return@thread
                P2PEngine.planFor(info, 0L)
                Preplay.precheck(app)
            } catch (e: Exception) {
                Log.w(TAG, "prep0 $key: ${e.message}")
            }
        }
    }

    // Preparação profunda do item em detalhe; nunca propaga exceção.
    // Com `ready`, espera até shownAt + Preplay.delayMs() e, se o probe estiver em
    // cache e o Handle não foi cancelado, entrega a URL. Em todo caso baixa até
    // DETAIL_BUDGET a partir de posMs, não antes de shownAt + DETAIL_DELAY_MS.
    fun detail(
        ctx: Context,
        key: String,
        posMs: Long,
        url: () -> String,
        shownAt: Long = System.currentTimeMillis(),
        ready: ((String, () -> Boolean) -> Unit)? = null,
    ): Handle {
        val h = Handle()
        val app = ctx.applicationContext
        val at = shownAt + DETAIL_DELAY_MS
        thread(name = "bp-prep") {
            try {
                if (P2PEngine.vodActive && !Preplay.ownsEngine) return@thread
                val u = urlFor(key, url)  // coalescida com early()
                if (ready != null) {
                    Preplay.precheck(app)
                    val pAt = shownAt + Preplay.delayMs()
                    thread(name = "bp-preplay") {
                        // Polls every 20 ms, so a cancel is noticed within about 20 ms. This runs
                        // apart from the prepare below, which keeps downloading in parallel.
                        while (System.currentTimeMillis() < pAt && !h.cancelled) Thread.sleep(20)
                        if (h.cancelled) return@thread
                        // só entrega se o probe resolveu
                        if (P2PEngine.probeCached(u) != null) {
                            // The callback gets a check that returns false once the Handle is
                            // cancelled.
                            ready(u) { !h.cancelled }
                        }
                    }
                }
                // Downloading starts no earlier than at. For example, shownAt = 10_000 gives at =
                // 11_000.
                P2PEngine.prepare(app, key, u, posMs, 0, DETAIL_BUDGET, at) { h.cancelled }
            } catch (e: Exception) {
                Log.w(TAG, "prep $key: ${e.message}")
            }
        }
        return h
    }

    // Aquece os cards de "Continuar assistindo" em segundo plano, no máximo uma vez
    // a cada HOME_EVERY_MS e só com o engine livre. Para quando o engine fica
    // ocupado ou o orçamento acaba.
    fun continueRow(ctx: Context) {
        val now = System.currentTimeMillis()
        if (homeRunning || now - homeLast < HOME_EVERY_MS
            || P2PEngine.vodActive || P2PEngine.isRunning) return
        // homeLast is set before the worker starts, so even a run that fails waits HOME_EVERY_MS
        // before the next one.
        homeRunning = true
        homeLast = now
        val app = ctx.applicationContext
        thread(name = "bp-prep-home") {
            try {
                // The same prefixed key is used for preparedUrl and prepare, so an earlier
                // preparation is found.
                val s = "vod:"  // prefixo das chaves de filme
                var used = 0L
                var n = 0
                val busy = { P2PEngine.vodActive || P2PEngine.isRunning }
                // The 3 s pause comes before any API call, and busy is only checked after it.
                Thread.sleep(3_000L)
                // row que falhou ou não existe conta como vazia
                val rows = listOf("vod", "series").flatMap {
                    try {
                        Api.rows(it, null).firstOrNull { r -> r.category == "Continuar assistindo" }?.items
                            ?: emptyList()
                    } catch (e: Exception) { emptyList() }
                }
                val cards = rows.filter {
                    it.kind == "vod" || it.kind == "series"
                }.take(HOME_ITEMS)
                for (c in cards) {
                    // The budget and busy state are checked before each card, not in the middle of
                    // one.
                    if (busy() || used >= HOME_BUDGET) break
                    val p = try {
                        Api.progress(c.kind, c.id)
                    } catch (e: Exception) { null } ?: continue
                    if (p.finished) continue
                    if (c.kind == "vod") {
                        // reusa a URL já preparada, se houver
                        val u = P2PEngine.preparedUrl(s + c.id) ?: Api.playUrl("vod", c.id)
                        // prepare returns the bytes it downloaded, and each call gets only what is
                        // left of the budget. With used = 20 MiB, the next call gets 40 MiB.
                        used += P2PEngine.prepare(app, s + c.id, u, p.positionMs,
                            1, HOME_BUDGET - used, 0L) { busy() }
                        n++
                        continue
                    }
                    // série: último episódio visto a partir do ponto salvo e o seguinte do início
                    val ps = p.season ?: continue
                    val pe = p.episode ?: continue
                    // Seasons are flattened in order, so the episode after the last one of a
                    // season is the first of the next.
                    val eps = Api.seriesDetail(c.id).seasons.flatMap { it.second }
                    val visto = eps.indexOfFirst { it.season == ps && it.episode == pe }
                    if (visto < 0) continue
                    val ep = eps[visto]
                    used += P2PEngine.prepare(app, "ep:${c.id}:$ps:$pe", ep.playUrl,
                        p.positionMs, 1, HOME_BUDGET - used, 0L) { busy() }
                    val nx = eps.getOrNull(visto + 1)
                    // The next episode is prepared from position 0.
                    if (nx != null && !busy() && used < HOME_BUDGET) {
                        used += P2PEngine.prepare(app, "ep:${c.id}:${nx.season}:${nx.episode}",
                            nx.playUrl, 0L, 0, HOME_BUDGET - used, 0L) { busy() }
                    }
                    n++
                }
                // Integer division truncates, so 1.9 MiB logs as 1 MB.
                Log.i(TAG, "continuar assistindo: $n itens prontos no aparelho, ${used / 1_048_576} MB baixados")
            } catch (e: Exception) {
                Log.w(TAG, "prep home: ${e.message}")
            } finally {
                // homeRunning nunca fica preso em true
                homeRunning = false
            }
        }
    }
}
