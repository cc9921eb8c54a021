/*
 * Checks rememberNumberEntry. Typed digits collect in digits, at most four, and after a pause they
 * are committed as one number and cleared.
 */
package com.drabenex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class NumberEntryTest {

    @Test
    fun `digits commit as one number after a pause, a fifth digit is dropped`() = runComposeUiTest {
        // Stops automatic time so only advanceTimeBy moves the clock and the pause is measured
        // exactly.
        mainClock.autoAdvance = false
        val committed = mutableListOf<Int>()
        lateinit var entry: NumberEntry
        setContent { entry = rememberNumberEntry { committed += it } }
        "00712".forEach { entry.add(it) }
        mainClock.advanceTimeBy(1000)
        // The fifth digit 2 was dropped.
        assertEquals("0071", entry.digits)
        assertEquals(emptyList<Int>(), committed)
        mainClock.advanceTimeBy(1000)
        // "0071" commits as 71, and the leading zeros vanish.
        assertEquals(listOf(71), committed)
        assertEquals("", entry.digits)
    }
}
