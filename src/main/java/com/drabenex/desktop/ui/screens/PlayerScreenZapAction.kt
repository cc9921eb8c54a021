/*
 * Wraps the zap function's inputs in an (Int) -> Unit callback, so a caller supplies only the
 * target index. The constructor fixes the queue, scope, player, API client and state holders, and
 * each invoke call forwards them with the given index to zap. Every call receives the same mutable
 * objects, including the fallbackTried set. So anything zap changes in one call stays visible to
 * the next call and to other code holding those objects.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.drabenex.desktop.data.Playable
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.player.VideoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class PlayerScreenZapAction(
    private val queue: SnapshotStateList<Playable>,
    private val st: RetryState,
    private val scope: CoroutineScope,
    private val indexDelegate: MutableIntState,
    private val player: VideoPlayer,
    private val replayDelegate: MutableState<Replay?>,
    private val fallbackTried: MutableSet<String>,
    private val fallbackFormatDelegate: MutableState<String?>,
    private val fallbackChannelIdDelegate: MutableState<String?>,
    private val errorKeyDelegate: MutableState<String?>,
    private val openingDelegate: MutableState<Boolean>,
    private val controlsDelegate: MutableState<Boolean>,
    private val zapJobDelegate: MutableState<Job?>,
    private val loadedIndexDelegate: MutableIntState,
    private val previousIndexDelegate: MutableState<Int?>,
    private val nextUpCancelledDelegate: MutableState<Boolean>,
    private val autoRetryCountDelegate: MutableIntState,
    private val api: XtreamApi,
    private val startedOnceDelegate: MutableState<Boolean>,
    private val loadTickDelegate: MutableIntState,
) : (Int) -> Unit {
    /**
     * Nothing here checks index against queue's bounds. Range handling, including an empty queue,
     * is left entirely to zap.
     */
    override fun invoke(index: Int) {
        // Named arguments map each captured field to the zap parameter of the same name. If zap
        // gains or renames a parameter, this call and the constructor must change together.
        zap(
            queue = queue,
            st = st,
            scope = scope,
            indexDelegate = indexDelegate,
            player = player,
            replayDelegate = replayDelegate,
            fallbackTried = fallbackTried,
            fallbackFormatDelegate = fallbackFormatDelegate,
            fallbackChannelIdDelegate = fallbackChannelIdDelegate,
            errorKeyDelegate = errorKeyDelegate,
            openingDelegate = openingDelegate,
            controlsDelegate = controlsDelegate,
            zapJobDelegate = zapJobDelegate,
            loadedIndexDelegate = loadedIndexDelegate,
            previousIndexDelegate = previousIndexDelegate,
            nextUpCancelledDelegate = nextUpCancelledDelegate,
            autoRetryCountDelegate = autoRetryCountDelegate,
            api = api,
            startedOnceDelegate = startedOnceDelegate,
            loadTickDelegate = loadTickDelegate,
            index = index,
        )
    }
}
