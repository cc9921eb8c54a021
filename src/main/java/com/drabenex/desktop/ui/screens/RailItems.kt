/*
 * The tiles that fill the horizontal rails of Home, Search and Favourites, and the rails built from
 * them. A movie or series tile opens its detail screen; a channel tile plays the channel within the
 * list it stands in; a programme card plays what airs now, replays a past programme and sets or
 * clears a reminder for a coming one, through the click handler it is given.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.EpgHit
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.Badge
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.MarqueeText
import com.drabenex.desktop.ui.dpadLeavesField
import com.drabenex.desktop.ui.Rail
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.surface1
import com.drabenex.desktop.ui.surface2
import com.drabenex.desktop.ui.textDim
import com.drabenex.desktop.ui.textFaint

/** Poster tile with the title under it; [isNew] marks a series with a new episode. */
@Composable
internal fun PosterTile(image: String?, name: String, onClick: () -> Unit, isNew: Boolean = false) {
    FocusCard(onClick, Modifier.width(130.dp)) {
        Box {
            Poster(image, Modifier.fillMaxWidth())
            if (isNew) Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) { Badge(tr("scr_badge_new")) }
        }
        MarqueeText(name, Modifier.padding(8.dp), fontSize = 13.sp)
    }
}

/** 16:9 tile with a picture, or [label] where there is none, and the name under it. */
@Composable
private fun WideTile(image: String?, label: String, name: String, onClick: () -> Unit) {
    FocusCard(onClick, Modifier.width(180.dp)) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(surface2), contentAlignment = Alignment.Center) {
            if (image != null) AsyncImage(image, null, Modifier.fillMaxSize().padding(8.dp), contentScale = ContentScale.Fit)
            else Text(label, color = textDim, fontSize = 20.sp)
        }
        MarqueeText(name, Modifier.padding(8.dp), fontSize = 13.sp)
    }
}

@Composable
internal fun MovieItem(movie: Movie, nav: Nav) =
    PosterTile(movie.poster, movie.name, remember(nav, movie) { OpenMovieAction(nav, movie) })

@Composable
internal fun SeriesItem(series: Series, nav: Nav) =
    PosterTile(series.cover, series.name, remember(nav, series) { OpenSeriesAction(nav, series) },
        Store.version.let { series.id in Store.newEpisodeSeries() })

/** Plays [channel] within [queue], which the player then zaps through. */
@Composable
internal fun ChannelItem(channel: Channel, api: XtreamApi, nav: Nav, queue: List<Channel>, title: String? = null) =
    WideTile(channel.logo, channel.num.toString(), channel.name) {
        nav.play(queue.map(api::play), queue.indexOf(channel), title = title)
    }

/** A channel of a server rail, played within that rail under its title. */
@Composable
internal fun ServerChannelItem(channel: Channel, api: XtreamApi, nav: Nav, rail: ResolvedRail, title: String) =
    ChannelItem(channel, api, nav, rail.channels, title)

/** The episode after the last one watched; it plays the series from there on. */
@Composable
internal fun NextEpisodeItem(next: NextEpisode, nav: Nav, api: XtreamApi) {
    val e = next.episode
    WideTile(e.image ?: next.series.cover, "S${e.season} E${e.num}", "${next.series.name} · S${e.season} E${e.num}") {
        playFrom(nav, next.episodes, api, next.series, e)
    }
}

@Composable
internal fun MovieRail(movies: List<Movie>, nav: Nav) = Rail(tr("core_tab_movies")) {
    items(movies.size, key = { movies[it].id }) { MovieItem(movies[it], nav) }
}

@Composable
internal fun SeriesRail(series: List<Series>, nav: Nav) = Rail(tr("core_tab_series")) {
    items(series.size, key = { series[it].id }) { SeriesItem(series[it], nav) }
}

/** The channels rail; [title] names the queue the player gets. */
@Composable
internal fun ChannelRail(channels: List<Channel>, api: XtreamApi, nav: Nav, title: String?) = Rail(tr("core_tab_live")) {
    items(channels.size, key = { channels[it].id }) { ChannelItem(channels[it], api, nav, channels, title) }
}

/** Movies, then series, saved to watch later; nothing when both are empty. */
@Composable
internal fun WatchlistRail(movies: List<Movie>, series: List<Series>, nav: Nav) {
    if (movies.isEmpty() && series.isEmpty()) return
    Rail(tr("wl_add")) {
        items(movies.size, key = { "m" + movies[it].id }) { MovieItem(movies[it], nav) }
        items(series.size, key = { "s" + series[it].id }) { SeriesItem(series[it], nav) }
    }
}

/** Programme cards of a search; the title counts every hit of [section], of which [hits] are shown. */
@Composable
internal fun ProgramRail(
    section: ProgramSection,
    hits: List<EpgHit>,
    now: Long,
    reminderKeys: Set<String>,
    onProgram: (EpgHit) -> Unit,
) = Rail(tr("core_tab_guide") + " · " + (section.hits?.size ?: hits.size)) {
    items(hits.size, key = { "${hits[it].channel.id}@${hits[it].program.start}" }) { i ->
        val hit = hits[i]
        val entry = hit.entry
        FocusCard({ onProgram(hit) }, Modifier.width(300.dp)) {
            Row(Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                MarqueeText(hit.channel.name, Modifier.weight(1f), color = textFaint, fontSize = 12.sp)
                if ("${hit.channel.id}@${entry.start}" in reminderKeys) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Default.NotificationsActive, null, Modifier.size(14.dp), tint = red)
                }
            }
            ProgramCardContent(entry, entry.isNow(now), entry.hasArchive, now, false)
        }
    }
}

/** Stands in for the programme rail while the guide is searched. */
@Composable
internal fun ProgramsPlaceholder() = Rail(tr("core_tab_guide")) {
    item { LoadingBox(Modifier.size(300.dp, 80.dp)) }
}

@Composable
internal fun SearchPlaceholder() = Text(tr("scr_search_title"), color = textFaint)

@Composable
internal fun SearchLeadingIcon() = Icon(Icons.Default.Search, null, tint = textDim)

/** The search field of Search and of the catalogs: one line with the search icon, red while focused. */
@Composable
internal fun SearchField(q: String, onChange: (String) -> Unit, modifier: Modifier) = OutlinedTextField(
    value = q,
    onValueChange = onChange,
    modifier = modifier.dpadLeavesField(),
    placeholder = { SearchPlaceholder() },
    leadingIcon = { SearchLeadingIcon() },
    singleLine = true,
    colors = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = surface1,
        unfocusedContainerColor = surface1,
        cursorColor = red,
        focusedBorderColor = red,
    ),
)
