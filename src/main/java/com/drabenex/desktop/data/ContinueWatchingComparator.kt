/*
 * Orders watch progress newest first by comparing b's updated against a's, reversing natural
 * order.
 */
package com.drabenex.desktop.data

import java.util.Comparator

/** Most recently updated progress first. */
internal class ContinueWatchingComparator : Comparator<Store.Progress> {
    override fun compare(a: Store.Progress, b: Store.Progress) = b.updated.compareTo(a.updated)
}
