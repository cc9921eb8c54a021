/*
 * Keeps the channel, movie and series lists in Compose state, so composables reading a property
 * recompose when a new list is assigned.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series

/**
 * Todo el contenido (canales, películas y series) como estado observable.
 * Cada lista es null hasta que se le asigna un valor.
 */
class AllContent {
    /**
     * Only reassigning the property notifies readers; each property can be set independently of
     * the others.
     */
    var channels by mutableStateOf<List<Channel>?>(null)
    var movies by mutableStateOf<List<Movie>?>(null)
    var series by mutableStateOf<List<Series>?>(null)
}
