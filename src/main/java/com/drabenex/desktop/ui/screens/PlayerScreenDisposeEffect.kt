/*
 * Supplies the cleanup for a DisposableEffect, deciding on disposal whether player gets released.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.drabenex.desktop.player.VideoPlayer

class PlayerScreenDisposeEffect(
    private val borrowed: VideoPlayer?,
    private val player: VideoPlayer,
) : DisposableEffectResult {
    /**
     * Compose calls this once, when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        // Release the player only when it was not borrowed.
        if (borrowed == null) player.release()
    }
}
