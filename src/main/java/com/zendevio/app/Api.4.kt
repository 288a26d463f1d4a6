package com.zendevio.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object Api {
    // Favoritos do tipo: id, título, imagem, kind
    fun favoritos(kind: String): List<RowCard> {
        val a = get("/me/favorites/$kind").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            RowCard(o.getString("id"), o.getString("title"), str(o, "img"),
                o.optString("kind", kind))
        }
    }

    private var apPrefs: SharedPreferences? = null
    private var epPrefs: SharedPreferences? = null
    var deviceKey: String = ""
        private set
    
    // Progresso aprendido localmente: "kind:id" → (instante da escrita, progresso)
    private val local = ConcurrentHashMap<String, Pair<Long, Progress>>()

    // limpa o progresso lembrado de UM título
    fun limparProgresso(kind: String, id: String) {
        delete("/me/progress/$kind/$id")
    }

    // UMA página da grade (na ordem), com a contagem total
    fun grade(kind: String, category: String?, sort: String, offset: Int, limit: Int = 60): Grade {
        // Category is added only when it is non-empty.
        val o = get("/catalog/grid?kind=${enc(kind)}&sort=${enc(sort)}&offset=$offset&limit=$limit" +
            (if (!category.isNullOrEmpty()) "&category=${enc(category)}" else "") + adulto())
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).map {
            val x = a.getJSONObject(it)
            // A null or non-positive year is left out, so sub reads like "2019 · HD", just one
            // part, or null when both are absent.
            val year = if (!x.isNull("year")) x.optInt("year").takeIf { y -> y > 0 }?.toString() else null
            val sub = listOfNotNull(
                year,
                str(x, "quality")
            ).joinToString(" · ")
            RowCard(x.getString("id"), x.getString("title"), str(x, "img"),
                x.optString("kind", kind), 0.0, sub.ifEmpty { null })
        }
        // Without "total", the count falls back to this page's size.
        return Grade(items, o.optInt("total", items.size))
    }

    // Categorias de SÉRIE.
    fun seriesCategories(): List<String> =
        toList(get("/catalog/series/categories").getJSONArray("categories"))

    // coleção do filme: nome + filmes da coleção
    fun colecao(tmdbId: Int): Pair<String, List<RowCard>> {
        val o = get("/catalog/collection/$tmdbId?adult=${if (Tv.adultoLiberado) 1 else 0}")
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).map {
            val x = a.getJSONObject(it)
            val year = if (!x.isNull("year")) x.optInt("year").takeIf { y -> y > 0 }?.toString() else null
            RowCard(x.getString("id"), x.getString("title"), str(x, "img"),
                x.optString("kind", "vod"), 0.0, year)
        }
        return o.optString("name") to items
    }

    // Still de cada episódio, por temporada: episódio → (foto, nome, sinopse, duração)
    fun stills(seriesId: String, season: Int): Map<Int, Still> {
        val a = get("/catalog/series/$seriesId/stills?season=$season").optJSONArray("episodes")
            ?: return emptyMap()
        // Entries that are not objects are skipped; a repeated episode number keeps the last
        // entry, and a missing one maps to 0.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associate {
            val e = it.optInt("episode")
            e to Still(e, str(it, "still"), str(it, "name"),
                str(it, "overview"),
                it.optInt("runtime").takeIf { r -> r > 0 && !it.isNull("runtime") })
        }
    }

    // EPG em LOTE: id do canal → programas
    fun epgLote(ids: List<String>): Map<String, List<Prog>> {
        // An empty list skips the request entirely.
        if (ids.isEmpty()) return emptyMap()
        val o = get("/catalog/live/epg?ids=${enc(ids.joinToString(","))}")
            .optJSONObject("epg")
            ?: return emptyMap()
        // Keeps the key order of the response.
        val out = LinkedHashMap<String, List<Prog>>()
        for (k in o.keys()) {
            val p = o.optJSONArray(k) ?: JSONArray()
            out[k] = (0 until p.length()).map { prog(p.getJSONObject(it)) }
        }
        return out
    }

    fun playUrl(kind: String, id: String): String =
        post("/playback/url",
            JSONObject().put("kind", kind).put("id", id).put("deviceKey", deviceKey),
            true).getString("url")

    // ---- Favoritos VOD/séries ----
    fun isFav(kind: String, id: String): Boolean =
        get("/me/favorites/$kind/$id").optBoolean("fav", false)

    fun setFav(kind: String, id: String, fav: Boolean): Boolean =
        post("/me/favorites/$kind/$id", JSONObject().put("fav", fav), true)
            .optBoolean("fav", false)

    // Canais favoritos ao vivo
    fun favLive(): List<Channel> {
        // Unlike favoritos, a missing "items" array throws JSONException here.
        val a = get("/me/favorites/live").getJSONArray("items")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // A non-string or null "img" becomes null.
            Channel(o.getString("id"), o.getString("title"), null, o.opt("img") as? String)
        }
    }

    // Canais assistidos recentemente
    fun recentLive(): List<Channel> {
        val a = get("/me/continue/live").getJSONArray("items")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Channel(o.getString("id"), o.getString("title"), null, o.opt("img") as? String)
        }
    }

    // Memória por episódio: "id:temporada:episódio" → "posição,duração";
    // "ultimo:id" → "temporada:episódio". "assistido" = passou de 95%.
    fun lembrarProgresso(kind: String, id: String, posMs: Long, durMs: Long, season: Int?, episode: Int?,
                         ultimo: Boolean = true) {
        // The in-memory entry is stamped with the write time. "Watched" uses integer math: with
        // durMs 1000 it becomes true at posMs 950; durMs 0 is never watched.
        local["$kind:$id"] = System.currentTimeMillis() to
            Progress(posMs, durMs, season, episode, durMs > 0L && posMs >= 95 * durMs / 100)
        // Only series episodes with a known season, episode and positive duration reach disk.
        // Before iniciar, epPrefs is null and only the in-memory entry is kept.
        if (kind == "series" && season != null && episode != null && durMs > 0L) {
            // Both keys go on one editor, so the inner apply() commits the position and the
            // "ultimo" marker together.
            epPrefs?.edit()?.putString("$id:$season:$episode", "$posMs,$durMs")?.apply {
                if (ultimo) putString("ultimo:$id", "$season:$episode")
                apply()
            }
        }
    }

    fun iniciar(c: Context) {
        // The application context keeps these preferences from holding an Activity; later calls
        // keep the first instance.
        if (epPrefs == null) epPrefs = c.applicationContext.getSharedPreferences("episodios", Context.MODE_PRIVATE)
        if (apPrefs == null) apPrefs = c.applicationContext.getSharedPreferences("aparelho", Context.MODE_PRIVATE)
    }

    // último episódio lembrado da série: temporada to episódio
    fun ultimoEpisodio(id: String): Pair<Int, Int>? {
        // Returns null when nothing is saved or either part fails to parse as Int.
        val v = epPrefs?.getString("ultimo:$id", null)?.split(":") ?: return null
        val s = v.getOrNull(0)?.toIntOrNull()
        val e = v.getOrNull(1)?.toIntOrNull()
        return if (s != null && e != null) s to e else null
    }

    fun progressoEpisodio(id: String, season: Int, episode: Int): Progress? {
        val v = epPrefs?.getString("$id:$season:$episode", null)?.split(",") ?: return null
        // Position is required; a missing or unreadable duration becomes 0, which makes the
        // episode not watched.
        val pos = v.getOrNull(0)?.toLongOrNull() ?: return null
        val dur = v.getOrNull(1)?.toLongOrNull() ?: 0L
        return Progress(pos, dur, season, episode, dur > 0L && pos >= 95 * dur / 100)
    }
}
