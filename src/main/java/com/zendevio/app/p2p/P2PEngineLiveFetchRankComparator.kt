package com.zendevio.app.p2p

import kotlin.comparisons.compareValues

/**
 * Each element must be a Triple whose second is a String, or a ClassCastException is thrown.
 */
class P2PEngineLiveFetchRankComparator<T> : Comparator<Any?> {
   override fun compare(a: Any?, b: Any?): Int {
      // Ordem decrescente pelo rank da fonte.
      return compareValues(P2PEngine.sourceRank((b as Triple<*, *, *>).second as String), P2PEngine.sourceRank((a as Triple<*, *, *>).second as String))
   }
}
