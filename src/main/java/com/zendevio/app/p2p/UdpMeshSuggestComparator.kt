package com.zendevio.app.p2p

import kotlin.comparisons.compareValues

/** Pares que têm o sid vêm primeiro. */
class UdpMeshSuggestComparator<T>(private val sid: String) : Comparator<Any?> {
   override fun compare(a: Any?, b: Any?): Int {
      // Passing b before a puts peers that have the sid first; within each group, pairs compare as
      // equal.
      return compareValues(if ((b as UdpMesh.Peer).have.contains(sid)) 1 else 0, if ((a as UdpMesh.Peer).have.contains(sid)) 1 else 0)
   }
}
