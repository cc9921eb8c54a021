/*
 * Drives ParentalSettings through its buttons and the PIN keypad. It sets a PIN, switches Kids
 * mode on and off, and changes and removes the PIN. Store keeps the PIN and Kids mode globally, so
 * @AfterEach clears both.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.data.Credentials
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ParentalSettingsTest {

    @AfterEach
    fun clear() { Store.kidsMode = false; Store.setPin(null) }

    @Test
    fun `a new PIN is typed twice, and leaving Kids mode, changing or removing the PIN ask for the current one`() = runComposeUiTest {
        setContent { Column { ParentalSettings(XtreamApi(Credentials("http://127.0.0.1:9", "u", "p"))) } }
        fun click(text: String) = onNodeWithText(text).performClick()
        // Keypad keys are found by their digit as the content description, then confirmed with the
        // OK key.
        fun enter(pin: String) {
            pin.forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
        }
        // The confirmation 4321 differs from 1234 and shows the mismatch message.
        click(tr("set_pin_set")); enter("1234"); enter("4321")
        onNodeWithText(tr("set_pin_mismatch")).assertExists()
        // One more matching entry completes the setup, so the first entry was kept.
        enter("1234")
        assertTrue(Store.checkPin("1234"))

        // Switching Kids mode on asks for no PIN.
        click(tr("tool_report_on"))
        assertTrue(Store.kidsMode)
        // A wrong PIN leaves Kids mode on.
        click(tr("viz_off")); enter("0000")
        onNodeWithText(tr("pin_wrong")).assertExists()
        assertTrue(Store.kidsMode)
        enter("1234")
        assertFalse(Store.kidsMode)

        // Changing takes the current PIN, then the new one twice.
        click(tr("set_pin_change")); enter("1234"); enter("5678"); enter("5678")
        assertTrue(Store.checkPin("5678"))
        click(tr("set_pin_remove")); enter("5678")
        assertFalse(Store.pinSet)
    }
}
