/*
 * Sets the session's player-open flag to false when the owning effect is disposed.
 */
package com.drabenex.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.drabenex.desktop.data.Session

/**
 * Clears the player-open flag when the effect is disposed.
 */
class ShellPlayerReset : DisposableEffectResult {
    override fun dispose() {
        Session.playerOpen = false
    }
}
