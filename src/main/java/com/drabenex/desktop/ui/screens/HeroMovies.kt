/*
 * Builds the home showcase from three shuffled pools that share one time-seeded random source.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Movie
import java.util.Random

/**
 * Ana sayfa vitrin seçkisi (en fazla 6 film):
 *  - benzer filmlerden 3, en yeni 300 içinden puanı 7+ ve posterli 4,
 *    puanı 7.5+ ve posterli en iyi 60 içinden 3 film; tekrarlar atılır.
 *  - Karıştırma tohumu 6 saatte bir değişir, seçki bu süre boyunca sabit kalır.
 *  - Havuz boşsa en yeni 6 film.
 */
internal fun heroMovies(m: List<Movie>, similar: List<Movie>): List<Movie> {
    val newest = m.sortedByDescending { it.added }.take(300)
    val goodNew = newest.filter { it.rating >= 7.0 && !it.poster.isNullOrBlank() }
    val best = m.filter { it.rating >= 7.5 && !it.poster.isNullOrBlank() }
        .sortedByDescending { it.rating }.take(60)
    // Integer division by 21,600,000 ms makes every call within one six-hour span share a seed.
    val rnd = Random(System.currentTimeMillis() / (6 * 60 * 60 * 1000L))
    // The shared rnd is consumed in order, so each later shuffle depends on the earlier list
    // sizes.
    val pool = (similar.shuffled(rnd).take(3) + goodNew.shuffled(rnd).take(4) +
        best.shuffled(rnd).take(3)).distinctBy { it.id }
    return pool.ifEmpty { newest.take(6) }.take(6)
}
