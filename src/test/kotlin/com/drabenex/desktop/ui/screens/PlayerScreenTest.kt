/*
 * Shows PlayerScreen with a player supplied by each test, under a fixed WindowState and
 * BackDispatcher. Tests cover channel zapping, resuming, replay and return to live, episode
 * hand-off and format fallback. request and screenApi are Compose state, so assigning a new
 * request replaces what is playing without calling setContent again, and closing the screen sets
 * request to null, which removes it. The main clock does not advance by itself: time moves only in
 * 50 ms steps while await polls, or through explicit advanceTimeBy calls.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.drabenex.desktop.LocalWindowState
import com.drabenex.desktop.PlayRequest
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.player.VideoPlayer
import com.drabenex.desktop.ui.BackDispatcher
import com.drabenex.desktop.ui.LocalBackDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The player screen against the stand-in panel; each request hands the screen a player to watch. */
@OptIn(ExperimentalTestApi::class)
class PlayerScreenTest {

    private val api = XtreamApi(StandInPanel.creds())
    /**
     * Lazy, so channels are fetched once, on first use, and radio entries are left out.
     */
    private val channels by lazy { runBlocking { api.channels() }.filter { !it.radio } }
    private val window = WindowState()
    private val back = BackDispatcher()
    private var request by mutableStateOf<PlayRequest?>(null)
    private var screenApi by mutableStateOf(api)

    /**
     * Must be called once per test before the request changes; autoAdvance is turned off first so
     * the player's timers run only when await or a test advances the clock.
     */
    private fun ComposeUiTest.show(first: PlayRequest) {
        mainClock.autoAdvance = false
        request = first
        setContent {
            CompositionLocalProvider(LocalWindowState provides window, LocalBackDispatcher provides back) {
                // The close callback clears request, which is what the closed waits below look
                // for.
                request?.let { PlayerScreen(screenApi, it) { request = null } }
            }
        }
    }

    /**
     * Each poll advances the virtual clock by 50 ms, so screen timers and state updates progress
     * between checks.
     */
    private fun ComposeUiTest.await(what: String, ok: () -> Boolean) =
        StandInPanel.await(what, step = { mainClock.advanceTimeBy(50) }, ok = ok)

    private fun ComposeUiTest.press(key: Key) = onRoot().performKeyInput { pressKey(key) }

    @Test
    fun `channels zap by keys around the list and by number, and a handed-over player plays on`() = runComposeUiTest {
        val queue = channels.take(3).map { api.play(it) }
        // The player is already playing before it is handed over, the way the screen gets it from
        // a preview.
        val player = VideoPlayer().apply { play(queue[0].url, live = true) }
        show(PlayRequest(queue, 0, player = player))
        // A channel counts as playing once the URL ends in its id with .ts and playback has
        // progressed.
        fun playing(id: String) = await("channel $id") { player.url!!.endsWith("/$id.ts") && player.progressed }
        playing("101")
        // Opening the player puts the window into fullscreen.
        assertEquals(WindowPlacement.Fullscreen, window.placement)
        // From the first of three channels, Down lands on 103, the last one, so the list wraps; Up
        // goes back to 101.
        press(Key.DirectionDown)
        playing("103")
        press(Key.DirectionUp)
        playing("101")
        // The digit key picks by number: Two lands on 102.
        press(Key.Two)
        playing("102")
        // Closing restores Floating placement but leaves the handed-over player running, which is
        // checked by frames still growing; the test releases it itself.
        back.onBack()
        await("closed") { request == null }
        assertEquals(WindowPlacement.Floating, window.placement)
        val frames = player.frameCount
        await("the preview plays on") { player.frameCount > frames + 10 }
        player.release()
    }

    @Test
    fun `a movie resumes where it was left`() = runComposeUiTest {
        val movie = api.play(runBlocking { api.movies() }.first { it.id == "301" })
        // Stored at position 0 of 20_000, so the movie starts from the beginning.
        Store.saveProgress(movie, 0, 20_000)
        val first = VideoPlayer()
        show(PlayRequest(listOf(movie), 0, player = first))
        await("the movie plays") { first.progressed && first.length > 0 }
        press(Key.DirectionRight)
        await("the seek") { first.position > 11_000 }
        // Extra clock time after the seek, before closing, so the new position can be stored; it
        // is expected between 11_000 and 19_000.
        mainClock.advanceTimeBy(600)
        back.onBack()
        await("closed") { request == null }
        first.release()
        assertTrue(Store.progress(movie.key)!!.position in 11_000..19_000)
        val second = VideoPlayer()
        // Setting a new request reopens the screen with a fresh player, which should start from
        // the stored position, at least 10_000.
        request = PlayRequest(listOf(movie), 0, player = second)
        await("resumed") { second.progressed && second.position > 0 }
        assertTrue(second.position >= 10_000, "starts at ${second.position}")
        second.release()
    }

