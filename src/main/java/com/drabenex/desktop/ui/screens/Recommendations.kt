/*
 * Builds personal and server-provided recommendation rails and adds them as rows to a lazy list.
 * rememberRecommendations runs recommend on Dispatchers.Default inside produceState, so it yields
 * null until the first result arrives and recomputes when a catalogue, Store.version or
 * Store.unlocked changes. rememberServerRails fetches rails from the server only when
 * api.isLaraTv is true and all three catalogues have loaded, then resolves them against those
 * catalogues. serverRailItems and recommendationItems turn the two results into Rail rows.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.PinGate
import com.drabenex.desktop.ui.Rail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Recommendation bundle: next episodes, titled movie and series rails,
 *  and channels. */
internal class Recommendations(
    val nextEpisodes: List<NextEpisode>,
    val movieRails: List<Pair<String, List<Movie>>>,
    val seriesRails: List<Pair<String, List<Series>>>,
    val channels: List<Channel>,
)

/**
 * Personal recommendations, computed off the main thread and recomputed whenever the
 * catalogue, the store version or the unlocked state changes.
 */
@Composable
internal fun rememberRecommendations(
    api: XtreamApi,
    movies: List<Movie>?,
    series: List<Series>?,
    channels: List<Channel>?,
): Recommendations? = produceState<Recommendations?>(null, movies, series, channels, Store.version, Store.unlocked) {
    // Null catalogues count as empty lists, so recommendations can appear before every catalogue
    // has loaded. Running on Default keeps the history scan and the per-series seriesInfo calls
    // off the composition thread.
    value = withContext(Dispatchers.Default) {
        recommend(api, movies.orEmpty(), series.orEmpty(), channels.orEmpty())
    }
}.value

private val LOCAL_RAILS = setOf("new_movies", "top_movies", "your_channels")

@Composable
internal fun rememberServerRails(
    api: XtreamApi,
    movies: List<Movie>?,
    series: List<Series>?,
    channels: List<Channel>?,
): List<ResolvedRail> {
    // For other APIs no request is made and no producer is started.
    if (!api.isLaraTv) return emptyList()
    return produceState(
        emptyList(),
        api, movies, series, channels,
    ) {
        // The initial empty list stays until every catalogue is non-null. The lists are
        // produceState keys, so the producer restarts and fetches once the last one arrives.
        if (movies == null || series == null || channels == null) return@produceState
        // A failed request becomes an empty list instead of an exception, so a server error only
        // hides the server rails.
        val raw = runCatching { api.serverRails() }.getOrDefault(emptyList())
        value = withContext(Dispatchers.Default) {
            resolveServerRails(channels, movies, series, raw, LOCAL_RAILS)
        }
    }.value
}

internal fun LazyListScope.serverRailItems(
    rails: List<ResolvedRail>, api: XtreamApi, nav: Nav,
) {
    // The index in the key keeps list keys distinct even when two rails share r.key, for example
    // "srv_x_0" and "srv_x_1".
    rails.forEachIndexed { i, r ->
        item(key = "srv_${r.key}_$i") {
            Rail(r.title) {
                // Channels, movies and series share one row. The c, m and s prefixes keep keys
                // unique when a channel and a movie have the same id.
                items(r.channels.size, key = { "c" + r.channels[it].id }) {
                    ServerChannelItem(r.channels[it], api, nav, r, r.title)
                }
                items(r.movies.size, key = { "m" + r.movies[it].id }) {
                    MovieItem(r.movies[it], nav)
                }
                items(r.series.size, key = { "s" + r.series[it].id }) {
                    SeriesItem(r.series[it], nav)
                }
            }
        }
    }
}

