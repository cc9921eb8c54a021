/*
 * Models a channel with numbering, logo, categories, per-key sort values and catch-up settings.
 * The archive depth in hours drives hasArchive and a localized label. canReplay combines that
 * depth with an EPG entry's own archive flag to decide whether a past programme can be played
 * back.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.plural

data class Channel(
    val id: String,
    val num: Int,
    val name: String,
    val logo: String?,
    override val categoryId: String,
    val archiveHours: Int,          // max retroactive hours (0 = no catch-up)
    val radio: Boolean = false,
    /** Channel id used to match EPG data. */
    val epgId: String? = null,
    override val categoryIds: List<String> = listOf(categoryId),
    val sort: Map<String, Int> = emptyMap(),
    val catchupSource: String? = null,
    val url: String? = null
) : Categorized {

    val hasArchive: Boolean get() = archiveHours > 0

    /**
     * Whole days show as days: 48 gives "2" days, 36 gives "36" hours, and 0 takes the days branch
     * as 0 days.
     */
    val archiveLabel: String
        get() = if (archiveHours % 24 == 0) {
            val d = archiveHours / 24
            plural("core_archive_days", d, d)
        } else {
            plural("core_archive_hours", archiveHours, archiveHours)
        }

    /** Whether this past EPG entry can be replayed (channel has archive & it's in window). */
    fun canReplay(e: EpgEntry, now: Long = System.currentTimeMillis()): Boolean {
        // Entries on channels without archive, or that have not started yet relative to now, are
        // never replayable.
        if (!hasArchive || e.start >= now) return false
        // an entry flagged with archive is replayable; otherwise it must fall within the archive window.
        if (e.hasArchive) return true
        // The Long literal keeps large hour counts from overflowing Int; 72 hours reaches back
        // 259,200,000 ms before now.
        return e.start >= now - archiveHours * 3_600_000L
    }
}
