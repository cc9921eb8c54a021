package com.drabenex.desktop.data

/** An item that can be played. */
data class Playable(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val image: String? = null,
    val url: String,
    val channel: Channel? = null,
    val resumable: Boolean = false,
    val resume: Boolean = true,
    val categoryId: String? = null,
    val seriesId: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
) : WatchProgress {
    /** Past the first 10 s, as Store keeps a resume position locally. */
    override fun isResumable(positionMs: Long, favoriteKeys: Set<String>) = resumable && positionMs > 10_000
}
