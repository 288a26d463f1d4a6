/*
 * Wraps the app's HTTP backend in a single object: every call goes through get, post or delete,
 * which prefix Config.baseUrl, block on OkHttp's synchronous execute, and turn a non-2xx reply
 * into a RuntimeException carrying the status and body, which errorText later turns into a message
 * for the user. device or activate should run first, since they set deviceKey and, through
 * takeSession, the bearer token and sessionId that authenticated calls, heartbeat and playUrl use.
 * iniciar must be given a Context before the SharedPreferences parts (device code and per-episode
 * memory) take effect; until then their writes are skipped and their reads find nothing. The
 * remaining methods map JSON replies into the nested data classes, treating null, blank and
 * literal "null" fields as absent, while saveProgress fills a short-lived in-memory progress cache
 * that progress reads first.
 */
package com.zendevio.app

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Process-wide state: token, sessionId, deviceKey and device status live here, so every screen
 * shares one session. The calls block, so Android callers must run them off the main thread.
 */
object Api {
    /**
     * Store for the 12-digit device code under the key "devCode"; assigned only by iniciar, so
     * writes before that are skipped by the safe calls.
     */
    private var apPrefs: SharedPreferences? = null
    /**
     * Per-episode memory written by lembrarProgresso and read by ultimoEpisodio and
     * progressoEpisodio; stays null until iniciar runs.
     */
    private var epPrefs: SharedPreferences? = null
    /**
     * One client for every request: at most 10 s to connect and 20 s between reads, after which
     * execute throws an IOException to the caller.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Content type attached to every body sent by post, including the PUT from saveProgress.
     */
    private val JSON = "application/json".toMediaType()
    // Progresso aprendido localmente: "kind:id" → (instante da escrita, progresso)
    private val local = ConcurrentHashMap<String, Pair<Long, Progress>>()

    /**
     * Filled only by takeSession. get and delete send it whenever it is non-null, while post sends
     * it only when called with auth = true.
     */
    var token: String? = null
    /**
     * heartbeat returns null without sending anything while this is null. takeSession stores null
     * instead of a blank id.
     */
    var sessionId: String? = null
    /**
     * Assigned by device and activate before their request is sent. playUrl sends the current
     * value, and codigoAparelho formats it when no valid device code is known.
     */
    var deviceKey: String = ""
        private set
    @Volatile var devState: DevState? = null   // estado do aparelho (status/plano/código) vindo do servidor
    /**
     * Set by devState and deviceStatus only when the reply's devCode still has exactly 12
     * characters after non-digits are removed; the same value is copied to apPrefs.
     */
    @Volatile var devCode: String? = null      // código de 12 dígitos do aparelho

