package com.zendevio.app.p2p

import java.util.BitSet
import org.json.JSONException
import org.json.JSONObject

/** Overlay de descoberta+transferência entre pares. */
interface Mesh {
    /**
     * Unlike announce and announceParts, declares no JSONException, so Java callers are not made
     * to catch it.
     */
    fun broadcast(m: JSONObject)
    /** Anuncia o sid a todos os vizinhos. */
    @Throws(JSONException::class)
    fun announce(sid: String)
    /** Donos conhecidos de um sid. */
    fun holders(sid: String): List<String>
    /** Algum nó já disse que tem este sid? */
    fun knows(sid: String): Boolean = holders(sid).isNotEmpty()
    /** Pede [len] bytes em [off] do ficheiro [sid] ao par [peerId]. */
    fun fetch(peerId: String, sid: String, off: Int, len: Int, timeoutMs: Long): ByteArray?
    /** Como [fetch], com o resultado embrulhado num [Got]. */
    fun fetchEx(peerId: String, sid: String, off: Int, len: Int, timeoutMs: Long): Got = Got(fetch(peerId, sid, off, len, timeoutMs))
    /**
     * Along with the other members without a body, this must be implemented; fetchEx, knows,
     * sources, announceParts, cancel and shutdown have defaults.
     */
    fun openCount(): Int
    fun openIds(): List<String>
    fun drop(id: String)
    /** Anuncia as partes disponíveis de cada sid; no-op por omissão. */
    @Throws(JSONException::class)
    fun announceParts(ads: List<PartAd>) {}
    /** Map<peerId, BitSet> por dono do sid; por omissão sem mapa de partes (null). */
    fun sources(sid: String): Map<String, BitSet?> = holders(sid).associateWith { null }
    /** Desiste do pedido do sid a este par; no-op por omissão. */
    fun cancel(peerId: String, sid: String) {}
    /** Fecha todas as ligações. */
    fun closeAll()
    /** Encerramento; no-op por omissão. */
    fun shutdown() {}
    /** Mensagens do tracker que o P2PEngine não trata ele próprio. */
    @Throws(JSONException::class)
    fun onTracker(m: JSONObject)
}

/** Tamanho de um part na rede (256 KB). */
const val BLOCK = 262144

/** BitSet ⇄ hex: cada dígito leva 4 bits, o menos significativo primeiro. */
fun bitsToHex(b: BitSet, n: Int): String {
    // (n + 3) / 4 rounds up, so n = 10 needs 3 digits.
    val h = StringBuilder((n + 3) / 4)
    // Example: bits {0, 1, 4} with n = 8 give "31".
    for (i in 0 until n step 4) {
        var d = 0
        for (k in 0..3) if (i + k < n && b.get(i + k)) d = d or (1 shl k)
        h.append("0123456789abcdef"[d])
    }
    return h.toString()
}
fun hexToBits(s: String, n: Int): BitSet {
    val b = BitSet(n)
    s.forEachIndexed { i, c ->
        val d = Character.digit(c, 16); if (d < 0) return@forEachIndexed
        for (k in 0..3) if (i * 4 + k < n && (d shr k and 1) == 1) b.set(i * 4 + k)
    }
    return b
}
