/*
 * Stores numbered chunks of each title as files under cacheDir/vodc/<item>/<i>, with an in-memory
 * index and a running byte total. init must run first, since read and write return null or false
 * until root is set. write commits a chunk, then evicts the least recently used chunks until the
 * total fits under max.
 */
package com.zendevio.app.p2p

import android.content.Context
import android.util.Log
import java.io.File

/**
 * Cache de VOD em DISCO do próprio aparelho (no cacheDir do app).
 * LRU com teto fixo.
 */
object VodDisk {
    private const val TAG = "binP2P"
    /**
     * Access order means each get or put moves its key to the end, so iteration starts at the
     * least recently used chunk.
     */
    private val idx = LinkedHashMap<String, Int>(256, 0.75f, true)  // chave "titulo/i" → bytes
    private var bytes = 0L
    private var root: File? = null

    /** Teto PROPORCIONAL ao espaço livre real: ~1/3 do livre, entre 64 MB e 400 MB. */
    @Volatile var max = 400L * 1024 * 1024
        private set

    @Synchronized
    fun init(ctx: Context) {
        if (root != null) return
        val r = File(ctx.cacheDir, "vodc").apply { mkdirs() }
        File(ctx.cacheDir, "vodp2p").deleteRecursively()
        // Files are inserted oldest-first by lastModified, so after a restart the LRU order
        // follows file age.
        r.listFiles()?.filter { it.isDirectory }?.flatMap { d ->
            d.listFiles()?.map { d.name to it } ?: emptyList()
        }?.sortedBy { it.second.lastModified() }?.forEach { (item, f) ->
            if (f.name.endsWith(".tmp")) { f.delete(); return@forEach }
            val i = f.name.toIntOrNull() ?: return@forEach
            idx["$item/$i"] = f.length().toInt(); bytes += f.length()
        }
        // For example, 600 MB usable gives a 200 MB cap, while 90 MB gives 30 MB, which is raised
        // to 64 MB.
        max = (r.usableSpace / 3).coerceIn(64L * 1024 * 1024, 400L * 1024 * 1024)
        root = r
        Log.i(TAG, "cache de VOD no aparelho: ${idx.size} pedaços, ${bytes / (1 shl 20)} MB (teto ${max / (1 shl 20)} MB)")
    }

    fun has(item: String, i: Int) = synchronized(this) { idx.containsKey("$item/$i") }

    /** Pedaços deste título que o aparelho já tem. */
    fun keys(item: String): List<Int> = synchronized(this) {
        idx.keys.filter { it.startsWith("$item/") }.mapNotNull { it.substringAfter('/').toIntOrNull() }
    }

    val usedBytes get() = synchronized(this) { bytes }

    fun read(item: String, i: Int): ByteArray? {
        val r = root ?: return null
        // This lookup also marks the chunk as recently used.
        synchronized(this) { if (idx["$item/$i"] == null) return null }
        return try { File(r, "$item/$i").readBytes() } catch (_: Exception) { null }
    }

    fun write(item: String, i: Int, b: ByteArray): Boolean {
        val r = root ?: return false
        val renamed = try {
            val d = File(r, item).apply { mkdirs() }
            val tmp = File(d, "$i.tmp"); tmp.writeBytes(b)
            // After a crash, only a .tmp file is left behind, and init deletes it.
            tmp.renameTo(File(d, "$i"))
        } catch (e: Exception) { Log.w(TAG, "vod disco: ${e.message}"); return false }
        if (!renamed) return false
        synchronized(this) {
            // When a chunk is overwritten, its old size is subtracted first.
            idx.put("$item/$i", b.size)?.let { bytes -= it }
            bytes += b.size
            // LRU pelo acesso: trim removendo do MAIS ANTIGO.
            val it = idx.entries.iterator()
            while (bytes > max && it.hasNext()) {
                val e = it.next()
                // The new chunk is skipped, so bytes can stay above max if that chunk alone
                // exceeds it.
                if (e.key == "$item/$i") continue
                bytes -= e.value; File(r, e.key).delete(); it.remove()
            }
        }
        return true
    }
}
