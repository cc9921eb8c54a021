/*
 * Loads series from the API into Compose state; any failure empties the list, leaving callers no
 * error.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.CancellationException

internal suspend fun loadSeries(
    api: XtreamApi,
    allSeries: androidx.compose.runtime.MutableState<List<Series>>
) {
    runCatching { api.series() }
        .onSuccess { allSeries.value = it }
        .onFailure { if (it is CancellationException) throw it; allSeries.value = emptyList() }
}

/*
 * Fills content.series from the API, storing an empty list if the fetch fails.
 */
suspend fun loadSeries(content: AllContent, api: XtreamApi) {
    content.series = try {
        api.series()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        emptyList()
    }
}
