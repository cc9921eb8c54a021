/*
 * Renders the screen for one detail entry: a movie or series detail screen gets the API client,
 * the item and a close callback, and null renders nothing. Closing works on the shared details
 * list and the refocus counter, so other composables reading them see the change.
 */
package com.drabenex.desktop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.ui.screens.MovieDetailScreen
import com.drabenex.desktop.ui.screens.SeriesDetailScreen

internal class ShellDetailContent(private val api: XtreamApi, private val details: SnapshotStateList<Detail>, private val refocus: MutableIntState) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, detail: Detail?) {
        // Pops the top detail and bumps the refocus counter.
        val close: () -> Int = remember {
            {
                // Removes this detail only while it is the top one: a page that is animating out
                // still takes clicks, and a second one must not close the detail under it.
                if (details.lastOrNull() == detail) details.removeAt(details.lastIndex)
                // The postfix increment returns the old count, which is why close is typed as
                // returning Int.
                refocus.intValue++
            }
        }
        when (detail) {
            is Detail.MovieD -> {
                // The remembered wrapper keeps the callback identity stable across recompositions
                // and drops close's Int result.
                val onClose: () -> Unit = remember { { close() } }
                MovieDetailScreen(api, detail.movie, onClose)
            }
            is Detail.SeriesD -> {
                val onClose: () -> Unit = remember { { close() } }
                SeriesDetailScreen(api, detail.series, onClose)
            }
            null -> {}
        }
    }
}
