/*
 * Holds typed digits as Compose state.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Typed number entry that keeps only the last 4 digits. */
class NumberEntry {
    var digits by mutableStateOf("")
    /**
     * Appends, then keeps the tail: "1234" plus '5' becomes "2345".
     */
    fun add(c: Char) { digits = (digits + c).takeLast(4) }
}
