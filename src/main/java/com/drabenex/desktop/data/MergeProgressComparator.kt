/*
 * Sorts progress entries newest first; swapping the operands puts larger updated values earlier.
 */
package com.drabenex.desktop.data

import java.util.Comparator

/** Most recently updated progress first. */
internal class MergeProgressComparator : Comparator<Store.Progress> {
    override fun compare(a: Store.Progress, b: Store.Progress) = b.updated.compareTo(a.updated)
}
