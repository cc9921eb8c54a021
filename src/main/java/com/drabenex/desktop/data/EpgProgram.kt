/*
 * Holds one program's times and text; toEntry copies them plus an archive flag into EpgEntry.
 */
package com.drabenex.desktop.data

/** One EPG program; [toEntry] turns it into an [EpgEntry]. */
class EpgProgram(
    val epgId: String,
    val start: Long,
    val end: Long,
    val title: String,
    val description: String,
) {
    fun toEntry(hasArchive: Boolean): EpgEntry = EpgEntry(title, description, start, end, hasArchive)
}
