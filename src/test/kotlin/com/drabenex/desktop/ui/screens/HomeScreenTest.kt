/*
 * Drives HomeScreen in a desktop Compose window against the panel from StandInPanel.creds(), after
 * seeding the global Store with watch progress or history. The first test records what the Nav
 * play callback receives, so clicks on the next-episode card and a continue-watching title can be
 * checked by item key. The second test sets a PIN, locks a movie category and turns on Kids mode
 * before composing, then checks which titles appear. clear runs after each test and resets every
 * Store setting the tests change.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Home against the stand-in panel. */
@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {

    /**
     * One client shared by both tests; each call fetches from the panel, so results are loaded
     * inside runBlocking before composing.
     */
    private val api = XtreamApi(StandInPanel.creds())

    @AfterEach
    fun clear() {
        // Store is global and outlives a test, so history, the lock on vod category 11, Kids mode
        // and the PIN are undone here; otherwise the next test would start with them still set.
        Store.clearHistory(); Store.setCategoryLocked("vod", "11", false); Store.kidsMode = false; Store.setPin(null)
    }

    @Test
    fun `home shows the panel's rails, what to continue and the next episode, and plays them`() = runDesktopComposeUiTest(1400, 1800) {
        runBlocking {
            // 600_000 of 6_000_000 is a tenth of the movie, so movie 306 counts as partly watched
            // and should show under continue watching.
            Store.saveProgress(api.play(api.movies().first { it.id == "306" }), 600_000, 6_000_000)
            val episodes = api.seriesInfo("401").seasons.getValue(1)
            // The first episode is saved with its position equal to its length, so it counts as
            // finished and home should offer episode 2 as the next one.
            Store.saveProgress(api.play(api.series().first { it.id == "401" }, episodes[0]), 2_700_000, 2_700_000)
        }
        val played = mutableListOf<String>()
        // Only the fifth callback does anything: it records the key of the item at the request's
        // index, so the assertion below can check what was played and in which order.
        val nav = Nav({}, {}, {}, {}, { played += it.queue[it.index].key })
        setContent { CompositionLocalProvider(LocalNav provides nav) { HomeScreen(api) } }
        // Data loads asynchronously; the next-episode label is waited for because it needs both
        // progress and series info before it appears.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(tr("home_next_episode")).fetchSemanticsNodes().isNotEmpty() }
        listOf("scr_home_continue_watching", "home_latest_movies", "home_top_movies", "home_new_series").forEach {
            onNodeWithText(tr(it)).assertExists()
        }
        onNodeWithText("Lighthouse Keepers · S1 E2").performClick()
        // The title can appear on more than one rail, so the first match is clicked.
        onAllNodesWithText("A Summer Late")[0].performClick()
        assertEquals(listOf("ep:4102", "vod:306"), played)
    }

    @Test
    fun `what is locked now stays off every rail and off continue watching, and Kids mode leaves adult channels out`() =
        runDesktopComposeUiTest(1400, 1800) {
            runBlocking {
                Store.saveProgress(api.play(api.movies().first { it.id == "306" }), 600_000, 6_000_000)
                // Watch history for channels 101, 105 and 108 should fill the your-channels rail
                // that is waited on below.
                api.channels().filter { it.id in setOf("101", "105", "108") }.forEach { Store.recordWatch(api.play(it)) }
            }
            // The PIN is set before the lock, and Kids mode is turned on, all before setContent,
            // so the first composition already applies them.
            Store.setPin("1234")
            Store.setCategoryLocked("vod", "11", true)
            Store.kidsMode = true
            setContent { CompositionLocalProvider(LocalNav provides Nav({}, {}, {}, {}, {})) { HomeScreen(api) } }
            waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(tr("home_your_channels")).fetchSemanticsNodes().isNotEmpty() }
            // Harbour News has to remain; the titles below are expected to be gone, including
            // movie 306 and the whole continue-watching heading, even though its progress was
            // saved.
            onNodeWithText("Harbour News").assertExists()
            listOf(tr("scr_home_continue_watching"), "A Summer Late", "The Quiet Harbour", "Iron Valley", "Late Lounge").forEach {
                onNodeWithText(it).assertDoesNotExist()
            }
        }
}
