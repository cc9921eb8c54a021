/*
 * Recommends up to twenty same-category series, highest interest score first.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series

fun similarSeries(all: List<Series>, series: Series): List<Series> {
    // Skips the series itself by matching id.
    val byCategory = all.filter { it.id != series.id && it.categoryIds.any(series::inCategory) }
    return byCategory.sortedByDescending { it.interestScore() }.take(20)
}

/** Up to twenty other movies sharing a category with [movie], best rated first. */
fun similarMovies(all: List<Movie>, movie: Movie): List<Movie> =
    all.filter { it.id != movie.id && it.categoryIds.any(movie::inCategory) }.sortedByDescending { it.rating }.take(20)

/** How strongly a series is recommended among similar ones: its rating. */
internal fun Series.interestScore(): Double = rating
