package com.zendevio.app.player

import android.os.SystemClock
import android.util.Log
import com.zendevio.app.Api
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Aquecimento de canal: resolve o link e faz uma requisição barata
 *  (com &pre=1) em background. Link resolvido fica em cache até faltar
 *  pouco pra expirar. */
object LiveWarm {
    private const val TAG = "binZAP"
    private val links = ConcurrentHashMap<String, String>() // canal -> playUrl validado
    private val warmedAt = ConcurrentHashMap<String, Long>()
    private val pool: ExecutorService = Executors.newFixedThreadPool(2)
    private val http = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Reads the expiry from the e= query parameter in epoch seconds; a missing or non-numeric
     * value gives 0, which always counts as expired.
     */
    private fun expOf(url: String): Long =
        Regex("[?&]e=(\\d+)").find(url)?.groupValues?.get(1)?.toLongOrNull() ?: 0L

    /**
     * Needs more than 120 s of life left: with e=1000120 at now=1000000, exactly 120 remain and
     * the link is refetched.
     */
    private fun valid(url: String) = expOf(url) - System.currentTimeMillis() / 1000 > 120

    /** Link de play validado pra um canal ao vivo (cache local → troca
     *  reusa a URL já conhecida). fresh=true ignora o cache. */
    fun link(id: String, fresh: Boolean = false): String {
        // fresh=true still overwrites the cached entry with the new link.
        if (!fresh) links[id]?.takeIf { valid(it) }?.let { return it }
        return Api.playUrl("live", id).also { links[id] = it }
    }

    /** Aquece um canal em background (ignora se já aqueceu há <15s). */
    fun warm(id: String?) {
        if (id == null) return
        val now = SystemClock.elapsedRealtime()
        val last = warmedAt[id]
        if (last != null && now - last < 15_000) return
        // Stamped before the task runs, so repeat calls during the fetch fall inside the 15 s
        // window and are skipped.
        warmedAt[id] = now
        pool.execute {
            try {
                val url = link(id)
                val t0 = SystemClock.elapsedRealtime()
                // Only the status and elapsed time are logged; use closes the response.
                http.newCall(Request.Builder().url("$url&pre=1").build()).execute().use { r ->
                    Log.i(TAG, "aquecido ${id.take(6)} (${r.code}) em ${SystemClock.elapsedRealtime() - t0} ms")
                }
            } catch (e: Exception) {
                warmedAt.remove(id) // pode tentar de novo
                Log.w(TAG, "aquecer ${id.take(6)}: ${e.message}")
            }
        }
    }
}
