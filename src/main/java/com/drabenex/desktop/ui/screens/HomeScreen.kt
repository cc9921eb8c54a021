/*
 * The home screen: a showcase of movies, then continue watching, the personal rails (next episode,
 * your channels, because you watched), the latest and top movies, new series, and the rails a
 * provider account's server sends. Items in a category locked now stay out, and in Kids mode so do
 * adult ones, before any rail or recommendation sees them.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Categorized
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.MarqueeText
import com.drabenex.desktop.ui.PinGate
import com.drabenex.desktop.ui.ProgressLine
import com.drabenex.desktop.ui.Rail
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.surface2
import com.drabenex.desktop.ui.textDim

/**
 * Filters the three content lists, then lays out every rail in one lazy column. Nothing but
 * LoadingBox is drawn until movies, series and channels are all non-null, and that check comes
 * after the state, recommendation and server-rail calls.
 */
@Composable
fun HomeScreen(api: XtreamApi) {
    val nav = LocalNav.current
    val all = rememberAllContent(api)
    // Reading kidsMode follows Store.version, so Home recomposes when a lock or Kids mode changes; the
    // lists are built again only when what they depend on differs.
    val kids = Store.kidsMode
    // The adult category ids are fetched only while Kids mode is on. Until the first fetch
    // returns, the set is empty, so no item is treated as adult yet.
    val adultIds by produceState(emptySet<String>(), api, kids) { if (kids) value = adultCategoryIds(api) }
    // A null value means Kids mode is off, and shown() then keeps adult items.
    val adult = if (kids) adultIds else null
    // This holds one set of locked category ids per kind. associateWith builds a new map on each
    // recomposition. The remember calls below compare their keys with equals, so the lists are
    // rebuilt only when a locked set really changes.
    val locked = listOf("vod", "series", "live", "radio").associateWith { PinGate.lockedNow(it) }
    // A null list means the content is not loaded yet. let keeps it null, and the null check
    // further down turns that into the loading box.
    val movies = remember(all.movies, adult, locked) { all.movies?.let { shown(it, locked.getValue("vod"), adult, Movie::name) } }
    val series = remember(all.series, adult, locked) { all.series?.let { shown(it, locked.getValue("series"), adult, Series::name) } }
    val channels = remember(all.channels, adult, locked) {
        // TV and radio channels are locked separately, under "live" and "radio". Each half is
        // filtered by its own set, and TV channels come before radio in the result.
        all.channels?.partition { it.radio }?.let { (radio, tv) ->
            shown(tv, locked.getValue("live"), adult, Channel::name) + shown(radio, locked.getValue("radio"), adult, Channel::name)
        }
    }
    // This is rebuilt when progress is saved, when the continue-watching setting flips, or when a
    // lock set changes.
    val continued = remember(Store.progressVersion, Store.continueWatchingOn, locked) {
        Store.continueWatching().filter { p ->
            val kind = p.playable.key.substringBefore(':').let { if (it == "ep") "series" else it }
            // A kind that is not in the map gets an empty set, so its items are always kept.
            p.playable.categoryId !in locked[kind].orEmpty()
        }
    }
    val recs = rememberRecommendations(api, movies, series, channels)
    val serverRails = rememberServerRails(api, movies, series, channels)
    if (movies == null || series == null || channels == null) return LoadingBox()
    // The showcase draws on all movies plus the movies of every recommendation rail, flattened
    // from the second part of each pair. While recs is null, only the movies are used.
    val hero = remember(movies, recs) { heroMovies(movies, recs?.movieRails?.flatMap { it.second }.orEmpty()) }
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(top = 20.dp, bottom = 32.dp)) {
            // Keys in this column must stay unique across every item added to it: "hero",
            // "continue", the rail titles and any keys added by the recommendation and server-rail
            // items. A duplicate key makes LazyColumn throw.
            if (hero.isNotEmpty()) item(key = "hero") {
                LazyRow(
                    Modifier.padding(bottom = 12.dp), contentPadding = PaddingValues(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) { items(hero.size, key = { hero[it].id }) { HeroItem(hero[it], nav) } }
            }
            if (continued.isNotEmpty()) item(key = "continue") {
                Rail(tr("scr_home_continue_watching")) {
                    items(continued.size, key = { continued[it].playable.key }, contentType = ItemsDefaultContentType) {
                        ContinueItem(continued[it], nav)
                    }
                }
            }
            recs?.let { recommendationItems(it, api, nav) }
            // Each rail's translation key is also its item key. A rail whose list is empty is left
            // out.
            listOf(
                "home_latest_movies" to latestMovies(movies), "home_top_movies" to topMovies(movies),
            ).forEach { (title, list) ->
                if (list.isNotEmpty()) item(key = title) {
                    // Movie ids are the item keys, so they must be unique within a rail.
                    Rail(tr(title)) { items(list.size, key = { list[it].id }) { MovieItem(list[it], nav) } }
                }
            }
            val fresh = newSeries(series)
            if (fresh.isNotEmpty()) item(key = "home_new_series") {
                Rail(tr("home_new_series")) { items(fresh.size, key = { fresh[it].id }) { SeriesItem(fresh[it], nav) } }
            }
            serverRailItems(serverRails, api, nav)
        }
        VScrollbar(listState)
    }
}

/** [l] without items in a [locked] category, and in Kids mode (a non-null [adult]) without adult ones. */
@Suppress("UNCHECKED_CAST")
private fun <T : Categorized> shown(l: List<T>, locked: Set<String>, adult: Set<String>?, name: (T) -> String): List<T> {
    // Locked categories are removed first. The adult filter then runs only in Kids mode, and its
    // name lambda casts the item back to T so it can use the caller's getter.
    val open = withoutLocked(l, locked)
    return (if (adult != null) withoutAdult(open, adult) { name(it as T) } else open) as List<T>
}

/** A showcase movie: its poster beside its name, rating, year and genre. */
@Composable
private fun HeroItem(movie: Movie, nav: Nav) =
    FocusCard(remember(nav, movie) { OpenMovieAction(nav, movie) }, Modifier.width(420.dp)) {
        Row(Modifier.padding(12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Poster(movie.poster, Modifier.width(120.dp))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(movie.name, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // The rating appears only when it is above zero, with one decimal: 7.46 becomes "★
                // 7.5". A null year or genre is dropped. For example, rating 0 with year 2019 and
                // no genre shows just "2019".
                val meta = listOfNotNull(movie.rating.takeIf { it > 0 }?.let { "★ %.1f".format(it) }, movie.year, movie.genre)
                Text(meta.joinToString(" · "), color = textDim, fontSize = 14.sp)
            }
        }
    }

/** An unfinished title with how far it was watched; it plays from where it stopped. */
@Composable
private fun ContinueItem(p: Store.Progress, nav: Nav) =
    FocusCard({ nav.play(listOf(p.playable)) }, Modifier.width(220.dp)) {
        // The 16:9 box keeps the card's shape, and surface2 shows when there is no image or while
        // it loads.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(surface2)) {
            p.playable.image?.let { AsyncImage(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        ProgressLine(p.fraction)
        MarqueeText(p.playable.title, Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp), fontSize = 13.sp)
        // A missing subtitle still renders as an empty text line, so every card keeps the same
        // height.
        Text(p.playable.subtitle.orEmpty(), Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp),
            color = textDim, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
