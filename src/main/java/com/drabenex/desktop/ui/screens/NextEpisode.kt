/*
 * Points at one episode of a series; episode throws when index is outside episodes.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Episode
import com.drabenex.desktop.data.Series

internal class NextEpisode(val series: Series, val episodes: List<Episode>, val index: Int) {
    val episode: Episode get() = episodes[index]
}
