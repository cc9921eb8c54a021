/*
 * Binds an entry to onPlay as a no-argument handler.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.EpgEntry

internal fun playEntryAction(
    e: EpgEntry,
    onPlay: (EpgEntry) -> Unit
): () -> Unit = {onPlay(e)}
