/*
 * Drives four playback tiles. Each tile holds a queue of playables, a position in that queue and a
 * VideoPlayer that is created only when first needed. assign sets a tile's queue and clamped
 * position, then calls start, which builds the URL through api and plays it. Only one tile is
 * unmuted at a time: the selected tile, and none while picking is set, applied through applyMute.
 * stopAll marks the tiles it halts as stopped, so resumeStopped restarts exactly those.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Playable
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.player.VideoPlayer

/** 2×2 multi-view: every tile independently plays an item from its own
 *  queue of playables, switching through it like the full player does. */
internal class MultiView(val api: XtreamApi) {
    /**
     * Fields are Compose state, except stopped; item is null when the queue is empty or index lies
     * outside it.
     */
    class Slot {
        var queue by mutableStateOf<List<Playable>>(emptyList())
        var index by mutableIntStateOf(0)
        val item: Playable? get() = queue.getOrNull(index)
        var player by mutableStateOf<VideoPlayer?>(null)
        /**
         * Incremented on every start, so the value changes even when the same item restarts.
         */
        var tick by mutableIntStateOf(0)
        /**
         * Set by stopAll, cleared by start and read by resumeStopped.
         */
        var stopped = false
    }
    val slots = List(4) { Slot() }
    var selected by mutableIntStateOf(0)
    var picking by mutableStateOf<Int?>(null)   // tile index being assigned via picker

    /** Assign a channel queue to a tile and start playback. */
    fun assign(i: Int, queue: List<Playable>, index: Int) {
        val s = slots[i]
        s.queue = queue
        // A queue of 3 with index 5 gives 2; an empty queue gives 0, item stays null and start
        // returns early.
        s.index = index.coerceIn(0, (queue.size - 1).coerceAtLeast(0))
        select(i)
        start(i)
    }

    fun start(i: Int) {
        val s = slots[i]
        val item = s.item ?: return
        val ch = item.channel
        // An existing player is reused, so restarts and queue switches keep one player per tile.
        val p = s.player ?: VideoPlayer(maxWidth = 960).also { s.player = it }
        p.setMute(!audible(i))
        // Channel items get a per-tile URL keyed by the tile index and play as live; other items
        // get a fresh URL.
        val url = if (ch != null) api.playInSlot(ch, i) else api.freshUrl(item.url)
        p.play(url, live = ch != null)
        s.stopped = false; s.tick++
    }

    fun clear(i: Int) {
        val s = slots[i]
        // The index is kept, but with an empty queue item is null, so a later start does nothing.
        s.player?.release(); s.player = null; s.queue = emptyList()
    }

    /** One tile plays with sound at a time — audio follows the selected
     *  tile, and is muted entirely while the picker is open over any tile. */
    fun select(i: Int) {
        selected = i
        applyMute()
    }

    /**
     * Any open picker mutes every tile.
     */
    private fun audible(i: Int) = i == selected && picking == null

    fun applyMute() = slots.forEachIndexed { i, s -> s.player?.setMute(!audible(i)) }

    /**
     * The player is stopped but kept, so resumeStopped replays through the same instance.
     */
    fun stopAll() = slots.forEach { s -> if (s.item != null && !s.stopped) { s.player?.stop(); s.stopped = true } }
    fun resumeStopped() = slots.indices.forEach { i -> if (slots[i].stopped) start(i) }
    fun releaseAll() = slots.forEach { s -> s.player?.release(); s.player = null }

    val active get() = slots.count { it.item != null }
}
