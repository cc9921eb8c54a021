/*
 * Drives MoviesScreen and SeriesScreen in a 1280×800 desktop Compose window, using an XtreamApi
 * built from StandInPanel.creds(). It checks which posters appear, and in what order, after the
 * user picks categories, searches, filters, sorts, opens Recently watched and enters the PIN for
 * locked categories. The posters helper reads titles by their on-screen position, so order checks
 * follow the layout row by row. The first two Nav callbacks write each opened id into opened,
 * which the tests compare. Store and Session are global, so clear() resets the categories, PIN,
 * Kids mode and selection after each test.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.PinGate
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The movies and series screens against the stand-in panel. */
@OptIn(ExperimentalTestApi::class)
class CatalogScreenTest {

    companion object {
        /**
         * The six movie titles the tests expect from the panel; posters() looks only for these
         * names, so other text on screen never counts as a poster.
         */
        private val movies = listOf("The Quiet Harbour", "Iron Valley", "Paper Kites", "North Line Express", "Salt and Stone", "A Summer Late")
    }

    @AfterEach
    fun clear() {
        // Store state outlives a test, so both vod category ids the tests touch are unlocked and
        // unhidden again; in the Kids-mode test "10" is the category that Action opens.
        listOf("10", "12").forEach { Store.setCategoryLocked("vod", it, false); Store.setCategoryHidden("vod", it, false) }
        // Clearing the remembered category makes the next test's screen start from its default
        // list instead of the last category picked.
        Store.kidsMode = false; Store.setPin(null); Store.unlocked = false; Session.selectedCategory.clear()
    }

    private val api = XtreamApi(StandInPanel.creds())
    private val opened = mutableListOf<String>()
    /**
     * Both item callbacks record the id, so a test can check what a poster click opened without
     * knowing which callback fired; the tests expect "302" for Iron Valley and "403" for Pebble
     * and Friends.
     */
    private val nav = Nav({ opened += it.id }, { opened += it.id }, {}, {}, {})

    /** The posters shown, row by row. */
    private fun ComposeUiTest.posters(names: List<String> = movies) = names.mapNotNull { n ->
        onAllNodesWithText(n).fetchSemanticsNodes().firstOrNull()?.let { n to it.positionInRoot }
    }.sortedWith(compareBy({ it.second.y }, { it.second.x })).map { it.first }

    @Test
    fun `movies, a category, a search, a filter and a sort choose the posters, and a poster opens its movie`() = runDesktopComposeUiTest(1280, 800) {
        setContent { CompositionLocalProvider(LocalNav provides nav) { MoviesScreen(api) } }
        // Loading is asynchronous, so the test waits up to 15 s for all six posters; without the
        // wait the first assertion would see an empty list.
        waitUntil(timeoutMillis = 15_000) { posters().size == 6 }
        assertEquals(listOf("North Line Express", "The Quiet Harbour", "Iron Valley", "Paper Kites", "Salt and Stone", "A Summer Late"), posters())
        // Action narrows the list to its two movies, still in the default order from the line
        // above.
        onNodeWithText("Action").performClick()
        waitForIdle()
        assertEquals(listOf("North Line Express", "Iron Valley"), posters())
        // The sort button is found by its label, built from tr("tv_sort") with the newest-sort
        // name; after the click the two Action movies swap places.
        onNodeWithText(tr("tv_sort", tr("scr_sort_newest"))).performClick()
        assertEquals(listOf("Iron Valley", "North Line Express"), posters())
        // The search field is the only node with a set-text action. Lower-case "quiet" still finds
        // The Quiet Harbour, which is not in Action, so the search looks beyond the selected
        // category.
        onNode(hasSetTextAction()).performTextInput("quiet")
        assertEquals(listOf("The Quiet Harbour"), posters())
        // Clearing the search returns to the Action list before the filter is set.
        onNode(hasSetTextAction()).performTextClearance()
        onNodeWithText(tr("cat_filter")).performClick()
        // The 8+ rating choice, applied with Done, leaves only Iron Valley of the two Action
        // movies.
        onNodeWithText("★ 8+").performClick()
        onNodeWithText(tr("set_done")).performClick()
        assertEquals(listOf("Iron Valley"), posters())
        // The filter button label gains the number of criteria set, here one.
        onNodeWithText(tr("cat_filter") + " (1)").assertExists()
        // The click goes through LocalNav, which records Iron Valley's id.
        onNodeWithText("Iron Valley").performClick()
        assertEquals(listOf("302"), opened)
    }