    @Test
    fun `a past programme replays, and LIVE goes back to the channel, whose keys work again`() = runComposeUiTest {
        val channel = channels.first { it.id == "101" }
        // The last EPG entry that can be replayed and is not airing now.
        val past = runBlocking { api.fullEpg(channel) }.last { channel.canReplay(it) && !it.isNow() }
        val player = VideoPlayer()
        show(PlayRequest(channels.take(2).map { api.play(it) }, 0, replay = past, player = player))
        await("the replay") { player.url!!.contains("/timeshift/") && player.progressed }
        // Enter brings up the controls so the LIVE badge can be clicked.
        press(Key.Enter)
        onNodeWithText(tr("tv_badge_live")).performClick()
        await("live again") { player.url!!.endsWith("/live/demo/demo123/101.ts") && player.progressed }
        // Up working after returning to live shows that channel keys are active again; from 101 it
        // lands on 102.
        press(Key.DirectionUp)
        await("the next channel") { player.url!!.endsWith("/102.ts") && player.progressed }
        player.release()
    }

    @Test
    fun `a replay that reaches its end goes back to the channel live, with no next channel offered`() = runComposeUiTest {
        val channel = channels.first { it.id == "101" }
        val past = runBlocking { api.fullEpg(channel) }.last { channel.canReplay(it) && !it.isNow() }
        val player = VideoPlayer()
        show(PlayRequest(channels.take(2).map { api.play(it) }, 0, replay = past, player = player))
        await("the replay") { player.url!!.contains("/timeshift/") && player.progressed }
        // Waits up to 40_000 for the replay to run out and switch to channel 101 live; after that,
        // no play-now offer may appear.
        StandInPanel.await("live after the end", 40_000, { mainClock.advanceTimeBy(50) }) {
            player.url!!.endsWith("/live/demo/demo123/101.ts") && player.progressed
        }
        onNodeWithText(tr("scr_play_now"), substring = true).assertDoesNotExist()
        player.release()
    }

    @Test
    fun `the next episode is offered when one ends, and the one ended counts as watched`() = runComposeUiTest {
        val series = runBlocking { api.series() }.first { it.id == "402" }
        val episodes = runBlocking { api.seriesInfo(series.id) }.seasons.getValue(1).take(2).map { api.play(series, it) }
        // Resumed close to its end.
        Store.saveProgress(episodes[0], 17_000, 20_000)
        val player = VideoPlayer()
        show(PlayRequest(episodes, 0, player = player))
        // A position of at least 17_000 shows that playback resumed from the stored progress.
        await("the first episode") { player.progressed && player.position >= 17_000 }
        await("the end") { player.ended }
        // Gives the end-of-episode offer time to appear before it is clicked.
        mainClock.advanceTimeBy(500)
        onNodeWithText(tr("scr_play_now"), substring = true).performClick()
        await("the second episode") { player.url == episodes[1].url && player.progressed }
        // Progress for the ended episode is cleared, which is how it counts as watched.
        assertEquals(null, Store.progress(episodes[0].key))
        player.release()
    }

    @Test
    fun `a channel that fails in one format plays in the other, a refused one shows why and retries`() = runComposeUiTest {
        val channel = channels.first { it.id == "104" }
        // Clears any format remembered for 104, so the outcome depends only on this test.
        Store.setFormatFor(channel.id, null)
        // The stand-in has no mp4 live streams: the channel falls back to m3u8 and keeps it.
        screenApi = XtreamApi(StandInPanel.creds(), liveFormat = "mp4")
        val player = VideoPlayer()
        show(PlayRequest(listOf(screenApi.play(channel)), 0, player = player))
        await("the m3u8 stream") { player.url!!.endsWith("/104.m3u8") && player.progressed }
        // The format that worked is remembered for this channel.
        assertEquals("m3u8", Store.formatFor(channel.id))
        Store.setFormatFor(channel.id, null)
        // An expired account is refused in every format, so the screen shows a reason instead of
        // playing.
        screenApi = XtreamApi(StandInPanel.creds("expired", "expired123"))
        request = PlayRequest(listOf(screenApi.play(channel)), 0, player = player)
        val refused = tr("tv_err_stream_refused")
        await("the reason") { onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
        // Both formats were tried, and the channel follows the setting again.
        assertTrue(player.url!!.endsWith("/104.m3u8"))
        assertEquals(null, Store.formatFor(channel.id))
        onNodeWithText(tr("retry")).performClick()
        // Retry starts again from .ts and is refused again, so the reason stays on screen.
        await("the retry") { player.url!!.endsWith("/104.ts") && onAllNodesWithText(refused).fetchSemanticsNodes().isNotEmpty() }
        player.release()
    }
}
