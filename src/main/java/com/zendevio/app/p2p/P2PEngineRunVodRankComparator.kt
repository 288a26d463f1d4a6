package com.zendevio.app.p2p

import kotlin.comparisons.compareValues

class P2PEngineRunVodRankComparator<T> : Comparator<Any?> {
   override fun compare(a: Any?, b: Any?): Int {
      // Each element must be a Pair whose second is a String. Passing b before a sorts by
      // descending rank.
      return compareValues(P2PEngine.sourceRank((b as Pair<*, *>).second as String), P2PEngine.sourceRank((a as Pair<*, *>).second as String))
   }
}