private suspend fun recommend(
    api: XtreamApi,
    movies: List<Movie>,
    series: List<Series>,
    channels: List<Channel>,
): Recommendations {
        val locked = mapOf(
            "live" to PinGate.lockedNow("live"),
            "vod" to PinGate.lockedNow("vod"),
            "series" to PinGate.lockedNow("series"),
        )
        // Recommendations must never surface or train on content inside a parental
        // category: the history rails derive exclusively from the Store, so filter
        // it once here. Events without a category are kept.
        val history = Store.watchHistory().filter {
            // Kinds missing from the locked map get an empty set, so their events are never
            // dropped.
            it.categoryId == null || it.categoryId !in (locked[it.kind] ?: emptySet())
        }
        val nowMs = System.currentTimeMillis()
        // Watch count decays with age in weeks: weight = count / (1 + ageMs / one week). For
        // example, 3 views from 14 days ago give 3 / (1 + 2) = 1.0, the same weight as one view
        // from just now.
        fun weight(w: Store.WatchEvent) = w.count.toDouble() /
            (1.0 + (nowMs - w.time).toDouble() / (7.0 * 24 * 3600 * 1000))
        val seriesById = series.associateBy { it.id }
        // Only finished episodes with a known season and episode qualify. take(6) caps seriesInfo
        // requests at six, using the first six in watchHistory's order.
        val prioritizedSeriesWatches = history
            .filter { it.kind == "series" && it.finished && it.season != null && it.episode != null }
            .take(6)
        val nextEpisodes = prioritizedSeriesWatches.mapNotNull { watch ->
            val s = seriesById[watch.id] ?: return@mapNotNull null
            val seasons = runCatching { api.seriesInfo(watch.id) }.getOrNull() ?: return@mapNotNull null
            // Seasons are sorted by key and then flattened, so the episode after a season's last
            // one is the first episode of the next season. Episodes keep their order within each
            // season.
            val all = seasons.seasons.toSortedMap().values.flatten()
            val idx = all.indexOfFirst { it.season == watch.season && it.num == watch.episode }
            if (idx < 0) return@mapNotNull null
            val next = all.getOrNull(idx + 1) ?: return@mapNotNull null
            // An episode that already has saved progress under "ep:" + id is not suggested again.
            if (Store.progress("ep:" + next.id) != null) return@mapNotNull null
            NextEpisode(s, all, idx + 1)
        }
        val watchedMovies = history.filter { it.kind == "vod" }
        val watchedMovieIds = watchedMovies.map { it.id }.toSet()
        // Movie categories are ranked by the summed weight of their watch events, and the top two
        // become rails. Each rail holds up to 20 unwatched movies from that category, newest by
        // added first. A rail with fewer than 4 movies is dropped. Its label is the title of the
        // category's most recently watched event.
        val movieRails = watchedMovies.filter { it.categoryId != null }
            .groupBy { it.categoryId!! }
            .entries.sortedByDescending { e -> e.value.sumOf(::weight) }.take(2)
            .mapNotNull { (catId, watches) ->
                val fresh = movies.filter { it.inCategory(catId) && it.id !in watchedMovieIds }
                    .sortedByDescending { it.added }.take(20)
                if (fresh.size < 4) null else watches.maxBy { it.time }.title to fresh
            }
        val watchedSeries = history.filter { it.kind == "series" }
        val watchedSeriesIds = watchedSeries.map { it.id }.toSet()
        // This follows the movie logic but keeps a single category and orders series by
        // lastModified.
        val seriesRails = watchedSeries.filter { it.categoryId != null }
            .groupBy { it.categoryId!! }
            .entries.sortedByDescending { e -> e.value.sumOf(::weight) }.take(1)
            .mapNotNull { (catId, watches) ->
                val fresh = series.filter { it.inCategory(catId) && it.id !in watchedSeriesIds }
                    .sortedByDescending { it.lastModified }.take(20)
                if (fresh.size < 4) null else watches.maxBy { it.time }.title to fresh
            }
        val channelById = channels.associateBy { it.id }
        // Live events are ordered by weight, and events whose channel is no longer in the
        // catalogue are dropped. The list is capped at 15 channels, and a single channel produces
        // no rail.
        val topChannels = history.filter { it.kind == "live" }
            .sortedByDescending(::weight)
            .mapNotNull { channelById[it.id] }.take(15)
            .let { if (it.size >= 2) it else emptyList() }
        return Recommendations(nextEpisodes, movieRails, seriesRails, topChannels)
}

internal fun LazyListScope.recommendationItems(
    recs: Recommendations,
    api: XtreamApi,
    nav: Nav,
    skipSimilar: Boolean = false,
    next: Boolean = true,
    channels: Boolean = true,
    similar: Boolean = true,
) {
    // A rail is added only when its flag is on and its list is non-empty, so no empty rows are
    // shown.
    if (next && recs.nextEpisodes.isNotEmpty()) item(key = "rec_next") {
        Rail(tr("home_next_episode")) {
            items(recs.nextEpisodes.size, key = { recs.nextEpisodes[it].series.id }) { idx ->
                NextEpisodeItem(recs.nextEpisodes[idx], nav, api)
            }
        }
    }
    if (channels && recs.channels.isNotEmpty()) item(key = "rec_channels") {
        Rail(tr("home_your_channels")) {
            items(recs.channels.size, key = { recs.channels[it].id }) { idx ->
                ChannelItem(recs.channels[idx], api, nav, recs.channels)
            }
        }
    }
    // Similar-content rails need similar to be true and skipSimilar to be false. Rail keys use the
    // index, matching the order of movieRails.
    if (similar) {
        if (!skipSimilar) {
            recs.movieRails.forEachIndexed { i, (title, list) ->
                item(key = "rec_movies_$i") {
                    Rail(tr("home_because_watched", title)) {
                        items(list.size, key = { list[it].id }) { idx -> MovieItem(list[idx], nav) }
                    }
                }
            }
        }
    }
    // Series rails follow the same two flags and come after the movie rails.
    if (similar) {
        if (!skipSimilar) {
            recs.seriesRails.forEachIndexed { i, (title, list) ->
                item(key = "rec_series_$i") {
                    Rail(tr("home_more_series_like", title)) {
                        items(list.size, key = { list[it].id }) { idx -> SeriesItem(list[idx], nav) }
                    }
                }
            }
        }
    }
}
