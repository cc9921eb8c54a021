/*
 * Fills content.movies from the API, storing an empty list if the fetch throws.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.XtreamApi

suspend fun loadMovies(content: AllContent, api: XtreamApi) {
    content.movies = try {
        api.movies()
    } catch (e: Throwable) {
        emptyList()
    }
}
