/*
 * Shows a load failure as an item of the series detail list, with a retry action. Both states
 * belong to the caller, and retry writes to them.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.drabenex.desktop.ui.LoadErrorBox

// Error item of the series detail list; retrying clears the error and bumps the reload counter.
@Composable
internal fun LazyItemScope.SeriesDetailError(
    errorState: MutableState<Throwable?>,
    reloadState: MutableIntState,
) {
    var error by errorState
    var reload by reloadState
    // Precondition: call this only while errorState holds an error, or the assertion throws.
    val current = error!!
    // Remembered once with no keys; it writes through the delegates, so each call still adds one
    // to the latest reload value.
    val retry = remember {
        {
            error = null
            reload = reload + 1
        }
    }
    LoadErrorBox(current, retry, Modifier.fillMaxWidth())
}
