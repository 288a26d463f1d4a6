package com.zendevio.app

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Api {

    private fun pessoa(p: JSONObject): Pessoa = Pessoa(
        if (p.isNull("id")) null else p.optInt("id").takeIf { it > 0 },
        p.optString("name"),
        str(p, "character"),
        str(p, "photo"),
        p.optString("role", "cast"),
    )

    /**
     * This string starts with "&", so it only fits after a query that already has "?".
     */
    private fun adulto(): String = if (Tv.adultoLiberado) "&adult=1" else ""

    @Throws(IOException::class, JSONException::class)
    fun pessoa(id: Int): PessoaDetalhe {
        // Unlike adulto(), this sends adult=0 explicitly when adult content is not allowed.
        val o = get("/catalog/person/$id?adult=${if (Tv.adultoLiberado) 1 else 0}")
        val a = o.optJSONArray("items") ?: JSONArray()
        val obras = (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            Obra(
                RowCard(
                    id = c.getString("id"), title = c.getString("title"),
                    image = str(c, "img"), kind = c.optString("kind", "vod")
                ),
                year = if (c.isNull("year")) null else c.optInt("year"),
                character = str(c, "character"),
                role = c.optString("role", "cast"),
            )
        }
        return PessoaDetalhe(
            id = o.getInt("id"),
            name = o.optString("name"),
            photo = str(o, "photo"),
            photoSmall = str(o, "photoSmall"),
            bio = str(o, "biography"),
            bioLang = str(o, "bioLang"),
            birthday = str(o, "birthday"),
            deathday = str(o, "deathday"),
            age = if (o.isNull("age")) null else o.optInt("age"),
            birthPlace = str(o, "birthPlace"),
            knownFor = str(o, "knownFor"),
            items = obras,
        )
    }

    /** Busca pessoas pelo nome: cards das pessoas, obras e o nome da pessoa de quem as obras vieram. */
    @Throws(IOException::class, JSONException::class)
    fun buscarPessoas(q: String): BuscaPessoas {
        val o = get("/catalog/search/people?q=${enc(q)}${adulto()}")
        val p = o.optJSONArray("people") ?: JSONArray()
        val i = o.optJSONArray("items") ?: JSONArray()
        return BuscaPessoas(
            pessoas = (0 until p.length()).map { j ->
                val x = p.getJSONObject(j)
                // A missing or null count becomes 0, which makes the label fall back to knownFor.
                val t = if (x.isNull("titles")) 0 else x.optInt("titles")
                // A count of 1 shows "1 título" and a count of 3 shows "3 títulos". Zero or a
                // negative count shows knownFor instead.
                RowCard(
                    x.getInt("id").toString(), x.getString("name"), str(x, "photo"), "person",
                    season = if (t == 1) "1 título" else if (t > 1) "$t títulos" else str(x, "knownFor")
                )
            },
            obras = (0 until i.length()).map { j ->
                val x = i.getJSONObject(j)
                RowCard(x.getString("id"), x.getString("title"), str(x, "img"), x.optString("kind", "vod"))
            },
            nomeCelebridade = o.optJSONObject("itemsFrom")?.optString("name"),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun banners(): List<Banner> {
        // Unlike the other lists, a missing "banners" array throws JSONException.
        val a = get("/catalog/banners").getJSONArray("banners")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            // Values that are not strings, including JSON null, become null.
            Banner(
                targetId = o.opt("targetId") as? String,
                title = o.getString("title"),
                image = o.opt("image") as? String,
                kind = o.getString("kind"),
            )
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun seriesDetail(id: String): SeriesDetail {
        val o = get("/catalog/series/$id")
        val sa = o.getJSONArray("seasons")
        val seasons = (0 until sa.length()).map { i ->
            val so = sa.getJSONObject(i)
            val ea = so.getJSONArray("episodes")
            val eps = (0 until ea.length()).map { j ->
                val e = ea.getJSONObject(j)
                Episode(
                    title = e.getString("title"),
                    season = e.getInt("season"),
                    episode = e.getInt("episode"),
                    playUrl = e.getString("playUrl"),
                    image = str(e, "img"),
                    plot = str(e, "plot"),
                    durationSec = e.optInt("durationSec", 0),
                )
            }
            // The seasons are then sorted by ascending season number, whatever order the server
            // sent. Episodes keep the server's order.
            so.getInt("season") to eps
        }.sortedWith(compareBy { it.first })
        // A JSON null rating becomes null, and a number like 7.5 becomes "7.5".
        return SeriesDetail(
            id,
            o.getString("title"),
            str(o, "cover"),
            str(o, "plot"),
            seasons,
            elenco(o),
            year = str(o, "year"),
            backdrop = str(o, "backdrop"),
            rating = o.opt("rating")?.takeIf { it != JSONObject.NULL }?.toString(),
            generos(o),
            certificacao = str(o, "certification"),
            videos = videos(o),
            tmdbId = if (o.isNull("tmdbId")) null else o.optInt("tmdbId").takeIf { it > 0 },
        )
    }

    // Direto do servidor, sem filtro de demo.
    fun hero(): List<Hero> {
        // A missing "hero" array gives an empty list instead of throwing.
        val a = get("/catalog/hero").optJSONArray("hero") ?: return emptyList()
        // Entries that are not objects are dropped instead of throwing.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { h ->
            Hero(
                id = h.getString("id"),
                kind = h.optString("kind", "vod"),
                title = h.optString("title"),
                year = if (h.isNull("year")) null else h.optInt("year").takeIf { it > 0 },
                backdrop = str(h, "backdrop"),
                poster = str(h, "poster"),
                origin = h.optString("origin"),
            )
        }
    }

    // Top 10 por tipo.
    fun top10(kind: String): List<RowCard> {
        val a = get("/catalog/top10?kind=${enc(kind)}").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            // When an item has no kind, the requested kind is used. A missing year or one of 0
            // gives no label.
            RowCard(
                id = c.getString("id"), title = c.getString("title"),
                image = str(c, "img"), kind = c.optString("kind", kind),
                season = if (c.isNull("year")) null else c.optInt("year").takeIf { it > 0 }?.toString(),
            )
        }
    }

    // Canais ao vivo mais vistos agora, sem os de demo.
    fun topNow(): List<RowCard> {
        val a = get("/catalog/live/top-now").optJSONArray("items") ?: return emptyList()
        // Filtering happens after mapping, so fewer items than the server sent can come back.
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            RowCard(
                id = c.getString("id"),
                title = c.getString("title"),
                image = str(c, "img"),
                kind = "live",
            )
        }.filterNot { demo(it.title) }
    }

    // Itens para continuar assistindo; com temporada e episódio o rótulo vira "T<temporada>:E<episódio>".
    fun continuar(kind: String): List<RowCard> {
        val a = get("/me/continue/$kind").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            // Null unless the key exists and is not JSON null, so a season of 0 still counts as
            // present. The same applies to episode.
            val se = c.has("season").takeIf { c.has("season") && !c.isNull("season") }?.let { c.optInt("season") }
            val ep = c.has("episode").takeIf { c.has("episode") && !c.isNull("episode") }?.let { c.optInt("episode") }
            // A trailing suffix like " · T2E5" is removed from the title, so "Show · T2E5" becomes
            // "Show". The label is built only when both season and episode are set, so season 2
            // and episode 5 give "T2:E5". Missing progress becomes -1.0.
            RowCard(
                id = c.getString("id"),
                title = c.getString("title").replace(Regex("\\s·\\sT\\d+E\\d+$"), ""),
                image = str(c, "img"),
                kind = c.optString("kind", kind),
                progress = c.optDouble("progress", -1.0),
                season = if (se != null && ep != null) "T$se:E$ep" else null,
            )
        }
    }

}
