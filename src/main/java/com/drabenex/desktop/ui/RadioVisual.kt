/*
 * Exposes a stored radio visual as Compose-observable state by pairing Store reads with a counter.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import com.drabenex.desktop.data.Store

/** Which visual the Radio section plays. The choice lives in [Store]; [tick] makes
 *  observers re-read it after a change. */
object RadioVisual {
    private var tick by mutableIntStateOf(0)
    val style: VisualStyle
        get() { tick; return VisualStyle.of(Store.radioVisual) }
    /**
     * Store is written before tick++, so recomposition reads the new value.
     */
    fun next() { Store.radioVisual = style.next().key; tick++ }
}
