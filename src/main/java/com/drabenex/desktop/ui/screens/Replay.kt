package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.EpgEntry

/** An EPG entry on a channel to be replayed. */
internal class Replay(val channel: Channel, val entry: EpgEntry)
