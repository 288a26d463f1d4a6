package com.zendevio.app.p2p

import java.util.BitSet
import java.util.LinkedHashMap

/** Mapa sid → partes de um par, limitado a 24 entradas (sai a mais antiga). */
class UdpMeshPeerPartsMap internal constructor() : LinkedHashMap<String, BitSet?>(16, .75f, false) {
   /**
    * accessOrder is false, so putting an existing sid again does not move it to the back.
    */
   override fun removeEldestEntry(e: MutableMap.MutableEntry<String, BitSet?>): Boolean {
      // Checked after each insert, so the 25th sid evicts the oldest.
      return size > 24
   }
}
