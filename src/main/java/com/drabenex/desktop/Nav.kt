/*
 * Collects the app's navigation callbacks in one object. play and replay both go through start,
 * which builds a PlayRequest and hands it to the private onPlay callback, so sections never build
 * requests themselves.
 */
package com.drabenex.desktop

import androidx.compose.runtime.staticCompositionLocalOf
import com.drabenex.desktop.data.EpgEntry
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Playable
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.player.VideoPlayer

/**
 * Navigation callbacks shared with every section.
 *
 * [play] starts a channel queue. [openMovie] opens a [Movie].
 */
class Nav(
    val openMovie: (Movie) -> Unit,
    /** Opens a series detail screen. */
    val openSeries: (Series) -> Unit,
    /** Switches the active main tab. */
    val goTab: (Tab) -> Unit,
    val logout: () -> Unit,
    private val onPlay: (PlayRequest) -> Unit,
    /** Opens multiview with [channels]; [index] is the focused tile. */
    val openMultiView: (channels: List<Playable>, index: Int) -> Unit = { _, _ -> },
) {
    /** Starts channel playback. [player]: reuse an existing player,
     *  or null to create one. [title]: optional program title. */
    fun play(
        list: List<Playable>,
        index: Int = 0,
        player: VideoPlayer? = null,
        title: String? = null,
    ) = start(list, index, null, player, title)

    /** Plays an EPG program as catch-up. */
    fun replay(
        channels: List<Playable>,
        index: Int,
        entry: EpgEntry,
        player: VideoPlayer? = null,
        title: String? = null,
    ) = start(channels, index, entry, player, title)

    /** Plays [item] on its own, without the list it came from. */
    fun castSingle(item: Playable) = play(listOf(item))

    // Shared by play, which passes a null replay for live playback, and replay, which passes the
    // EPG entry.
    private fun start(
        list: List<Playable>,
        index: Int,
        replay: EpgEntry?,
        player: VideoPlayer?,
        title: String? = null,
    ) {
        // An empty queue is dropped silently, so onPlay never gets a request without an item.
        if (list.isEmpty()) return
        // Clamps index into range: with three items, 7 becomes 2 and -1 becomes 0.
        onPlay(PlayRequest(list, index.coerceIn(0, list.lastIndex), replay, player, title))
    }
}

/** The shell's Nav, provided once above every section. */
val LocalNav = staticCompositionLocalOf<Nav> { error("LocalNav is provided by the shell") }
