/*
 * Sets the global search shortcut back to null when the owning effect leaves composition.
 */
package com.drabenex.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.drabenex.desktop.ui.Shortcuts

/** Clears the search shortcut when the effect is disposed. */
class ShellSearchReset : DisposableEffectResult {
    override fun dispose() {
        Shortcuts.search = null
    }
}
