/*
 * Orders triples by P2PEngine.sourceRank of their second element, the highest-ranked source coming
 * first.
 */
package com.zendevio.app.p2p

import kotlin.comparisons.compareValues

class P2PEngineLiveFetchRankComparator : Comparator<Triple<*, String, *>> {
   override fun compare(a: Triple<*, String, *>, b: Triple<*, String, *>): Int {
      // Ordem decrescente pelo rank da fonte.
      return compareValues(P2PEngine.sourceRank(b.second), P2PEngine.sourceRank(a.second))
   }
}
