/*
 * Fetches the details of one movie from the Xtream API by its id.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.MovieInfo
import com.drabenex.desktop.data.XtreamApi

suspend fun fetchMovieInfo(api: XtreamApi, m: Movie): MovieInfo = api.movieInfo(m.id)