    /**
     * Authenticated GET: the bearer header goes on whenever a token exists. The body is read once
     * inside use, so the response is closed even when an exception is thrown.
     */
    private fun get(path: String): JSONObject {
        val b = Request.Builder().url(Config.baseUrl + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            val body = r.body?.string() ?: ""
            // The raw body is kept in the message so errorText can pull a server "message" out of
            // it, e.g. "HTTP 400: {...}".
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}: $body")
            return JSONObject(body)
        }
    }

    /**
     * Sends body as JSON with the given verb (saveProgress uses PUT). Unlike get, the token is
     * attached only on request, so heartbeat, device, activate and the pay calls go out without
     * it.
     */
    private fun post(path: String, body: JSONObject, auth: Boolean = false, method: String = "POST"): JSONObject {
        val b = Request.Builder().url(Config.baseUrl + path).method(method, body.toString().toRequestBody(JSON))
        // With auth = true but no token yet, the request is still sent with no header.
        if (auth) token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            val txt = r.body?.string() ?: ""
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}: $txt")
            return JSONObject(txt)
        }
    }

    /**
     * The response body is never read, so a failure message holds only the code, e.g. "HTTP 404",
     * and errorText returns it unchanged.
     */
    private fun delete(path: String) {
        val b = Request.Builder().url(Config.baseUrl + path).delete()
        token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r -> if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}") }
    }

    /**
     * Form-style UTF-8 encoding: a space becomes "+" and "," becomes "%2C", which is how the id
     * lists in epgLote and epgNow are sent.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Authenticated fire-and-forget post; the reply JSON is parsed but thrown away.
     */
    fun postDiag(o: JSONObject) { post("/me/diag", o, true) }

    // ---------- config ----------
    fun loadConfig() {
        // "buffer" and "broker" are required, since getJSONObject throws when either is missing.
        // "player" is optional and falls back to "auto" and 0 ms.
        val j = get("/config")
        val b = j.getJSONObject("buffer"); val br = j.getJSONObject("broker")
        // Arguments are positional, so their order must match the PlayerCfg constructor. Each opt
        // call supplies the default used when the key is absent, and the result passes through
        // sane() before being stored.
        Config.player = PlayerCfg(
            b.optInt("targetOffsetSec", 30), b.optInt("minSec", 30), b.optInt("maxSec", 90),
            b.optInt("rebufferSec", 8), br.optBoolean("p2pEnabled", false),
            br.optString("mode", "off"), br.optString("trackerUrl", ""),
            br.optString("turnUrl", ""), br.optString("turnUser", ""), br.optString("turnPass", ""),
            br.optString("transport", "auto"), br.optInt("peerDeadlineMs", 2500),
            br.optInt("bufferFloorSec", 12), br.optDouble("maxUploadRatio", 2.0),
            br.optInt("uploadCapKbps", 4000), b.optInt("vodStartMs", 750),
            b.optInt("vodRebufferMs", 2000), j.optJSONObject("player")?.optString("preplay", "auto") ?: "auto",
            j.optJSONObject("player")?.optInt("preplayStrongMs", 0) ?: 0,
            j.optJSONObject("player")?.optInt("preplayMidMs", 0) ?: 0,
            br.optBoolean("txDynamic", false), br.optBoolean("busyRedirect", true),
            br.optInt("livePollMs", 2000), br.optInt("joinPeerWaitMs", 0)
        ).sane()
    }

    // ---------- auth / status do aparelho (server-authoritative) ----------
    /** Envia o heartbeat da sessão; devolve o state do aparelho ou null. */
    fun heartbeat(): String? {
        // With no session id there is nothing to report, so no request is made.
        val sid = sessionId ?: return null
        val j = post("/auth/heartbeat", JSONObject().put("sessionId", sid))
        // devState is replaced only when the reply has "state", so a reply without it leaves the
        // last known status in place.
        if (j.has("state")) devState = devState(j)
        // A missing or empty state is reported as null, not as an empty string.
        return j.optString("state").ifEmpty { null }
    }

    /** Código do aparelho para exibir: 12 dígitos em blocos de 4, ou a chave do aparelho em maiúsculas. */
    fun codigoAparelho(): String {
        // The in-memory code wins, then the one saved in apPrefs, so a code learned in an earlier
        // run still shows after a restart once iniciar has run.
        val c = devCode ?: apPrefs?.getString("devCode", null)
        // Example: "123456789012" becomes "1234 5678 9012". Otherwise deviceKey "ab12cd34ef56"
        // becomes "AB12-CD34-EF56" (blocks of 4 joined by dashes; the last block may be shorter).
        return if (c != null && c.length == 12) c.chunked(4).joinToString(" ")
        else deviceKey.uppercase(Locale.ROOT).chunked(4).joinToString("-")
    }

    /**
     * Builds a DevState from a reply, falling back to the previous DevState for code and payment
     * fields the reply leaves out, so partial replies do not wipe known values.
     */
    private fun devState(j: JSONObject): DevState {
        val pay = j.optJSONObject("pay") ?: JSONObject()
        // Example: "1234-5678-9012" becomes "123456789012" and is accepted. "12345" becomes null,
        // and the stored code is left alone.
        val c = j.optString("devCode").filter { it.isDigit() }.takeIf { it.length == 12 }
        if (c != null) { devCode = c; apPrefs?.edit()?.putString("devCode", c)?.apply() }
        // Read once before building, so each fallback uses the state from before this reply even
        // though callers store the result afterwards.
        val old = devState
        return DevState(j.optString("state", "expired"), j.optInt("daysLeft"),
            j.optString("expiresAt").takeIf { it.isNotEmpty() && it != "null" }, j.optBoolean("blocked"), j.optBoolean("trial"),
            j.optString("code").takeIf { it.isNotEmpty() && it != "null" } ?: old?.code,
            if (pay.has("enabled")) pay.optBoolean("enabled") else old?.payEnabled ?: false,
            if (pay.has("price_cents")) pay.optInt("price_cents") else old?.payPriceCents ?: 0,
            if (pay.has("days")) pay.optInt("days") else old?.payDays ?: 30)
    }

    /**
     * Replies without "token" leave the current session untouched. With one, sessionId is replaced
     * too, becoming null when the reply lacks it.
     */
    private fun takeSession(j: JSONObject) {
        if (j.has("token")) { token = j.getString("token"); sessionId = j.optString("sessionId").takeIf { it.isNotEmpty() } }
    }

    /** Cadastra/entra pela chave do aparelho; devolve o estado. */
    fun device(deviceKey: String, model: String): DevState {
        // Stored before the request, so the key is kept even if the call throws.
        this.deviceKey = deviceKey
        val j = post("/auth/device", JSONObject().put("deviceKey", deviceKey).put("model", model))
        // takeSession runs first so the session is set before devState is stored. devState is
        // assigned here as well as returned, so heartbeat's merges start from it.
        takeSession(j); return devState(j).also { devState = it }
    }

    /** Ativa pelo código informado. */
    fun activate(deviceKey: String, code: String, model: String): DevState {
        // Same order as device: key saved, then session, then state.
        this.deviceKey = deviceKey
        val j = post("/auth/activate", JSONObject().put("deviceKey", deviceKey).put("code", code).put("model", model))
        takeSession(j); return devState(j).also { devState = it }
    }

    /** Consulta o status do aparelho. Retorna o state atual. */
    fun deviceStatus(deviceKey: String): String {
        // Only refreshes the device code. It does not change devState or the session, and returns
        // "" when the reply has no state.
        val j = get("/auth/device-status?deviceKey=${enc(deviceKey)}")
        val c = j.optString("devCode").filter { it.isDigit() }.takeIf { it.length == 12 }
        if (c != null) { devCode = c; apPrefs?.edit()?.putString("devCode", c)?.apply() }
        return j.optString("state")
    }

    /** Cria uma cobrança PIX para o aparelho. */
    fun createAppPay(deviceKey: String): AppPix {
        // "reference" is required (getString throws without it). It is the key appPayStatus polls
        // with.
        val j = post("/auth/pay", JSONObject().put("deviceKey", deviceKey))
        // brcode and qr_base64 become null when absent, blank-less empty or the text "null", so
        // the screen can tell which payment form was sent.
        return AppPix(j.getString("reference"), j.optInt("amount_cents"), j.optInt("days"),
            j.optString("brcode").takeIf { it.isNotEmpty() && it != "null" },
            j.optString("qr_base64").takeIf { it.isNotEmpty() && it != "null" })
    }

    /**
     * Returns "" when the reply has no status field.
     */
    fun appPayStatus(reference: String): String = get("/auth/pay/${enc(reference)}").optString("status")

    /**
     * Turns an exception into text for the user. A message with JSON in it yields the server's
     * "message", its first element if it is an array.
     */
    fun errorText(e: Exception): String {
        val msg = e.message ?: return "Falha de conexão"
        // get and post put the body after "HTTP <code>: ", so the first '{' marks where the JSON
        // starts.
        val i = msg.indexOf('{')
        if (i >= 0) try {
            val j = JSONObject(msg.substring(i))
            val m = j.opt("message")
            // Example: "HTTP 400: {\"message\":[\"inválido\"]}" gives "inválido". A JSON body
            // without "message" gives back the whole original text.
            return if (m is JSONArray) m.optString(0) else m?.toString() ?: msg
        } catch (_: Exception) {}
        // Unparseable messages: HTTP errors are shown as they are, and anything else (such as
        // IOExceptions from the client) becomes the generic no-connection text.
        return if (msg.startsWith("HTTP")) msg else "Sem conexão com o servidor"
    }

    /**
     * Every array element must be a string, as toList uses getString.
     */
    fun liveCategories(): List<String> = toList(get("/catalog/live/categories").getJSONArray("categories"))

    fun vodCategories(): List<String> = toList(get("/catalog/vod/categories").getJSONArray("categories"))

    /**
     * Channel list filtered by category and search text, with demo channels removed after parsing.
     */
    fun live(category: String?, q: String?): List<Channel> {
        // qs can return "", giving "/catalog/live?&groups=1", which still carries the groups flag.
        val arr = get("/catalog/live?" + qs(category, q) + "&groups=1").getJSONArray("channels")
        return (0 until arr.length()).map {
            val j = arr.getJSONObject(it)
            // qLabel is null when the key is absent, "" when it is present but not a string, and
            // the string otherwise.
            Channel(j.getString("id"), j.getString("name"), j.opt("category") as? String, j.opt("logo") as? String,
                if (j.has("qLabel")) j.opt("qLabel") as? String ?: "" else null)
        }.filterNot { demo(it.name) } // canais demo são retirados pelo nome
    }


    /** Client for the catalog endpoints. */

    /** VOD catalog for the given category, optionally filtered by a search query. */
    fun vod(category: String?, q: String?): List<Vod> {
        // Unlike live, no demo filter is applied. With no filters the path ends in a bare "?".
        val arr = get("/catalog/vod?${qs(category, q)}").getJSONArray("items")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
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
        // kind is added without encoding, while q is encoded and sent only when non-empty.
        val arr = get("/catalog/rows?kind=$kind" + (if (q.isNullOrEmpty()) "" else "&q=${enc(q)}"))
            .getJSONArray("rows")
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val items = o.getJSONArray("items")
            Row(o.getString("category"), (0 until items.length()).map { j ->
                items.getJSONObject(j).let {
                    // A missing progress is stored as -1.0, the "not given" value RowCard
                    // documents.
                    RowCard(it.getString("id"), it.getString("title"), it.opt("img") as? String, it.getString("kind"),
                        it.optDouble("progress", -1.0))
                }
            }.filterNot { it.kind == "live" && demo(it.title) })
        }
    }

    /** Top titles of the given kind, at most `limit` of them. */
    fun top(kind: String, limit: Int = 10): List<RowCard> {
        // The limit is sent to the server only; the returned list is not trimmed here.
        val a = get("/catalog/top?kind=${enc(kind)}&limit=$limit").getJSONArray("items")
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            // An item without its own kind takes the requested one.
            RowCard(c.getString("id"), c.getString("title"), c.opt("img") as? String,
                c.optString("kind", kind))
        }
    }

    /**
     * id is put into the path as given, without encoding.
     */
    fun vodDetail(id: String): VodDetail {
        val o = get("/catalog/vod/$id")
        // Positional up to genres; plot, genre, year and duration pass through str, so blanks and
        // "null" become null.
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

    /**
     * Prefers the "genres" array. Otherwise "genre" is split on commas and slashes, e.g.
     * "Drama/Comedy, Crime" gives [Drama, Comedy, Crime].
     */
    private fun generos(o: JSONObject): List<String> {
        o.optJSONArray("genres")?.let { a ->
            return (0 until a.length()).mapNotNull { a.optString(it).takeIf { s -> s.isNotBlank() && s != "null" } }
        }
        return str(o, "genre")?.split(",", "/")?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()
    }

    /**
     * Entries without a usable "key" are dropped; name and type default to "".
     */
    private fun videos(o: JSONObject): List<Video> {
        val a = o.optJSONArray("videos") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .mapNotNull { v -> str(v, "key")?.let { Video(it, v.optString("name"), v.optString("type")) } }
    }

    // Null, blank or literal "null" values are treated as absent.
    private fun str(o: JSONObject, k: String): String? =
        o.opt(k)?.takeIf { it != JSONObject.NULL }?.toString()
            ?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * Cast comes from "castList" objects or, failing that, from the comma-separated "cast" text as
     * role "cast" with no id. Directors are added after the cast.
     */
    private fun elenco(o: JSONObject): List<Pessoa> {
        val a = o.optJSONArray("castList")
        val cast = a?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { pessoa(it) } }
            ?: str(o, "cast")?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
                ?.map { Pessoa(null, it, null, null, "cast") } ?: emptyList()
        val d = o.optJSONArray("directors")
        val dirs = d?.let { arr -> (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .map { pessoa(it) } } ?: emptyList()
        // A director is dropped only when a cast member has the same non-null id, e.g. director id
        // 42 also in the cast. Directors with no id are always kept. Blank names are then removed.
        return (cast + dirs.filter { x -> cast.none { it.id != null && it.id == x.id } })
            .filter { it.name.isNotBlank() }
    }

    /**
     * Non-positive or null ids become null, so these people can't match in elenco's dedupe.
     */
    private fun pessoa(p: JSONObject): Pessoa = Pessoa(
        if (p.isNull("id")) null else p.optInt("id").takeIf { it > 0 },
        p.optString("name"),
        str(p, "character"),
        str(p, "photo"),
        p.optString("role", "cast"),
    )

    /**
     * Suffix added to query strings that already have parameters; empty when adult content is
     * locked.
     */
    private fun adulto(): String = if (Tv.adultoLiberado) "&adult=1" else ""

    @Throws(IOException::class, JSONException::class)
    fun pessoa(id: Int): PessoaDetalhe {
        // Here the flag is always sent, as adult=1 or adult=0, rather than only when unlocked.
        val o = get("/catalog/person/$id?adult=${if (Tv.adultoLiberado) 1 else 0}")
        val a = o.optJSONArray("items") ?: JSONArray()
        // Missing "items" gives an empty list; each item needs id and title, and kind defaults to
        // "vod".
        val obras = (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            Obra(
                RowCard(
                    id = c.getString("id"), title = c.getString("title"),
                    img = str(c, "img"), kind = c.optString("kind", "vod")
                ),
                year = if (c.isNull("year")) null else c.optInt("year"),
                character = str(c, "character"),
                role = c.optString("role", "cast"),
            )
        }
        // id is required (getInt), every other field is optional.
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
            obras = obras,
        )
    }

    /** Busca pessoas pelo nome: cards das pessoas, obras e o nome da pessoa de quem as obras vieram. */
    @Throws(IOException::class, JSONException::class)
    fun buscarPessoas(q: String): BuscaPessoas {
        // Adult flag is appended only when unlocked.
        val o = get("/catalog/search/people?q=${enc(q)}${adulto()}")
        val p = o.optJSONArray("people") ?: JSONArray()
        val i = o.optJSONArray("items") ?: JSONArray()
        return BuscaPessoas(
            pessoas = (0 until p.length()).map { j ->
                val x = p.getJSONObject(j)
                // Example: titles 1 gives "1 título", 5 gives "5 títulos", and 0 or null falls
                // back to knownFor.
                val t = if (x.isNull("titles")) 0 else x.optInt("titles")
                RowCard(
                    x.getInt("id").toString(), x.getString("name"), str(x, "photo"), "person",
                    sub = if (t == 1) "1 título" else if (t > 1) "$t títulos" else str(x, "knownFor")
                )
            },
            obras = (0 until i.length()).map { j ->
                val x = i.getJSONObject(j)
                // Works found for the person named in "itemsFrom", which becomes de.
                RowCard(x.getString("id"), x.getString("title"), str(x, "img"), x.optString("kind", "vod"))
            },
            de = o.optJSONObject("itemsFrom")?.optString("name"),
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun banners(): List<Banner> {
        // "banners" is required. targetId and image are kept only when they are strings.
        val a = get("/catalog/banners").getJSONArray("banners")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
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
        // Every season and episode field read with get* is required, so one incomplete episode
        // makes the whole call throw JSONException.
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
                    img = str(e, "img"),
                    plot = str(e, "plot"),
                    durationSec = e.optInt("durationSec", 0),
                )
            }
            // Each season is keyed by its number, and the list is sorted by it whatever order the
            // server used.
            so.getInt("season") to eps
        }.sortedWith(compareBy { it.first })
        // Positional up to seasons and elenco, named after that, with generos passed by position
        // into genres.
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
            certification = str(o, "certification"),
            videos = videos(o),
            tmdbId = if (o.isNull("tmdbId")) null else o.optInt("tmdbId").takeIf { it > 0 },
        )
    }

    // Direto do servidor, sem filtro de demo.
    fun hero(): List<Hero> {
        // A missing "hero" array or non-object entries give fewer items instead of an exception.
        val a = get("/catalog/hero").optJSONArray("hero") ?: return emptyList()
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
        // Year is shown as sub only when positive.
        val a = get("/catalog/top10?kind=${enc(kind)}").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            RowCard(
                id = c.getString("id"), title = c.getString("title"),
                img = str(c, "img"), kind = c.optString("kind", kind),
                sub = if (c.isNull("year")) null else c.optInt("year").takeIf { it > 0 }?.toString(),
            )
        }
    }

    // Canais ao vivo mais vistos agora, sem os de demo.
    fun topNow(): List<RowCard> {
        // kind is always "live" here, and demo titles are removed like in live.
        val a = get("/catalog/live/top-now").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            RowCard(
                id = c.getString("id"),
                title = c.getString("title"),
                img = str(c, "img"),
                kind = "live",
            )
        }.filterNot { demo(it.title) }
    }

    // Itens para continuar assistindo; com temporada e episódio o rótulo vira "T<temporada>:E<episódio>".
    fun continuar(kind: String): List<RowCard> {
        // Missing "items" gives an empty list.
        val a = get("/me/continue/$kind").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map { i ->
            val c = a.getJSONObject(i)
            // season and episode become numbers only when the keys exist and are not null, so sub
            // needs both.
            val se = c.has("season").takeIf { c.has("season") && !c.isNull("season") }?.let { c.optInt("season") }
            val ep = c.has("episode").takeIf { c.has("episode") && !c.isNull("episode") }?.let { c.optInt("episode") }
            // The title loses a trailing " · T<n>E<n>", e.g. "Show · T2E5" becomes "Show" with sub
            // "T2:E5".
            RowCard(
                id = c.getString("id"),
                title = c.getString("title").replace(Regex("\\s·\\sT\\d+E\\d+$"), ""),
                img = str(c, "img"),
                kind = c.optString("kind", kind),
                progress = c.optDouble("progress", -1.0),
                sub = if (se != null && ep != null) "T$se:E$ep" else null,
            )
        }
    }

    // Favoritos do tipo: id, título, imagem, kind
    fun favoritos(kind: String): List<RowCard> {
        // Missing "items" gives an empty list; kind falls back to the requested one.
        val a = get("/me/favorites/$kind").optJSONArray("items") ?: return emptyList()
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            RowCard(o.getString("id"), o.getString("title"), str(o, "img"),
                o.optString("kind", kind))
        }
    }

    // limpa o progresso lembrado de UM título
    fun limparProgresso(kind: String, id: String) {
        // Only the server copy is removed; the local map and episode prefs are left as they are.
        delete("/me/progress/$kind/$id")
    }

    // UMA página da grade (na ordem), com a contagem total
    fun grade(kind: String, category: String?, sort: String, offset: Int, limit: Int = 60): Grade {
        // category is sent only when non-empty, and the adult suffix comes last.
        val o = get("/catalog/grid?kind=${enc(kind)}&sort=${enc(sort)}&offset=$offset&limit=$limit" +
            (if (!category.isNullOrEmpty()) "&category=${enc(category)}" else "") + adulto())
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).map {
            val x = a.getJSONObject(it)
            val year = if (!x.isNull("year")) x.optInt("year").takeIf { y -> y > 0 }?.toString() else null
            // Example: year 2020 and quality "HD" give "2020 · HD"; with neither, the empty text
            // becomes a null sub.
            val sub = listOfNotNull(
                year,
                str(x, "quality")
            ).joinToString(" · ")
            RowCard(x.getString("id"), x.getString("title"), str(x, "img"),
                x.optString("kind", kind), -1.0, sub.ifEmpty { null })
        }
        // Without "total" the page size counts as the total.
        return Grade(items, o.optInt("total", items.size))
    }

    // Categorias de SÉRIE.
    fun seriesCategories(): List<String> =
        toList(get("/catalog/series/categories").getJSONArray("categories"))

    // coleção do filme: nome + filmes da coleção
    fun colecao(tmdbId: Int): Pair<String, List<RowCard>> {
        // The adult flag is always sent, as 0 or 1.
        val o = get("/catalog/collection/$tmdbId?adult=${if (Tv.adultoLiberado) 1 else 0}")
        val a = o.optJSONArray("items") ?: JSONArray()
        val items = (0 until a.length()).map {
            val x = a.getJSONObject(it)
            val year = if (!x.isNull("year")) x.optInt("year").takeIf { y -> y > 0 }?.toString() else null
            // Progress is 0.0 here, not the -1.0 used for "not given".
            RowCard(x.getString("id"), x.getString("title"), str(x, "img"),
                x.optString("kind", "vod"), 0.0, year)
        }
        // A missing name gives "".
        return o.optString("name") to items
    }

    // Still de cada episódio, por temporada: episódio → (foto, nome, sinopse, duração)
    fun stills(seriesId: String, season: Int): Map<Int, Still> {
        // A missing "episodes" array gives an empty map.
        val a = get("/catalog/series/$seriesId/stills?season=$season").optJSONArray("episodes")
            ?: return emptyMap()
        // Keyed by episode number: a missing number becomes 0, and a repeated number keeps the
        // later entry.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.associate {
            val e = it.optInt("episode")
            e to Still(e, str(it, "still"), str(it, "name"),
                str(it, "overview"),
                it.optInt("runtime").takeIf { r -> r > 0 && !it.isNull("runtime") })
        }
    }

    // EPG em LOTE: id do canal → programas
    fun epgLote(ids: List<String>): Map<String, List<Prog>> {
        // No request for an empty list.
        if (ids.isEmpty()) return emptyMap()
        // Ids are joined with commas and encoded as one value.
        val o = get("/catalog/live/epg?ids=${enc(ids.joinToString(","))}")
            .optJSONObject("epg")
            ?: return emptyMap()
        // LinkedHashMap keeps the order of the server's keys.
        val out = LinkedHashMap<String, List<Prog>>()
        for (k in o.keys()) {
            // A key whose value is not an array maps to an empty list.
            val p = o.optJSONArray(k) ?: JSONArray()
            out[k] = (0 until p.length()).map { prog(p.getJSONObject(it)) }
        }
        return out
    }

    /**
     * Authenticated; sends the deviceKey held right now, and "url" is required in the reply.
     */
    fun playUrl(kind: String, id: String): String =
        post("/playback/url",
            JSONObject().put("kind", kind).put("id", id).put("deviceKey", deviceKey),
            true).getString("url")

    // ---- Favoritos VOD/séries ----
    fun isFav(kind: String, id: String): Boolean =
        get("/me/favorites/$kind/$id").optBoolean("fav", false)

    /**
     * Returns the flag the server sent back, false if it is missing, not the one requested.
     */
    fun setFav(kind: String, id: String, fav: Boolean): Boolean =
        post("/me/favorites/$kind/$id", JSONObject().put("fav", fav), true)
            .optBoolean("fav", false)

    // Canais favoritos ao vivo
    fun favLive(): List<Channel> {
        // The channel name comes from "title" and category is null. "items" is required.
        val a = get("/me/favorites/live").getJSONArray("items")
        return (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Channel(o.getString("id"), o.getString("title"), null, o.opt("img") as? String)
        }
    }

    // Canais assistidos recentemente
    fun recentLive(): List<Channel> {
        // Reads the live continue list, unlike continuar, which returns RowCards.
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
        // The write time is stored so progress can serve this value for 2 minutes. Finished means
        // at least 95%: for 3,600,000 ms, 95 * dur / 100 = 3,420,000.
        local["$kind:$id"] = System.currentTimeMillis() to
            Progress(posMs, durMs, season, episode, durMs > 0L && posMs >= 95 * durMs / 100)
        // Only series episodes with known season, episode and a positive duration are saved to
        // disk.
        if (kind == "series" && season != null && episode != null && durMs > 0L) {
            // Value "posMs,durMs", e.g. "120000,2400000" for key "s1:1:3".
            epPrefs?.edit()?.putString("$id:$season:$episode", "$posMs,$durMs")?.apply {
                // With ultimo = false the episode is saved but the series' last-episode pointer is
                // not moved.
                if (ultimo) putString("ultimo:$id", "$season:$episode")
                // Inside this block apply() is the editor's commit, so both puts are saved
                // together.
                apply()
            }
        }
    }

    /**
     * Uses the application context so no Activity is kept. Repeated calls keep the first stores.
     */
    fun iniciar(c: Context) {
        if (epPrefs == null) epPrefs = c.applicationContext.getSharedPreferences("episodios", Context.MODE_PRIVATE)
        if (apPrefs == null) apPrefs = c.applicationContext.getSharedPreferences("aparelho", Context.MODE_PRIVATE)
    }

    // último episódio lembrado da série: temporada to episódio
    fun ultimoEpisodio(id: String): Pair<Int, Int>? {
        // Expects "season:episode", e.g. "2:7" gives 2 to 7; a malformed value gives null.
        val v = epPrefs?.getString("ultimo:$id", null)?.split(":") ?: return null
        val s = v.getOrNull(0)?.toIntOrNull()
        val e = v.getOrNull(1)?.toIntOrNull()
        return if (s != null && e != null) s to e else null
    }

    fun progressoEpisodio(id: String, season: Int, episode: Int): Progress? {
        // Parses the "pos,dur" value that lembrarProgresso writes.
        val v = epPrefs?.getString("$id:$season:$episode", null)?.split(",") ?: return null
        // Without a readable position there is no progress.
        val pos = v.getOrNull(0)?.toLongOrNull() ?: return null
        // An unreadable duration becomes 0, which makes finished false.
        val dur = v.getOrNull(1)?.toLongOrNull() ?: 0L
        return Progress(pos, dur, season, episode, dur > 0L && pos >= 95 * dur / 100)
    }

    // =========================================================
    //  PROGRESSO
    // =========================================================

    /** Leitura com cache curto — não bate no servidor a cada abertura de tela. */
    fun progress(kind: String, id: String): Progress {
        // A local write younger than 120,000 ms (2 minutes) is returned without a request, so a
        // value just saved wins over a server that may lag.
        local["$kind:$id"]?.let { (ts, p) -> if (System.currentTimeMillis() - ts < 120_000L) return p }
        // Anything older, or never saved here, is fetched; missing positions and durations read as
        // 0.
        val o = get("/me/progress/$kind/$id")
        return Progress(
            o.optLong("positionMs"), o.optLong("durationMs"),
            if (o.isNull("season")) null else o.optInt("season"),
            if (o.isNull("episode")) null else o.optInt("episode"),
            o.optBoolean("finished"),
        )
    }

    /**
     * Sends the playback position with PUT; season and episode are sent only when given.
     */
    fun saveProgress(kind: String, id: String, title: String, img: String?, posMs: Long,
                     durMs: Long, season: Int? = null, episode: Int? = null) {
        val b = JSONObject().put("kind", kind).put("id", id).put("title", title)
            .put("img", img ?: JSONObject.NULL).put("positionMs", posMs).put("durationMs", durMs)
        if (season != null) b.put("season", season)
        if (episode != null) b.put("episode", episode)
        // Live is never cached locally. The local write happens before the request, so it stays
        // even if the PUT fails.
        if (kind != "live") lembrarProgresso(kind, id, posMs, durMs, season, episode)
        // Authenticated PUT; the reply is not used.
        post("/me/progress", b, auth = true, method = "PUT")
    }

    // =========================================================
    //  EPG (grade de programação ao vivo)
    // =========================================================

    private fun prog(o: JSONObject) = Prog(o.optString("title"), o.optString("desc"),
        o.optLong("start"), o.optLong("stop"))

    /** Programa atual + próximos de um canal. */
    fun epg(channelId: String): Pair<Prog?, List<Prog>> {
        // channelId goes into the path without encoding.
        val o = get("/catalog/live/$channelId/epg")
        // now is null when the reply has no "now" object.
        val now = o.optJSONObject("now")?.let { prog(it) }
        // A missing "next" array gives an empty list.
        val next = o.optJSONArray("next")?.let { a -> (0 until a.length()).map { prog(a.getJSONObject(it)) } } ?: emptyList()
        return now to next
    }

    /** Programa atual de vários canais de uma vez. */
    fun epgNow(ids: List<String>): Map<String, Prog> {
        // No request for an empty id list.
        if (ids.isEmpty()) return emptyMap()
        // Unlike epgLote, "now" is required here and each value must be an object.
        val now = get("/catalog/live/epg-now?ids=" + enc(ids.joinToString(","))).getJSONObject("now")
        // Keys are channel ids, each mapped to its current program.
        return now.keys().asSequence().associateWith { prog(now.getJSONObject(it)) }
    }

    // =========================================================
    //  CATÁLOGO
    // =========================================================

    private fun qs(category: String?, q: String?): String {
        // Builds the filter query without the "?": "Todas" counts as no category.
        val p = mutableListOf<String>()
        // Example: category "Filmes" and q "a b" give "category=Filmes&q=a+b".
        if (!category.isNullOrEmpty() && category != "Todas") p += "category=" + enc(category)
        if (!q.isNullOrEmpty()) p += "q=" + enc(q)
        return p.joinToString("&")
    }

    /**
     * Throws JSONException if an element is missing, as getString does.
     */
    private fun toList(a: JSONArray) = (0 until a.length()).map { a.getString(it) }

    // =========================================================
    //  PAGAMENTOS DO APP
    // =========================================================

    data class AppPix(val reference: String, val amountCents: Int, val days: Int, val brcode: String?, val qrBase64: String?)
    /**
     * Payment fields fall back to the previous state in devState, with defaults false, 0 and 30
     * days.
     */
    data class DevState(val state: String, val daysLeft: Int, val expiresAt: String?, val blocked: Boolean, val trial: Boolean, val code: String?, val payEnabled: Boolean, val payPriceCents: Int, val payDays: Int)

    /**
     * targetId and image may be null.
     */
    data class Banner(val targetId: String?, val title: String, val image: String?, val kind: String)

    // =========================================================
    //  PESSOAS
    // =========================================================

    data class BuscaPessoas(val pessoas: List<RowCard>, val obras: List<RowCard>, val de: String?)


    /** HERO: banner. */
    data class Hero(val id: String, val kind: String, val title: String, val year: Int?, val backdrop: String?, val poster: String?, val origin: String)

    /** Pessoas */
    data class Pessoa(val id: Int?, val name: String, val character: String?, val photo: String?, val role: String)
    /**
     * Work in a person's filmography: the card plus year, character and role.
     */
    data class Obra(val card: RowCard, val year: Int?, val character: String?, val role: String)
    /**
     * Built by pessoa(id); only id is required from the server.
     */
    data class PessoaDetalhe(
        val id: Int, val name: String, val photo: String?, val photoSmall: String?, val bio: String?, val bioLang: String?,
        val birthday: String?, val deathday: String?, val age: Int?, val birthPlace: String?, val knownFor: String?,
        val obras: kotlin.collections.List<Obra>
    )

    /** Catálogo paginado. */
    data class Grade(val items: kotlin.collections.List<RowCard>, val total: Int)

    /** Episódios de uma série (por temporada). */
    data class Episode(val title: String, val season: Int, val episode: Int, val playUrl: String, val img: String? = null, val plot: String? = null, val durationSec: Int = 0)


    // -----------------------------------------------------------------
    // Primitivos de programa e progresso
    // -----------------------------------------------------------------

    data class Prog(val title: String, val desc: String, val start: Long, val stop: Long)

    /** Posição e duração (ms) de uma mídia, com temporada/episódio opcionais. */
    data class Progress(
        val positionMs: Long,
        val durationMs: Long,
        val season: Int?,
        val episode: Int?,
        val finished: Boolean = false,
    )

    // -----------------------------------------------------------------
    // Fileiras de capas
    // -----------------------------------------------------------------

    /** Uma fileira de capas. [category] é o cabeçalho. */
    data class Row(val category: String, val items: List<RowCard>)

    /**
     * Capa de uma fileira. [progress] vale -1.0 quando não informado.
     */
    data class RowCard(
        val id: String,
        val title: String,
        val img: String?,
        val kind: String,
        val progress: Double = -1.0,
        val sub: String? = null,
    )

    // -----------------------------------------------------------------
    // Detalhe de série — capa, sinopse, temporadas, elenco, backdrop etc.
    // -----------------------------------------------------------------

    data class SeriesDetail(
        val id: String,
        val title: String,
        val cover: String?,
        val plot: String?,
        val seasons: List<Pair<Int, List<Episode>>>,
        val elenco: List<Pessoa> = emptyList(),
        val year: String? = null,
        val backdrop: String? = null,
        val rating: String? = null,
        val genres: List<String> = emptyList(),
        val certification: String? = null,
        val videos: List<Video> = emptyList(),
        /** id do TMDB. */
        val tmdbId: Int? = null,
    )

    /**
     * Imagem e dados de UM episódio: [still] é a imagem; [name]/[overview]
     * descrevem o episódio; [runtime] é a duração.
     */
    data class Still(
        val episode: Int,
        val still: String?,
        val name: String?,
        val overview: String?,
        val runtime: Int?,
    )

    /**
     * key is always present: videos drops entries without one.
     */
    data class Video(val key: String, val name: String, val type: String)

    /**
     * collectionId and runtimeMin are null unless positive.
     */
    data class VodDetail(
        val id: String,
        val title: String,
        val cover: String?,
        val backdrop: String?,
        val plot: String?,
        val elenco: List<Pessoa>,
        val genre: String?,
        val year: String?,
        val duration: String?,
        val rating: String?,
        val genres: List<String> = emptyList(),
        val certification: String? = null,
        val videos: List<Video> = emptyList(),
        val collectionId: Int? = null,
        val collectionName: String? = null,
        val runtimeMin: Int? = null,              // duração em minutos
        val category: String? = null
    )
}
