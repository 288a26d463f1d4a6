/*
 * Pairs a sid and its size with a BitSet of the parts on offer.
 */
package com.zendevio.app.p2p

import java.util.BitSet

class PartAd(val sid: String, val size: Int, val bits: BitSet)
