/*
 * Opens MultiViewScreen on a MultiView whose first tile is already playing the first non-radio
 * channel, then fills the second tile by keyboard and the channel picker. It waits until both
 * tiles draw frames and checks which channel each holds and which one has sound. releaseAll runs
 * in finally, so the players are freed even when an assertion fails.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MultiViewScreenTest {

    @Test
    fun `a second tile gets its channel from the picker, and only the chosen tile has sound`() = runComposeUiTest {
        val api = XtreamApi(StandInPanel.creds())
        // Radio entries are dropped, so index 0 is the first TV channel and index 1 the next.
        val channels = runBlocking { api.channels() }.filter { !it.radio }.map { api.play(it) }
        // As the shell opens it: the first tile plays the channel multiview was opened on.
        val view = MultiView(api).apply { assign(0, channels, 0) }
        setContent { MultiViewScreen(view) {} }
        try {
            // Right moves to the second tile and Enter opens the picker for it; the click below
            // chooses the channel from the picker.
            onRoot().performKeyInput { pressKey(Key.DirectionRight); pressKey(Key.Enter) }
            onNodeWithText("Nature World").performClick()
            StandInPanel.await("two tiles", step = { waitForIdle() }) {
                // A slot without a player counts as zero frames, so the wait only ends once both
                // tiles have drawn more than five frames.
                view.slots.take(2).all { (it.player?.frameCount ?: 0) > 5 }
            }
            assertEquals(listOf("live:101", "live:103"), view.slots.mapNotNull { it.item?.key })
            // After picking, the second tile is the chosen one and has sound, while the first is
            // muted.
            assertEquals(listOf(true, false), view.slots.take(2).map { it.player!!.muted })
            // Assigning a channel to tile 0 makes it the chosen tile, so the sound moves back to
            // it.
            view.assign(0, channels, 1)
            assertEquals(listOf(false, true), view.slots.take(2).map { it.player!!.muted })
        } finally {
            view.releaseAll()
        }
    }
}
