/*
 * Tests two pure helpers behind Home. resolveServerRails turns server rail descriptions into rails
 * of channels, movies or series. heroMovies picks the showcase movies.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.XtreamApi.ServerRail
import com.drabenex.desktop.i18n.tr
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HomeRailsTest {
    /**
     * Gives a movie a name, rating, added time and poster; the poster can be set to null.
     */
    private fun movie(id: String, rating: Double, added: Long, poster: String? = "p") = Movie(id, "M$id", poster, "c", rating, added, "mp4")

    @Test
    fun `server rails take their items by type in the server's order, and leave out Home's own rails and empty ones`() {
        val channels = listOf(Channel("1", 1, "TV", null, "c", 0), Channel("2", 2, "FM", null, "r", 0, radio = true))
        val movies = listOf(movie("5", 7.0, 0), movie("6", 8.0, 0))
        val series = listOf(Series("9", "S", null, "s", 7.0, 0, null, null))
        // The live rail keeps only the TV channel and the radio rail only the radio one. The
        // trending rail drops the unknown "x" and keeps the server's order, 6 then 5. top_movies
        // is left out because its key is in the set of Home's own rails. Staff picks resolves to
        // nothing and is dropped. The because_you_watched title is built from tr with
        // "Lighthouse".
        val rails = resolveServerRails(channels, movies, series, listOf(
            ServerRail("popular_live", "Live", "live", listOf("2", "1"), null),
            ServerRail("popular_radio", "Radio", "radio", listOf("1", "2"), null),
            ServerRail("trending_movies", "Movies", "movie", listOf("6", "x", "5"), null),
            ServerRail("top_movies", "Top", "movie", listOf("5"), null),
            ServerRail("because_you_watched", "Because", "series", listOf("9"), "Lighthouse"),
            ServerRail("staff", "Staff picks", "series", listOf("x"), null),
        ), setOf("new_movies", "top_movies", "your_channels"))
        assertEquals(listOf("popular_live", "popular_radio", "trending_movies", "because_you_watched"), rails.map { it.key })
        assertEquals(listOf(listOf("1"), listOf("2")), rails.take(2).map { r -> r.channels.map { it.id } })
        assertEquals(listOf("6", "5"), rails[2].movies.map { it.id })
        assertEquals(tr("home_more_series_like", "Lighthouse"), rails[3].title)
    }

    @Test
    fun `the showcase holds up to six distinct rated movies with a poster, or else the newest six`() {
        // Twelve movies with posters, rated 7.1 to 8.2, give exactly six entries with no repeated
        // id, even though the second list repeats three of them.
        val good = (1..12).map { movie("$it", 7.0 + it / 10.0, it.toLong()) }
        val hero = heroMovies(good, good.take(3))
        assertEquals(6, hero.size)
        assertEquals(hero, hero.distinctBy { it.id })
        val plain = (1..8).map { movie("$it", 5.0, it.toLong(), poster = null) }
        // With no posters and every rating at 5.0, the fallback is the six newest by added time,
        // newest first.
        assertEquals(listOf("8", "7", "6", "5", "4", "3"), heroMovies(plain, emptyList()).map { it.id })
    }
}
