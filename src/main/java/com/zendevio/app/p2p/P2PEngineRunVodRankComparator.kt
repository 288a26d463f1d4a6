package com.zendevio.app.p2p

import kotlin.comparisons.compareValues

class P2PEngineRunVodRankComparator : Comparator<Pair<*, String>> {
   override fun compare(a: Pair<*, String>, b: Pair<*, String>): Int {
      // Passing b before a sorts by descending rank.
      return compareValues(P2PEngine.sourceRank(b.second), P2PEngine.sourceRank(a.second))
   }
}
