package com.zendevio.app

import org.json.JSONObject

/** Client for the catalog endpoints. */
object Api {

    /** VOD catalog for the given category, optionally filtered by a search query. */
    fun vod(category: String?, q: String?): List<Vod> {
        val arr = get("/catalog/vod?${qs(category, q)}").getJSONArray("items")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // "category" and "cover" become null when missing or not strings.
            Vod(o.getString("id"), o.getString("title"), o.opt("category") as? String, o.opt("cover") as? String)
        }
    }

    /** True when the name starts with the word "demo" (case-insensitive). */
    fun demo(nome: String): Boolean = Regex("^\\s*demo\\b", RegexOption.IGNORE_CASE).containsMatchIn(nome)

    /**
     * Horizontal carousels, one card set per category. Live cards whose title
     * marks them as demo content are dropped.
     */
    fun rows(kind: String, q: String?): List<Row> {
        val arr = get("/catalog/rows?kind=$kind" + (if (q.isNullOrEmpty()) "" else "&q=${enc(q)}"))
            .getJSONArray("rows")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val items = o.getJSONArray("items")
            Row(o.getString("category"), (0 until items.length()).map { j ->
                items.getJSONObject(j).let {
                    // A card without "progress" gets -1.0.
                    RowCard(it.getString("id"), it.getString("title"), it.opt("img") as? String, it.getString("kind"),
                        it.optDouble("progress", -1.0))
                }
            }.filterNot { it.kind == "live" && demo(it.title) })
        }
    }

    /** Top titles of the given kind, at most `limit` of them. */
    fun top(kind: String, limit: Int = 10): List<RowCard> {
        val a = get("/catalog/top?kind=${enc(kind)}&limit=$limit").getJSONArray("items")
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            // A card without its own kind takes the requested one.
            RowCard(c.getString("id"), c.getString("title"), c.opt("img") as? String,
                c.optString("kind", kind))
        }
    }

    fun vodDetail(id: String): VodDetail {
        val o = get("/catalog/vod/$id")
        return VodDetail(
            id, o.getString("title"), str(o, "cover"), str(o, "backdrop"), str(o, "plot"), elenco(o),
            str(o, "genre"), str(o, "year"), str(o, "duration"),
            o.opt("rating")?.takeIf { it != JSONObject.NULL }?.toString(),
            generos(o), str(o, "certification"), videos(o),
            // collection id and runtime only count when positive
            o.optJSONObject("collection")?.optInt("id")?.takeIf { it > 0 },
            o.optJSONObject("collection")?.let { str(it, "name") },
            if (!o.isNull("runtime")) o.optInt("runtime").takeIf { it > 0 } else null,
            str(o, "category"),
        )
    }

    private fun generos(o: JSONObject): List<String> {
        // A present "genres" array wins even when empty. Otherwise "Drama / Crime, War" splits
        // into Drama, Crime and War.
        o.optJSONArray("genres")?.let { a ->
            return (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() && s != "null" } }
        }
        return str(o, "genre")?.split(",", "/")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }

    private fun videos(o: JSONObject): List<Video> {
        val a = o.optJSONArray("videos") ?: return emptyList()
        // Entries that are not objects, or that lack a usable "key", are skipped.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .mapNotNull { v -> str(v, "key")?.let { Video(it, v.optString("name"), v.optString("type")) } }
    }

    // Null, blank or literal "null" values are treated as absent.
    private fun str(o: JSONObject, k: String): String? =
        o.opt(k)?.takeIf { it != JSONObject.NULL }?.toString()
            ?.takeIf { it.isNotBlank() && it != "null" }

    private fun elenco(o: JSONObject): List<Pessoa> {
        val a = o.optJSONArray("castList")
        // A present "castList" array wins even when empty. The comma-separated "cast" string is
        // read only when the array is absent, and each name becomes a cast entry with no id.
        val cast = a?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { pessoa(it) } }
            ?: str(o, "cast")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.map { Pessoa(null, it, null, null, "cast") } ?: emptyList()
        val d = o.optJSONArray("directors")
        val dirs = d?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { pessoa(it) } } ?: emptyList()
        // Directors whose non-null id already appears in the cast are dropped, but directors
        // without an id are always kept. Blank names are removed only after merging.
        return (cast + dirs.filter { x -> cast.none { it.id != null && it.id == x.id } })
            .filter { it.name.isNotBlank() }
    }

}
