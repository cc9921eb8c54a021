/*
 * Binds an entry to onPlay as a no-argument handler.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.EpgEntry

private fun playEntryAction(
    e: EpgEntry,
    onPlay: (EpgEntry) -> Unit
): () -> Unit = {onPlay(e)}
