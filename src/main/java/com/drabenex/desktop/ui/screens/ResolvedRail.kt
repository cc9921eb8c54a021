/*
 * Describes a recommendation rail. It carries its channel, movie and series lists and produces a
 * display title from its key. Known keys map to localized strings, and any other key shows the
 * server's title as is.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr

/** A rail with its resolved key, the server title doubling as the fallback
 *  caption, and the seed title for because_you_watched. */
internal class ResolvedRail(
    val key: String,
    val type: String,
    val serverTitle: String,
    val seedTitle: String?,
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>,
) {
    /**
     * because_you_watched chooses its wording by type: "series" uses the series-like string, any
     * other type uses the watched string, with seedTitle as the argument, or empty when it is
     * null.
     */
    val title: String get() = when (key) {
        "new_episodes" -> tr("lara_rail_new_episodes")
        "top_picks_movie" -> tr("lara_rail_top_picks_movie")
        "top_picks_series" -> tr("lara_rail_top_picks_series")
        "top_series" -> tr("lara_rail_top_series")
        "trending_movies" -> tr("lara_rail_trending_movies")
        "trending_series" -> tr("lara_rail_trending_series")
        "popular_radio" -> tr("lara_rail_popular_radio")
        "popular_live" -> tr("lara_rail_popular_live")
        "because_you_watched" -> when (type) {
            "series" -> tr("home_more_series_like", seedTitle ?: "")
            else -> tr("home_because_watched", seedTitle ?: "")
        }
        // Unknown key: fall back to the server's title.
        else -> serverTitle
    }
}

/**
 * Looks up each server rail's ids in the loaded catalogues by the rail's type (live, radio, movie,
 * series), keeping the server's order and dropping ids that are not loaded. Rails whose key is in
 * [skip] (Home draws those itself) and rails left empty are dropped.
 */
internal fun resolveServerRails(
    channels: List<Channel>,
    movies: List<Movie>,
    series: List<Series>,
    raw: List<XtreamApi.ServerRail>,
    skip: Set<String>,
): List<ResolvedRail> {
    val tv = channels.filter { !it.radio }.associateBy { it.id }
    val radio = channels.filter { it.radio }.associateBy { it.id }
    val movieById = movies.associateBy { it.id }
    val seriesById = series.associateBy { it.id }
    return raw.filter { it.key !in skip }.map { r ->
        ResolvedRail(
            r.key, r.type, r.title, r.seedTitle,
            when (r.type) { "live" -> r.ids.mapNotNull(tv::get); "radio" -> r.ids.mapNotNull(radio::get); else -> emptyList() },
            if (r.type == "movie") r.ids.mapNotNull(movieById::get) else emptyList(),
            if (r.type == "series") r.ids.mapNotNull(seriesById::get) else emptyList(),
        )
    }.filter { it.channels.isNotEmpty() || it.movies.isNotEmpty() || it.series.isNotEmpty() }
}
