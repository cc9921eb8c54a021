/*
 * Holds one programme's times and archive flag, and derives its live state and progress from a
 * given instant.
 */
package com.drabenex.desktop.data

/** One program on a channel's EPG timeline. Times are epoch milliseconds. */
data class EpgEntry(
    val title: String,
    val description: String,
    val start: Long,
    val end: Long,
    /** Whether the program can be replayed from the archive. */
    val hasArchive: Boolean,
) {
    /**
     * The end is exclusive, so at exactly end the entry is past and no longer current.
     */
    fun isNow(now: Long = System.currentTimeMillis()): Boolean = now in start..<end

    fun isPast(now: Long = System.currentTimeMillis()): Boolean = now >= end

    fun progress(now: Long = System.currentTimeMillis()): Float {
        if (end <= start) return 0f
        // For start 0, end 100 and now 25 this gives 0.25; instants outside the slot clamp to 0 or
        // 1.
        return ((now - start).toFloat() / (end - start)).coerceIn(0f, 1f)
    }
}
