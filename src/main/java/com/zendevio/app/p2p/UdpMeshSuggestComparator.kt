package com.zendevio.app.p2p

import kotlin.comparisons.compareValues

/** Pares que têm o sid vêm primeiro. */
class UdpMeshSuggestComparator(private val sid: String) : Comparator<UdpMesh.Peer> {
   override fun compare(a: UdpMesh.Peer, b: UdpMesh.Peer): Int {
      // Passing b before a puts peers that have the sid first; within each group, pairs compare as
      // equal.
      return compareValues(if (b.have.contains(sid)) 1 else 0, if (a.have.contains(sid)) 1 else 0)
   }
}
