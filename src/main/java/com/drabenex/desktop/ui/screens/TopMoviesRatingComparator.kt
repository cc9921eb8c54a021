/*
 * Ranks movies by rating alone.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Movie

/** En iyi filmler bölümü — puana göre azalan sıralama. */
class TopMoviesRatingComparator : Comparator<Movie> {
    /**
     * Swapped arguments put higher ratings first, e.g. 8.0 before 6.5.
     */
    override fun compare(a: Movie, b: Movie): Int = compareValues(b.rating, a.rating)
}
