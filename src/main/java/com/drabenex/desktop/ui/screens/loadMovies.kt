/*
 * Loads movies from the API into Compose state; any failure empties the list instead of reporting
 * an error.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.CancellationException

internal suspend fun loadMovies(
    api: XtreamApi,
    allMovies: androidx.compose.runtime.MutableState<List<Movie>>
) {
    runCatching { api.movies() }
        .onSuccess { allMovies.value = it }
        .onFailure { if (it is CancellationException) throw it; allMovies.value = emptyList() }
}

/*
 * Fills content.movies from the API, storing an empty list if the fetch fails.
 */
suspend fun loadMovies(content: AllContent, api: XtreamApi) {
    content.movies = try {
        api.movies()
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        emptyList()
    }
}
