package com.drabenex.desktop

import com.drabenex.desktop.data.EpgEntry
import com.drabenex.desktop.data.Playable
import com.drabenex.desktop.player.VideoPlayer

/** Request to start playback: queue, the position to start at, and an optional
 *  existing VideoPlayer to reuse. [replay] carries the EPG programme for
 *  catch-up playback; live play keeps it null. */
class PlayRequest(
    val queue: List<Playable>,
    val index: Int,
    val replay: EpgEntry? = null,
    val player: VideoPlayer? = null,
    val title: String? = null,
)
