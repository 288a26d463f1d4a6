package com.zendevio.app

import org.json.JSONArray
import org.json.JSONObject

object Api {
    // =========================================================
    //  PROGRESSO
    // =========================================================

    /** Leitura com cache curto — não bate no servidor a cada abertura de tela. */
    private val local = java.util.concurrent.ConcurrentHashMap<String, Pair<Long, Progress>>()

    fun progress(kind: String, id: String): Progress? {
        // A cached entry is used only while it is under 120,000 ms (2 minutes) old; older or
        // missing entries fall through to a server fetch.
        local["$kind:$id"]?.let { (ts, p) -> if (System.currentTimeMillis() - ts < 120_000L) return p }
        val o = get("/me/progress/$kind/$id")
        return Progress(
            o.optLong("positionMs"), o.optLong("durationMs"),
            if (o.isNull("season")) null else o.optInt("season"),
            if (o.isNull("episode")) null else o.optInt("episode"),
            o.optBoolean("finished"),
        )
    }

    fun saveProgress(kind: String, id: String, title: String, img: String?, posMs: Long,
                     durMs: Long, season: Int? = null, episode: Int? = null) {
        val b = JSONObject().put("kind", kind).put("id", id).put("title", title)
            .put("img", img ?: JSONObject.NULL).put("positionMs", posMs).put("durationMs", durMs)
        if (season != null) b.put("season", season)
        if (episode != null) b.put("episode", episode)
        // Live channels skip the local record. For other kinds it happens before the PUT, so it is
        // already done even if the request throws.
        if (kind != "live") lembrarProgresso(kind, id, posMs, durMs, season, episode)
        post("/me/progress", b, auth = true, method = "PUT")
    }

    // =========================================================
    //  EPG (grade de programação ao vivo)
    // =========================================================

    private fun prog(o: JSONObject) = Prog(o.optString("title"), o.optString("desc"),
        o.optLong("start"), o.optLong("stop"))

    /** Programa atual + próximos de um canal. */
    fun epg(channelId: String): Pair<Prog?, List<Prog>> {
        val o = get("/catalog/live/$channelId/epg")
        val now = o.optJSONObject("now")?.let { prog(it) }
        // A missing "next" array yields an empty list.
        val next = o.optJSONArray("next")?.let { a -> (0 until a.length()).map { prog(a.getJSONObject(it)) } } ?: emptyList()
        return now to next
    }

    /** Programa atual de vários canais de uma vez. */
    fun epgNow(ids: List<String>): Map<String, Prog> {
        // An empty list returns without any request.
        if (ids.isEmpty()) return emptyMap()
        // getJSONObject throws if the response has no "now" object.
        val now = get("/catalog/live/epg-now?ids=" + enc(ids.joinToString(","))).getJSONObject("now")
        return now.keys().asSequence().associateWith { prog(now.getJSONObject(it)) }
    }

    // =========================================================
    //  CATÁLOGO
    // =========================================================

    private fun qs(category: String?, q: String?): String {
        val p = mutableListOf<String>()
        // "Todas" counts as no category filter.
        if (!category.isNullOrEmpty() && category != "Todas") p += "category=" + enc(category)
        if (!q.isNullOrEmpty()) p += "q=" + enc(q)
        return p.joinToString("&")
    }

    private fun toList(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    // =========================================================
    //  PAGAMENTOS DO APP
    // =========================================================

    data class AppPix(val reference: String, val amountCents: Int, val days: Int, val brcode: String?, val qrBase64: String?)
    data class DevState(val state: String, val daysLeft: Int, val expiresAt: String?, val blocked: Boolean, val trial: Boolean, val code: String?, val payEnabled: Boolean, val payPriceCents: Int, val payDays: Int)

    data class Banner(val targetId: String?, val title: String, val image: String?, val kind: String)

    // =========================================================
    //  PESSOAS
    // =========================================================

    data class BuscaPessoas(val pessoas: List<RowCard>, val obras: List<RowCard>, val de: String?)

}
