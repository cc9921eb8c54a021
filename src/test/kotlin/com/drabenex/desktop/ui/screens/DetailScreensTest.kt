/*
 * Checks that the movie and series detail pages, the series catalog and a series rail follow Store
 * changes made while they are on screen, with no user action. The first test saves watch progress
 * and expects the play buttons to switch to resume or continue. The second marks and clears a new
 * episode and expects the NEW badge to appear and leave on both the catalog poster and the rail
 * card.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.unit.dp
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The detail pages and series posters against the stand-in panel, while the store changes under them. */
@OptIn(ExperimentalTestApi::class)
class DetailScreensTest {

    private val api = XtreamApi(StandInPanel.creds())
    /**
     * Every navigation callback is a no-op; these tests only read what the pages show.
     */
    private val nav = Nav({}, {}, {}, {}, {})

    @Test
    fun `progress the player saves shows at once on the open movie and series pages`() = runDesktopComposeUiTest(1280, 900) {
        val movie = runBlocking { api.movies() }.first { it.id == "305" }
        val series = runBlocking { api.series() }.first { it.id == "403" }
        val episode = runBlocking { api.seriesInfo(series.id) }.seasons.getValue(1).first()
        // Progress at 0 of 600 000 ms still offers Play now. At 60 000 the page offers Resume and
        // a clear-progress button.
        Store.saveProgress(api.play(movie), 0, 600_000)
        Store.saveProgress(api.play(series, episode), 0, 600_000)
        // Switching this state swaps the movie page for the series page within the same
        // composition.
        var showMovie by mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalNav provides nav) {
                if (showMovie) MovieDetailScreen(api, movie) {} else SeriesDetailScreen(api, series) {}
            }
        }
        onNodeWithText(tr("scr_play_now")).assertExists()
        Store.saveProgress(api.play(movie), 60_000, 600_000)
        onNodeWithText(tr("scr_resume")).assertExists()
        onNodeWithText(tr("det_clear_progress")).assertExists()
        showMovie = false
        // The series page loads its data asynchronously, so the test waits for the first-episode
        // button before saving progress.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(tr("scr_play_first_ep")).fetchSemanticsNodes().isNotEmpty() }
        Store.saveProgress(api.play(series, episode), 60_000, 600_000)
        onNodeWithText(tr("scr_continue_ep", episode.season, episode.num)).assertExists()
        // The continue line includes the saved position as formatted by Fmt.clock(60 000).
        onNodeWithText(tr("scr_watching_from", Fmt.clock(60_000)), substring = true).assertExists()
    }

    @Test
    fun `a series with a new episode is marked NEW on its poster in the catalog and on rails until it is cleared`() =
        runDesktopComposeUiTest(1280, 900) {
            val series = runBlocking { api.series() }.first { it.id == "402" }
            // New-episode marks persist in Store, so every existing mark is cleared first and the
            // count starts from zero.
            Store.newEpisodeSeries().forEach(Store::clearNewEpisode)
            setContent {
                CompositionLocalProvider(LocalNav provides nav) {
                    Column {
                        // The catalog gets a 600 dp box, which leaves room in the 900-high window
                        // for the rail below it.
                        Box(Modifier.height(600.dp)) { SeriesScreen(api) }
                        SeriesRail(listOf(series), nav)
                    }
                }
            }
            // The series name shows twice when loading is done, once on the catalog poster and
            // once on the rail card.
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(series.name).fetchSemanticsNodes().size == 2 }
            val marks = { onAllNodesWithText(tr("scr_badge_new")).fetchSemanticsNodes().size }
            assertEquals(0, marks())
            Store.markNewEpisode(series.id)
            waitForIdle()
            assertEquals(2, marks())
            Store.clearNewEpisode(series.id)
            waitForIdle()
            assertEquals(0, marks())
        }
}
