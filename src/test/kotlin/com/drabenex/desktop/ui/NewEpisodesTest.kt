/*
 * Checks new-episode alerts for series 401. The series is put on the watchlist with episode 1003
 * as the known one, so the panel's latest, stored as 2002, is newer. Store is global, so
 * @BeforeEach resets the known episode and the mark, and sets the last check to 0 so a check is
 * due.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** New-episode alerts against the stand-in panel, whose series 401 ends with S02E02. */
@OptIn(ExperimentalTestApi::class)
class NewEpisodesTest {

    private val api = XtreamApi(StandInPanel.creds())
    private val opened = mutableListOf<String>()
    /**
     * The second callback records which series the notification opened.
     */
    private val nav = Nav({}, { opened += it.id }, {}, {}, {})

    @BeforeEach
    fun followWithOlderBaseline() {
        // toggleWatchlist flips the state, so it is called only when the series is not already
        // followed.
        if (!Store.isOnWatchlist("series", "401")) Store.toggleWatchlist("series", "401")
        Store.setKnownEpisode("401", 1003)
        Store.clearNewEpisode("401")
        Store.lastNewEpisodeCheck = 0
    }

    @Test
    fun `the watcher finds a newer episode, marks the series, and the notification opens it`() = runComposeUiTest {
        setContent { CompositionLocalProvider(LocalNav provides nav) { NewEpisodeWatcher(api) } }
        // Advances the test clock by 20 seconds, past any delay the watcher takes before its first
        // check.
        mainClock.advanceTimeBy(20_000)
        waitUntil(timeoutMillis = 10_000) { "401" in Store.newEpisodeSeries() }
        assertEquals(2002, Store.knownEpisode("401"))
        // The notification follows the mark: click until it is the latest one.
        waitUntil(timeoutMillis = 10_000) { ReminderWatcher.click(); opened.isNotEmpty() }
        assertEquals(listOf("401"), opened)
    }

    @Test
    fun `a check runs at most once in 12 hours`() = runBlocking {
        // 11 hours since the last check is under the 12-hour limit. No check runs, and the known
        // episode stays 1003.
        Store.lastNewEpisodeCheck = System.currentTimeMillis() - 11 * 3_600_000L
        NewEpisodes.checkIfDue(api, nav)
        assertEquals(1003, Store.knownEpisode("401"))
        // At 13 hours a check is due and marks 401.
        Store.lastNewEpisodeCheck = System.currentTimeMillis() - 13 * 3_600_000L
        NewEpisodes.checkIfDue(api, nav)
        assertEquals(listOf("401"), Store.newEpisodeSeries().take(1))
    }
}
