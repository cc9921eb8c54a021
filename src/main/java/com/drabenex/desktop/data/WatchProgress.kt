/*
 * What progress sync asks of a played item before it sends a position to the account's server.
 */
package com.drabenex.desktop.data

/** A played item whose position may be kept on the server for resume. */
interface WatchProgress {
    /** True when a position is worth keeping for resume; false clears the server's copy. */
    fun isResumable(positionMs: Long, favoriteKeys: Set<String>): Boolean
}
