/*
 * Finds channels, movies and series whose names contain the query, ignoring case. Each category's
 * matches then pass through that category's own unlocked filter, and the three results come back
 * together as a Triple.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series

fun searchContent(
    all: AllContent,
    query: String
): Triple<List<Channel>, List<Movie>, List<Series>> {
    
    // A null category list counts as empty, so that category yields no results. For example, the
    // query "news" matches "BBC NEWS" because case is ignored.
    val matchedChannels = (all.channels ?: emptyList()).filter { 
        it.name.contains(query, ignoreCase = true) 
    }
    val unlockedChannels = matchedChannels.unlockedOnly()
    
    val matchedMovies = (all.movies ?: emptyList()).filter { 
        it.name.contains(query, ignoreCase = true) 
    }
    val unlockedMovies = matchedMovies.unlockedOnly()
    
    val matchedSeries = (all.series ?: emptyList()).filter { 
        it.name.contains(query, ignoreCase = true) 
    }
    val unlockedSeries = matchedSeries.unlockedOnly()
    
    return Triple(unlockedChannels, unlockedMovies, unlockedSeries)
}
