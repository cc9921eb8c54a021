package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Movie

// En iyi 30 film: rating değeri olanlardan rating'e göre azalan ilk 30
fun topMovies(m: List<Movie>): List<Movie> =
    m.filter { it.rating > 0 }.sortedByDescending { it.rating }.take(30)
