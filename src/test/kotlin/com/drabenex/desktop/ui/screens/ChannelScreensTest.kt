/*
 * Runs LiveScreen, GuideScreen and RadioScreen in a Compose UI test with PinGate.Host, and with a
 * Nav whose fifth callback records each PlayRequest. The main clock is moved by hand, so the click
 * and await helpers step it themselves. The tests check play queues and their index, reuse of the
 * preview player, PIN-locked categories, guide catch-up and reminders, the radio visualizer style,
 * and the particle pools in VizEngine. clear() resets the Store and Session values the tests
 * change.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.PlayRequest
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.MusicVisualizer
import com.drabenex.desktop.ui.PinGate
import com.drabenex.desktop.ui.VisualStyle
import com.drabenex.desktop.ui.VizEngine
import com.drabenex.desktop.ui.sparkCount
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The live TV, guide and radio screens against the stand-in panel, as the shell shows them. */
@OptIn(ExperimentalTestApi::class)
class ChannelScreensTest {

    private val api = XtreamApi(StandInPanel.creds())
    private val played = mutableListOf<PlayRequest>()
    /**
     * Pairs the queue titles with the start index, so one assertion checks both what was queued
     * and which entry plays.
     */
    private val PlayRequest.titles get() = queue.map { it.title } to index

    @AfterEach
    fun clear() {
        Session.selectedCategory.clear()
        // "4" is the Sports category, which the PIN test locks.
        Store.setCategoryLocked("live", "4", false); Store.kidsMode = false; Store.setPin(null); Store.unlocked = false
        Store.guideGrid = null; Store.radioVisual = "mix"
    }

    /** Shows [screen] as the shell does, with the clock moved by hand: the visualizer never idles. */
    private fun ComposeUiTest.show(screen: @Composable () -> Unit) {
        mainClock.autoAdvance = false
        // PinGate.Host is composed after the screen, so the PIN prompt can appear over it.
        setContent { CompositionLocalProvider(LocalNav provides Nav({}, {}, {}, {}, { played += it })) { screen(); PinGate.Host() } }
    }

    /** Clicks the first node showing [text] and lets the screen recompose. */
    private fun ComposeUiTest.click(text: String) {
        onAllNodesWithText(text).onFirst().performClick()
        // With autoAdvance off, a click has no effect on screen until the clock is moved.
        mainClock.advanceTimeBy(100)
    }

    /**
     * Polls through StandInPanel.await, moving the clock 50 ms between checks, until some node
     * shows the text.
     */
    private fun ComposeUiTest.await(text: String) =
        StandInPanel.await(text, step = { mainClock.advanceTimeBy(50) }) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun `live TV lists the categories and numbered channels, and a click or a typed number plays within the list shown`() = runComposeUiTest {
        show { LiveScreen(api) }
        await("Harbour News")
        onNodeWithText("Jazz Pier FM").assertDoesNotExist()
        click("Documentary")
        await("History Lane")
        onNodeWithText("Harbour News").assertDoesNotExist()
        click("History Lane")
        assertEquals(listOf("City Report 24", "Nature World", "History Lane") to 2, played.single().titles)
        // The preview's player goes with the request, already on the channel.
        assertEquals(played.single().queue[2].url, played.single().player!!.url)
        // 1 is the number shown for City Report 24 (the provider's 2), not Harbour News.
        onNodeWithText("Nature World").requestFocus().performKeyInput { pressKey(Key.One) }
        mainClock.advanceTimeBy(1600)
        assertEquals(listOf("City Report 24", "Nature World", "History Lane") to 0, played.last().titles)
    }

    @Test
    fun `a channel played counts at once in Recently watched and shows in its list`() = runComposeUiTest {
        Store.clearRecent("live")
        show { LiveScreen(api) }
        await("Harbour News")
        val recent = { n: Int -> onAllNodes(hasText("$n") and hasAnySibling(hasText(tr("cat_recent"))), useUnmergedTree = true) }
        val channels = runBlocking { api.channels() }
        recent(0).assertCountEquals(1)
        Store.saveLastPlayed(api.play(channels.first { it.name == "Harbour News" }))
        mainClock.advanceTimeBy(100)
        recent(1).assertCountEquals(1)
        click(tr("cat_recent"))
        onNodeWithText("Nature World").assertDoesNotExist()
        Store.saveLastPlayed(api.play(channels.first { it.name == "Nature World" }))
        await("Nature World")
    }

