package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Movie

/** "Son Filmler" — eklenme tarihine göre en yeni 30 film. */
internal fun latestMovies(m: List<Movie>): List<Movie> =
    m.sortedByDescending { it.added }.take(30)
