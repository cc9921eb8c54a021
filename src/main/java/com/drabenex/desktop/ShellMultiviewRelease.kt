/*
 * Runs when the owning effect is disposed and releases all players of whichever multiview is
 * current at that time.
 */
package com.drabenex.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.drabenex.desktop.ui.screens.MultiView

/** Releases the multiview's players when the effect is disposed. */
internal class ShellMultiviewRelease(private val multiview: MutableState<MultiView?>) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at dispose time, and nothing happens when it is null.
        multiview.value?.releaseAll()
    }
}
