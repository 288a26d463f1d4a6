/*
 * Orders nullable pairs by their first Int only, with null keys sorting before numbers.
 */
package com.zendevio.app

import kotlin.comparisons.compareValues

class ApiSeriesDetailInlinedSortedBy1<T> : Comparator<Pair<Int?, T?>?> {
    override fun compare(a: Pair<Int?, T?>?, b: Pair<Int?, T?>?): Int {
        // Throws NullPointerException when either pair itself is null.
        return compareValues(a!!.first, b!!.first)
    }
}
