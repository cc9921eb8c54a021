package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.EpgEntry

/* Entries carry no content type; the entry is still looked up by index. */
internal fun archiveItemContentType(items: List<EpgEntry>): (Int) -> Any? =
    { index -> items[index]; null }
