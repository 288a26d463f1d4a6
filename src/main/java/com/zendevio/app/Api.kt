package com.zendevio.app

import android.content.SharedPreferences
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    private var apPrefs: SharedPreferences? = null
    private var epPrefs: SharedPreferences? = null
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
    private val JSON = "application/json".toMediaType()
    private val local = ConcurrentHashMap<String, Pair<Long, Progress>>()

    var token: String? = null
    var sessionId: String? = null
    var deviceKey: String = ""
    @Volatile var devState: DevState? = null   // estado do aparelho (status/plano/código) vindo do servidor
    @Volatile var devCode: String? = null      // código de 12 dígitos do aparelho

    private fun get(path: String): JSONObject {
        val b = Request.Builder().url(Config.baseUrl + path)
        token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            val body = r.body?.string() ?: ""
            // The body is kept in the message for errorText.
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}: $body")
            return JSONObject(body)
        }
    }

    private fun post(path: String, body: JSONObject, auth: Boolean = false, method: String = "POST"): JSONObject {
        val b = Request.Builder().url(Config.baseUrl + path).method(method, body.toString().toRequestBody(JSON))
        // The bearer token is attached only when auth is true, so the auth endpoints go out
        // without it.
        if (auth) token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r ->
            val txt = r.body?.string() ?: ""
            if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}: $txt")
            return JSONObject(txt)
        }
    }

    private fun delete(path: String) {
        val b = Request.Builder().url(Config.baseUrl + path).delete()
        token?.let { b.header("Authorization", "Bearer $it") }
        http.newCall(b.build()).execute().use { r -> if (!r.isSuccessful) throw RuntimeException("HTTP ${r.code}") }
    }

    /**
     * Form encoding, so spaces become '+'.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    fun postDiag(o: JSONObject) { post("/me/diag", o, true) }

    // ---------- config ----------
    fun loadConfig() {
        val j = get("/config")
        val b = j.getJSONObject("buffer"); val br = j.getJSONObject("broker")
        // Missing keys take the defaults shown, and the result then passes through sane().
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
        val sid = sessionId ?: return null
        val j = post("/auth/heartbeat", JSONObject().put("sessionId", sid))
        // The cached state is replaced only when the response carries "state"; an empty state
        // returns null.
        if (j.has("state")) devState = devState(j)
        return j.optString("state").ifEmpty { null }
    }

    /** Código do aparelho para exibir: 12 dígitos em blocos de 4, ou a chave do aparelho em maiúsculas. */
    fun codigoAparelho(): String {
        val c = devCode ?: apPrefs?.getString("devCode", null)
        // "123456789012" shows as "1234 5678 9012"; otherwise a key like "ab12cd34" shows as
        // "AB12-CD34".
        return if (c != null && c.length == 12) c.chunked(4).joinToString(" ")
        else deviceKey.uppercase(Locale.ROOT).chunked(4).joinToString("-")
    }

    private fun devState(j: JSONObject): DevState {
        val pay = j.optJSONObject("pay") ?: JSONObject()
        // Separators are dropped before the length check, e.g. "1234-5678-9012" becomes
        // "123456789012"; any other length leaves the stored code untouched.
        val c = j.optString("devCode").filter { it.isDigit() }.takeIf { it.length == 12 }
        // Persisted so codigoAparelho can show the code before the server answers again.
        if (c != null) { devCode = c; apPrefs?.edit()?.putString("devCode", c)?.apply() }
        val old = devState
        // Fields missing from the response keep the previous state's values; with no previous
        // state the defaults are false, 0 and 30 days, and state itself falls back to "expired".
        return DevState(j.optString("state", "expired"), j.optInt("daysLeft"),
            j.optString("expiresAt").takeIf { it.isNotEmpty() && it != "null" }, j.optBoolean("blocked"), j.optBoolean("trial"),
            j.optString("code").takeIf { it.isNotEmpty() && it != "null" } ?: old?.code,
            if (pay.has("enabled")) pay.optBoolean("enabled") else old?.payEnabled ?: false,
            if (pay.has("price_cents")) pay.optInt("price_cents") else old?.payPriceCents ?: 0,
            if (pay.has("days")) pay.optInt("days") else old?.payDays ?: 30)
    }

    private fun takeSession(j: JSONObject) {
        // A token without a sessionId clears sessionId, after which heartbeat sends nothing and
        // returns null.
        if (j.has("token")) { token = j.getString("token"); sessionId = j.optString("sessionId").takeIf { it.isNotEmpty() } }
    }

    /** Cadastra/entra pela chave do aparelho; devolve o estado. */
    fun device(deviceKey: String, model: String): DevState {
        this.deviceKey = deviceKey
        val j = post("/auth/device", JSONObject().put("deviceKey", deviceKey).put("model", model))
        takeSession(j); return devState(j).also { devState = it }
    }

    /** Ativa pelo código informado. */
    fun activate(deviceKey: String, code: String, model: String): DevState {
        this.deviceKey = deviceKey
        val j = post("/auth/activate", JSONObject().put("deviceKey", deviceKey).put("code", code).put("model", model))
        takeSession(j); return devState(j).also { devState = it }
    }

    /** Consulta o status do aparelho. Retorna o state atual. */
    fun deviceStatus(deviceKey: String): String {
        val j = get("/auth/device-status?deviceKey=${enc(deviceKey)}")
        val c = j.optString("devCode").filter { it.isDigit() }.takeIf { it.length == 12 }
        if (c != null) { devCode = c; apPrefs?.edit()?.putString("devCode", c)?.apply() }
        return j.optString("state")
    }

    /** Cria uma cobrança PIX para o aparelho. */
    fun createAppPay(deviceKey: String): AppPix {
        val j = post("/auth/pay", JSONObject().put("deviceKey", deviceKey))
        return AppPix(j.getString("reference"), j.optInt("amount_cents"), j.optInt("days"),
            j.optString("brcode").takeIf { it.isNotEmpty() && it != "null" },
            j.optString("qr_base64").takeIf { it.isNotEmpty() && it != "null" })
    }

    fun appPayStatus(reference: String): String = get("/auth/pay/${enc(reference)}").optString("status")

    fun errorText(e: Exception): String {
        val msg = e.message ?: return "Falha de conexão"
        // Failed calls throw "HTTP <code>: <body>", so a JSON error body starts at the first '{';
        // an array "message" yields only its first entry.
        val i = msg.indexOf('{')
        if (i >= 0) try {
            val j = JSONObject(msg.substring(i))
            val m = j.opt("message")
            return if (m is JSONArray) m.optString(0) else m?.toString() ?: msg
        } catch (_: Exception) {}
        // A message with no parseable JSON is shown as is only when it came from an HTTP status;
        // anything else is treated as no connection.
        return if (msg.startsWith("HTTP")) msg else "Sem conexão com o servidor"
    }

    fun liveCategories(): List<String> = toList(get("/catalog/live/categories").getJSONArray("categories"))

    fun vodCategories(): List<String> = toList(get("/catalog/vod/categories").getJSONArray("categories"))

    fun live(category: String?, q: String?): List<Channel> {
        val arr = get("/catalog/live?" + qs(category, q) + "&groups=1").getJSONArray("channels")
        return (0 until arr.length()).map {
            val j = arr.getJSONObject(it)
            // qLabel is null when the key is absent, and "" when it is present but not a string.
            Channel(j.getString("id"), j.getString("name"), j.opt("category") as? String, j.opt("logo") as? String,
                if (j.has("qLabel")) j.opt("qLabel") as? String ?: "" else null)
        }.filterNot { demo(it.name) } // canais demo são retirados pelo nome
    }
}
