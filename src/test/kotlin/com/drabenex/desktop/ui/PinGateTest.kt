/*
 * Checks PinGate. require holds an action until PinGate.Host's dialog gets the right PIN, and
 * after that the session stays unlocked. @AfterEach clears the global PIN and unlocked flag.
 */
package com.drabenex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PinGateTest {

    @AfterEach
    fun clear() { Store.setPin(null); Store.unlocked = false }

    @Test
    fun `a guarded action waits for the right PIN, then the session stays unlocked`() = runComposeUiTest {
        Store.setPin("2580")
        var runs = 0
        setContent { PinGate.Host() }
        // Needs Host composed, since the PIN is entered in Host's dialog.
        PinGate.require { runs++ }
        fun enter(pin: String) {
            pin.forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
        }
        enter("1111")
        onNodeWithText(tr("pin_wrong")).assertExists()
        // A wrong PIN never runs the action.
        assertEquals(0, runs)
        enter("2580")
        assertEquals(1, runs)
        assertTrue(Store.unlocked)
        // Once unlocked, require runs the action at once without asking again.
        PinGate.require { runs++ }
        assertEquals(2, runs)
    }
}
