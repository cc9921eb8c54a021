/*
 * Holds Compose state that recomposes its readers on change; retry only bumps a counter, so
 * whatever observes attempt must redo the search.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drabenex.desktop.data.EpgHit

/** What the Program Search dialog is showing: whether it's ready, an error, and the search hits. */
class ProgramSearchState {
    var ready by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * null means no result yet, which is distinct from an empty list.
     */
    var hits by mutableStateOf<List<EpgHit>?>(null)
    /** Bumped by [retry]. */
    internal var attempt by mutableIntStateOf(0)
    fun retry() { attempt++ }
}
