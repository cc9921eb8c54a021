/*
 * Wraps opening a movie's detail screen as a no-argument callback that can be passed around.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Movie

internal class OpenMovieAction(
    private val nav: Nav,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() = nav.openMovie(movie)
}