    @Test
    fun `series, a category shows its series, and a poster opens the series`() = runDesktopComposeUiTest(1280, 800) {
        setContent { CompositionLocalProvider(LocalNav provides nav) { SeriesScreen(api) } }
        val series = listOf("Lighthouse Keepers", "Office Plants", "Pebble and Friends")
        waitUntil(timeoutMillis = 15_000) { posters(series).size == 3 }
        onNodeWithText("Kids Series").performClick()
        assertEquals(listOf("Pebble and Friends"), posters(series))
        onNodeWithText("Pebble and Friends").performClick()
        assertEquals(listOf("403"), opened)
    }

    @Test
    fun `a movie played counts at once in Recently watched and shows there`() = runDesktopComposeUiTest(1280, 800) {
        // Recently watched is emptied first, so the list the test opens starts with no posters.
        Store.clearRecent("vod")
        setContent { CompositionLocalProvider(LocalNav provides nav) { MoviesScreen(api) } }
        waitUntil(timeoutMillis = 15_000) { posters().size == 6 }
        onNodeWithText(tr("cat_recent")).performClick()
        assertEquals(emptyList<String>(), posters())
        // The play is saved straight to Store with no click on screen; the open list must pick it
        // up by recomposing after waitForIdle.
        Store.saveLastPlayed(api.play(runBlocking { api.movies() }.first { it.name == "Paper Kites" }))
        waitForIdle()
        assertEquals(listOf("Paper Kites"), posters())
        // The count next to the Recently watched label is a separate node inside the merged chip,
        // so it is found in the unmerged tree as a sibling holding "1".
        onAllNodes(hasText("1") and hasAnySibling(hasText(tr("cat_recent"))), useUnmergedTree = true)[0].assertExists()
    }

    @Test
    fun `in Kids mode a locked category shows its posters after the PIN, which it asks for each time`() = runDesktopComposeUiTest(1280, 800) {
        Store.setPin("1234")
        Store.kidsMode = true
        Store.setCategoryLocked("vod", "10", true)
        setContent { CompositionLocalProvider(LocalNav provides nav) { MoviesScreen(api); PinGate.Host() } }
        waitUntil(timeoutMillis = 15_000) { posters().isNotEmpty() }
        onNodeWithText("Iron Valley").assertDoesNotExist()
        repeat(2) {
            onNodeWithText("Action").performClick()
            "1234".forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
            assertEquals(listOf("North Line Express", "Iron Valley"), posters())
            onNodeWithText(tr("cat_all")).performClick()
            onNodeWithText("Iron Valley").assertDoesNotExist()
        }
    }

    @Test
    fun `the edit form hides a category and locks one behind the PIN, whose posters then stay out until the PIN opens it`() =
        runDesktopComposeUiTest(1280, 800) {
            setContent { CompositionLocalProvider(LocalNav provides nav) { MoviesScreen(api); PinGate.Host() } }
            waitUntil(timeoutMillis = 15_000) { posters().size == 6 }
            // The PIN is set only after the posters load; the lock button in the edit form then
            // asks for it.
            Store.setPin("1234")
            onNodeWithContentDescription(tr("scr_login_edit")).performClick()
            // The first lock button locks the first category in the edit list; the later asserts
            // show that this is Action.
            onAllNodesWithContentDescription(tr("pin_lock"))[0].performClick()
            "1234".forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
            // The first clickable sibling of the Comedy label is its hide toggle; the unmerged
            // tree is needed to reach it.
            onAllNodes(hasClickAction() and hasAnySibling(hasText("Comedy")), useUnmergedTree = true)[0].performClick()
            onNodeWithContentDescription(tr("set_done")).performClick()
            // Entering the PIN in the edit form left Store unlocked; resetting the flag makes the
            // new lock apply to the catalog.
            Store.unlocked = false
            waitForIdle()
            onNodeWithText("Comedy").assertDoesNotExist()
            // All now lacks Action's two movies and Paper Kites, which leaves with the hidden
            // category.
            assertEquals(listOf("The Quiet Harbour", "Salt and Stone", "A Summer Late"), posters())
            onNodeWithText("Action").performClick()
            "1234".forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
            assertEquals(listOf("North Line Express", "Iron Valley"), posters())
        }
}
