/*
 * Wraps the close function's arguments in an object that implements the () -> Unit function type,
 * so it can be passed wherever a no-argument callback is expected. The constructor captures every
 * value once, and each invoke call hands all of them unchanged to close.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.window.WindowState
import com.drabenex.desktop.data.Playable
import com.drabenex.desktop.player.VideoPlayer
import kotlinx.coroutines.Job

internal class PlayerScreenCloseAction(
    private val st: RetryState,
    private val borrowed: VideoPlayer?,
    private val player: VideoPlayer,
    private val autoFullscreen: Boolean,
    private val window: WindowState,
    private val onClose: () -> Unit,
    private val sleepJobDelegate: MutableState<Job?>,
    private val queue: SnapshotStateList<Playable>,
    private val replayDelegate: MutableState<Replay?>,
    private val indexDelegate: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The state holders go to close as the holder objects, not their current values, so close
        // reads and writes the live state each time it runs.
        close(
            st = st,
            borrowed = borrowed,
            player = player,
            autoFullscreen = autoFullscreen,
            window = window,
            onClose = onClose,
            sleepJobDelegate = sleepJobDelegate,
            queue = queue,
            replayDelegate = replayDelegate,
            indexDelegate = indexDelegate,
        )
    }
}
