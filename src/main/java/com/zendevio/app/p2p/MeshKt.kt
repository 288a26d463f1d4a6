@file:JvmName("MeshKt")

package com.zendevio.app.p2p

import java.util.BitSet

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
