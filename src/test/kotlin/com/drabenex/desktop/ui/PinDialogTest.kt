/*
 * Checks PinDialog's keypad and keyboard input. The check callback gets the typed PIN and returns
 * null to accept or a message to show. A PIN goes out only with 4 to 8 digits.
 */
package com.drabenex.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.i18n.tr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PinDialogTest {

    @Test
    fun `the PIN goes out with 4 to 8 digits and a rejection clears it`() = runComposeUiTest {
        val sent = mutableListOf<String>()
        // Only "12345678" is accepted. Any other PIN gets the message "no".
        setContent { PinDialog("PIN", {}) { pin -> sent += pin; if (pin == "12345678") null else "no" } }
        fun press(keys: String) = keys.forEach { onNodeWithContentDescription("$it").performClick() }
        fun ok() = onNodeWithContentDescription(tr("pin_ok")).performClick()

        // Three digits are too short. The message appears and nothing is sent.
        press("123"); ok()
        onNodeWithText(tr("pin_too_short")).assertExists()
        assertEquals(emptyList<String>(), sent)
        // The three digits stay after the message, so "4" makes 1234, which goes out and is
        // rejected.
        press("4"); ok()
        onNodeWithText("no").assertExists()
        // The rejection cleared the field. Of nine digits only the first eight are kept, so
        // 12345678 is sent and accepted.
        press("123456789"); ok()
        assertEquals(listOf("1234", "12345678"), sent)
    }

    @Test
    fun `digits typed on the keyboard and Enter submit, though a key holds the focus`() = runComposeUiTest {
        val sent = mutableListOf<String>()
        setContent { PinDialog("PIN", {}) { pin -> sent += pin; null } }
        // Key events go to the focused "1" button, yet the dialog still takes the digits and Enter
        // submits them.
        onNodeWithContentDescription("1").performKeyInput {
            listOf(Key.Two, Key.Four, Key.Six, Key.Eight, Key.Enter).forEach { pressKey(it) }
        }
        assertEquals(listOf("2468"), sent)
    }
}
