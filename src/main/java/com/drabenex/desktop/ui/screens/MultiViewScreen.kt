/*
 * The multiview screen: as many tiles of one MultiView as the account allows connections, each
 * with its own channel. The focused tile is the selected one and alone has sound. OK or a click on
 * the selected tile (or an empty one) opens the channel picker for it, channel up and down switch
 * its channel, Delete empties it, and Back leaves multiview and releases the tiles' players. While
 * a player is open the tiles stop, and they play again when it closes.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.player.VideoView
import com.drabenex.desktop.ui.BackHandler
import com.drabenex.desktop.ui.MusicVisualizer
import com.drabenex.desktop.ui.RadioVisual
import com.drabenex.desktop.ui.arrowNavLayer
import com.drabenex.desktop.ui.focusOnOpen
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.surface1
import com.drabenex.desktop.ui.textDim

/** Shows [view], whose first tile plays already; the picker offers that tile's channels. */
@Composable
internal fun MultiViewScreen(view: MultiView, onClose: () -> Unit) {
    // This is the number of tiles, read once per view.
    val screens = remember(view) { view.api.getMaxScreens() }
    // The picker offers one list for every tile: the queue of the first slot that has a non-empty
    // one.
    val channels = remember(view) { view.slots.firstOrNull { it.queue.isNotEmpty() }?.queue.orEmpty() }
    // This also runs on first composition with no player open, which resumes any stopped tiles.
    LaunchedEffect(Session.playerOpen) { if (Session.playerOpen) view.stopAll() else view.resumeStopped() }
    // Leaving the screen only stops the tiles. Their players are released only on Back, further
    // down.
    DisposableEffect(view) { onDispose { view.stopAll() } }
    // applyMute runs after each change of picking, so the sound follows whether the picker is
    // open.
    fun pick(i: Int?) {
        view.picking = i
        view.applyMute()
    }
    // The first Back closes an open picker. The next one releases every player and leaves.
    BackHandler {
        if (view.picking != null) pick(null)
        else {
            view.releaseAll()
            onClose()
        }
    }
    val cols = if (screens > 1) 2 else 1
    Column(Modifier.fillMaxSize().background(Color.Black).padding(4.dp).arrowNavLayer()) {
        // The rows are screens divided by cols, rounded up. For example, with 3 screens there are
        // 2 columns and 2 rows, and the fourth cell is a spacer.
        for (r in 0 until (screens + cols - 1) / cols) Row(Modifier.weight(1f)) {
            for (c in 0 until cols) {
                val i = r * cols + c
                if (i < screens) Tile(view, i, Modifier.weight(1f).fillMaxHeight()) { pick(i) }
                else Spacer(Modifier.weight(1f))
            }
        }
    }
    view.picking?.let { i ->
        Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
            Box(
                Modifier.width(440.dp).fillMaxHeight(0.8f).background(surface1, RoundedCornerShape(12.dp))
                    .arrowNavLayer(),
            ) {
                // The current channel is marked only when this tile plays from the same list as
                // the picker, compared with ==. Otherwise -1 marks nothing.
                val current = view.slots[i].let { s -> if (s.queue == channels) s.index else -1 }
                // The picker is closed before the channel is assigned.
                QueueList(channels, current) { j ->
                    pick(null)
                    view.assign(i, channels, j)
                }
            }
        }
    }
}

@Composable
private fun Tile(view: MultiView, i: Int, modifier: Modifier, onPick: () -> Unit) {
    val s = view.slots[i]
    val item = s.item
    val selected = view.selected == i
    Box(
        modifier.padding(4.dp).border(2.dp, if (selected) red else surface1)
            .onFocusChanged { if (it.isFocused && view.picking == null) view.select(i) }
            .onKeyEvent { e ->
                val step = when (e.key) {
                    Key.ChannelUp, Key.PageUp -> 1
                    Key.ChannelDown, Key.PageDown -> -1
                    Key.Delete -> 0
                    else -> return@onKeyEvent false
                }
                if (e.type == KeyEventType.KeyDown && item != null) {
                    // Switching wraps around the queue with mod: at index 0 of 10 channels,
                    // channel down goes to 9.
                    if (step == 0) view.clear(i) else view.assign(i, s.queue, (s.index + step).mod(s.queue.size))
                }
                // These keys are consumed on both key down and key up, and also when the tile is
                // empty, so they never reach other handlers.
                true
            }
            .focusOnOpen(view.picking, enabled = view.picking == null && selected && !Session.playerOpen)
            .clickable { if (selected || item == null) onPick() else view.select(i) },
        contentAlignment = Alignment.Center,
    ) {
        val player = s.player
        when {
            item == null -> Icon(Icons.Default.Add, null, Modifier.size(48.dp), tint = textDim)
            // Radio is checked before the player, so a radio tile shows the visualizer even when
            // it has a player. A tile with neither shows only its title bar.
            item.channel?.radio == true -> MusicVisualizer(RadioVisual.style, Modifier.fillMaxSize(), compact = true)
            player != null -> VideoView(player, Modifier.fillMaxSize())
        }
        if (item != null) {
            Row(
                Modifier.align(Alignment.BottomStart).background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.title, color = Color.White, fontSize = 14.sp, maxLines = 1)
                // The sound icon marks the selected tile only while the picker is closed.
                if (selected && view.picking == null) {
                    Icon(Icons.AutoMirrored.Filled.VolumeUp, null, Modifier.padding(start = 8.dp).size(16.dp), tint = Color.White)
                }
            }
        }
    }
}