    @Test
    fun `multiview stops the preview, and a channel played after it plays again`() = runComposeUiTest {
        show { LiveScreen(api) }
        await("Harbour News")
        click("Harbour News")
        val preview = played.single().player!!
        StandInPanel.await("the preview", step = { mainClock.advanceTimeBy(50) }) { preview.progressed }
        click(tr("tv_multiview"))
        assertTrue(!preview.playing && !preview.progressed)
        click("Harbour News")
        assertEquals(preview, played.last().player)
        StandInPanel.await("the preview again", step = { mainClock.advanceTimeBy(50) }) { preview.progressed }
    }

    @Test
    fun `a locked category asks for the PIN before its channels show, in Kids mode each time it is opened`() = runComposeUiTest {
        Store.setPin("1234")
        Store.setCategoryLocked("live", "4", true)
        Store.kidsMode = true
        show { LiveScreen(api) }
        await("Harbour News")
        onNodeWithText("Stadium One").assertDoesNotExist()
        repeat(2) {
            click("Sports")
            onNodeWithText(tr("pin_enter_hint")).assertExists()
            "1234".forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
            mainClock.advanceTimeBy(100)
            await("Stadium One")
            mainClock.advanceTimeBy(1000)
            click(tr("cat_all"))
            onNodeWithText("Stadium One").assertDoesNotExist()
        }
    }

    @Test
    fun `the guide shows a channel's programmes by day, a past one plays as catch-up and a coming one sets a reminder`() = runComposeUiTest {
        // Turns the grid off so the guide shows one channel's programmes by day.
        Store.guideGrid = false
        val harbour = runBlocking { api.channels() }.first { it.name == "Harbour News" }
        val epg = runBlocking { api.fullEpg(harbour) }
        // past is the first programme from yesterday's start on and coming the first from
        // tomorrow's start; their start times label the rows clicked below.
        val past = epg.first { it.start >= Fmt.startOfDay(-1) }
        val coming = epg.first { it.start >= Fmt.startOfDay(1) }
        show { GuideScreen(api) }
        await(tr("core_yesterday"))
        click(tr("core_yesterday"))
        click(Fmt.time(past.start))
        assertEquals("Harbour News", played.single().let { it.queue[it.index].title })
        // A past programme plays the channel with that programme as the replay.
        assertEquals(past, played.single().replay)
        click(tr("core_tomorrow"))
        click(Fmt.time(coming.start))
        assertTrue(Store.hasReminder(harbour.id, coming.start))
        // Toggling the same reminder removes it, so it does not carry over into other tests.
        Store.toggleReminder(Store.Reminder(harbour.id, harbour.name, coming.title, coming.start, coming.end))
    }

    @Test
    fun `radio lists the stations by name and plays one, and the style button steps the visualizer`() = runComposeUiTest {
        show { RadioScreen(api) }
        await("Radio Lighthouse")
        onNodeWithText("Harbour News").assertDoesNotExist()
        click("Radio Lighthouse")
        assertEquals(listOf("Jazz Pier FM", "Morning Talk Radio", "Radio Lighthouse") to 2, played.single().titles)
        assertNull(played.single().player)
        click(tr("viz_mix"))
        assertEquals("off", Store.radioVisual)
    }

    @Test
    fun `a visualizer that leaves compact mode ticks the full particle pools`() = runComposeUiTest {
        var compact by mutableStateOf(true)
        mainClock.autoAdvance = false
        setContent { MusicVisualizer(VisualStyle.FIREWORKS, Modifier.size(400.dp), compact) }
        mainClock.advanceTimeBy(200)
        compact = false
        mainClock.advanceTimeBy(200)
        val full = VizEngine.sparks(sparkCount(false))
        mainClock.advanceTimeBy(200)
        assertSame(full, VizEngine.sparks(sparkCount(false)))
    }
}
