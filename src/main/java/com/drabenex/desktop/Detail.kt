/*
 * Wraps either a Movie or a Series in one sealed type, so a when over Detail can cover every case.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series

internal sealed interface Detail {
    data class MovieD(val movie: Movie) : Detail
    data class SeriesD(val series: Series) : Detail
}
