package com.drabenex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Tracks whether the user is driving the app with a physical keyboard.
 */
object InputMode {
    /** Observable keyboard-mode flag; false until set. */
    var keyboard by mutableStateOf(false)
}
