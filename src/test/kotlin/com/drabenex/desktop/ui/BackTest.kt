/*
 * Checks BackDispatcher with BackHandler. A handler is registered through LocalBackDispatcher
 * while it is composed. onBack calls the newest enabled handler and reports whether any handler
 * took the event.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class BackTest {

    @Test
    fun `back goes to the newest enabled handler while it is composed`() = runComposeUiTest {
        val back = BackDispatcher()
        val got = mutableListOf<String>()
        var dialog by mutableStateOf(true)
        var dialogEnabled by mutableStateOf(true)
        setContent {
            CompositionLocalProvider(LocalBackDispatcher provides back) {
                BackHandler { got += "screen" }
                // Composed after the screen handler, so it is the newer one and wins while
                // enabled.
                if (dialog) BackHandler(enabled = dialogEnabled) { got += "dialog" }
            }
        }
        assertTrue(back.onBack())
        // A disabled handler is skipped, and back passes to the screen.
        dialogEnabled = false
        // Lets recomposition apply the changed flag before back is pressed.
        waitForIdle()
        assertTrue(back.onBack())
        dialogEnabled = true
        waitForIdle()
        assertTrue(back.onBack())
        // Leaving composition unregisters the dialog's handler.
        dialog = false
        waitForIdle()
        assertTrue(back.onBack())
        assertEquals(listOf("dialog", "screen", "dialog", "screen"), got)
    }

    @Test
    fun `back with no handler is left to the window`() {
        // false tells the caller that no handler took the event, leaving it to the window.
        assertFalse(BackDispatcher().onBack())
    }
}
