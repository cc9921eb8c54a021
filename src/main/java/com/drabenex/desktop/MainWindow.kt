/*
 * Publishes the main ComposeWindow and its WindowState, set and cleared by main's effects, so
 * bringToFront can un-minimize and raise the window on the AWT event thread.
 */
package com.drabenex.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.WindowState
import com.drabenex.desktop.ui.BackDispatcher

import java.awt.EventQueue

/** Holds the app's main window and its state for window operations from outside the composition. */
object MainWindow {
    @Volatile var window: ComposeWindow? = null

    var state: WindowState? = null

    /** The window's back dispatcher, set once the window has started. */
    var back: BackDispatcher? = null

    fun attachBack(back: BackDispatcher) { this.back = back }

    fun bringToFront() {
        EventQueue.invokeLater {
            state?.isMinimized = false
            window?.apply {
                toFront()
                isAlwaysOnTop = true
                isAlwaysOnTop = false
                requestFocus()
            }
        }
    }

}
