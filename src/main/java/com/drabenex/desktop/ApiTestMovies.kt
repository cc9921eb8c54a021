/*
 * Exposes one call that fetches movies from the given API client.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

@Suppress("unused")
class ApiTestMovies(private val api: XtreamApi) {
    suspend operator fun invoke() = api.movies()
}
