/*
 * Decides from position and duration whether a programme counts as watched.
 */
package com.drabenex.desktop.data

/**
 * A programme counts as watched once the position reaches 90% of its duration or,
 * for programmes of at least 15 minutes, once it is within the final 3 minutes.
 */
object WatchedRule {
    const val PERCENT = 0.9
    const val END_MS = 180_000L
    const val MIN_DURATION_FOR_END_MS = 900_000L

    fun isWatched(positionMs: Long, durationMs: Long): Boolean {
        if (durationMs <= 0) return false
        if (positionMs >= durationMs * PERCENT) return true
        // Example: a 20-minute programme is 1,200,000 ms. At 1,030,000 ms it is below 90%
        // (1,080,000), but only 170,000 ms remain, so it counts as watched.
        return durationMs >= MIN_DURATION_FOR_END_MS && durationMs - positionMs <= END_MS
    }
}
