package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.EpgEntry

/* Maps a list index to the key produced by [key] for the entry at that index. */
internal fun archiveItemKey(key: (Int, EpgEntry) -> Any, items: List<EpgEntry>): (Int) -> Any =
    { index -> key(index, items[index]) }
