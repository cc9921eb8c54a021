/*
 * Renders the movie and series detail pages. Each screen loads extra metadata from XtreamApi in a
 * coroutine, reads watch progress, watchlist and favourite flags from Store, and lays everything
 * out in one scrolling LazyColumn over a dimmed Backdrop. Small private composables are shared by
 * both screens; they only read their arguments or Store. Playback goes through Nav: a movie plays
 * as a one-item list, while a series plays a list of every episode and starts at the chosen index.
 * Store.version and Store.progressVersion act as change counters, so progress-based values
 * recompute after the store or the progress changes, and a strip of similar titles is computed off
 * the main thread from the full catalogue.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdded
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Episode
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.MovieInfo
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.SeriesInfo
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.AppIcons
import com.drabenex.desktop.ui.Badge
import com.drabenex.desktop.ui.EmptyHint
import com.drabenex.desktop.ui.ErrorBox
import com.drabenex.desktop.ui.GhostButton
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.LocalTvLayout
import com.drabenex.desktop.ui.MiniIconButton
import com.drabenex.desktop.ui.Toaster
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.accent
import com.drabenex.desktop.ui.accent2
import com.drabenex.desktop.ui.bg
import com.drabenex.desktop.ui.focusHighlight
import com.drabenex.desktop.ui.green
import com.drabenex.desktop.ui.surface
import com.drabenex.desktop.ui.surface2
import com.drabenex.desktop.ui.textDim

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Draws the page background as stacked layers, painted in declaration order. The image comes
 * first, then the gradients above it, then the content on top. Moving content() earlier would hide
 * it behind the gradients.
 */
@Composable
private fun Backdrop(image: String?, content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(bg)) {
        // With no image, only the plain bg colour and the gradients are drawn, which is the
        // fallback when neither info nor the item has artwork.
        if (image != null) {
            // The image covers the full width and only the top 80% of the height, at 55% opacity,
            // so the lower part of the page fades into plain background.
            AsyncImage(
                image, null,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.8f),
                contentScale = ContentScale.Crop, alpha = 0.55f,
            )
        }
        // The horizontal gradient runs from solid bg on the start side to transparent, so the
        // title and text column stay readable over bright artwork.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(listOf(bg, bg.copy(alpha = 0.6f), Color.Transparent))))
        // The vertical gradient stays transparent for the top 30% and reaches solid bg at 85%,
        // which blends the bottom edge of the cropped image into the list below.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.3f to Color.Transparent, 0.85f to bg)))
        content()
    }
}

/**
 * Draws a circular back button whose focus highlight is also circular; the modifier passed in by
 * the series screen carries the focus requester for its first focus.
 */
@Composable
private fun BackButton(onBack: () -> Unit, modifier: Modifier = Modifier) =
    IconButton(onBack, modifier.padding(8.dp).focusHighlight(CircleShape)) { Icon(AppIcons.back, null, tint = Color.White) }

/**
 * Gives every poster a fixed 2:3 shape, so width alone sets its size. For example, a width of 170
 * dp yields a height of 255 dp, and a missing image leaves only the rounded surface2 placeholder.
 */
@Composable
internal fun Poster(image: String?, modifier: Modifier) =
    Box(modifier.aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(surface2)) {
        if (image != null)
            AsyncImage(image, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }

/**
 * Each credit line is skipped when its value is null, so a title with no credits adds no empty
 * rows. The cast gets one more line than the director before ellipsis because cast lists run
 * longer.
 */
@Composable
internal fun Credits(director: String?, cast: String?) {
    if (director != null)
        Text(tr("scr_directed_by", director), color = textDim, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    if (cast != null)
        Text(tr("scr_cast", cast), color = textDim, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
}

/** لينك البرومو - يفتح في يوتيوب الويب (لو رفض النظام، تنبيه). */
private fun openTrailer(id: String) {
    // The video id is placed straight into a watch URL, so any characters in it go into the URI as
    // given.
    val uri = "https://www.youtube.com/watch?v=$id"
    // runCatching covers both getting the platform Desktop and browse. Any exception, such as an
    // unsupported desktop or a failed browser launch, leads to the toast instead of propagating
    // into the click handler.
    if (!runCatching { Desktop.getDesktop().browse(URI(uri)) }.isSuccess)
        Toaster.show(tr("det_no_youtube"))
}

@Composable
internal fun TrailerButton(id: String?) {
    // With no trailer id the composable emits nothing, so the button row simply closes up.
    if (id == null) return
    GhostButton(tr("det_trailer"), { openTrailer(id) }, icon = AppIcons.movie)
}

/**
 * Shows the age badge and country only when at least one exists, with the spacer included in that
 * group. The original title is shown only when it differs from the display name ignoring case; for
 * example, an original title that matches the name except for letter case is hidden.
 */
@Composable
internal fun ExtraMeta(name: String?, originalTitle: String?, age: String?, country: String?) {
    if (age != null || country != null) {
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            if (age != null) Badge(age, surface2)
            if (country != null) Text(country, color = textDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
    if (originalTitle != null && !originalTitle.equals(name, true)) {
        Spacer(Modifier.height(6.dp))
        Text(tr("det_original_title", originalTitle), color = textDim, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The "year · length · genre" line and the rating badge; missing parts and a zero rating are left out. */
@Composable
internal fun MetaLine(year: String?, length: String?, genre: String?, rating: Double) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(listOfNotNull(year, length, genre).filter(String::isNotBlank).joinToString(" · "), color = textDim, fontSize = 14.sp)
        if (rating > 0) Badge("★ $rating", accent)
    }
}

/** Watch-later mark of an episode row. The watchlist keeps whole titles, so it marks the episode's series. */
@Composable
internal fun WatchLaterButton(kind: String, id: String, episode: Episode) {
    Store.version
    val on = Store.isOnWatchlist(kind, id)
    MiniIconButton(if (on) Icons.Default.BookmarkAdded else Icons.Default.BookmarkBorder, tr(if (on) "wl_added" else "wl_add")) {
        Store.toggleWatchlist(kind, id)
    }
}

@Composable
internal fun WatchlistButton(kind: String, id: String) {
    // This bare read has an effect only through Store.version being observed; it ties the button
    // to the store's change counter so the label re-reads isOnWatchlist after a toggle.
    Store.version
    val on = Store.isOnWatchlist(kind, id)
    // The prefix mark and the label both come from the same flag, so the button text flips between
    // the added and add states together.
    GhostButton((if (on) "✓ " else "＋ ") + tr(if (on) "wl_added" else "wl_add"), { Store.toggleWatchlist(kind, id) })
}

@Composable
internal fun FavoriteButton(kind: String, id: String) {
    // The same version read as in WatchlistButton, so the filled or outlined heart icon follows
    // toggleFavorite without any local state.
    Store.version
    val on = Store.isFavorite(kind, id)
    GhostButton(
        tr(if (on) "scr_in_favorites" else "scr_favorite"), { Store.toggleFavorite(kind, id) },
        icon = if (on) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
    )
}

/**
 * Shows one movie. Until movieInfo returns, every info-derived field is null and the page renders
 * from the Movie alone. A failed request yields null as well, so the page keeps that reduced form
 * and shows no error.
 */
@Composable
fun MovieDetailScreen(api: XtreamApi, movie: Movie, onBack: () -> Unit) {
    val nav = LocalNav.current
    var info by remember { mutableStateOf<MovieInfo?>(null) }
    // Keyed on movie.id, so opening another movie from the similar strip refetches while the old
    // info stays visible until the new result arrives.
    LaunchedEffect(movie.id) { info = runCatching { api.movieInfo(movie.id) }.getOrNull() }
    // The progress lookup is remembered per Store.version and progressVersion value, so it reruns
    // only when the store or the progress changes. Clearing or saving progress therefore updates
    // the resume text and buttons on the next frame.
    val progress = Store.version.let { remember(it, Store.progressVersion) { Store.progress("vod:${movie.id}") } }
    val playFocus = remember { FocusRequester() }
    // Runs once when the screen first appears; runCatching absorbs the exception requestFocus
    // throws if the play button's requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { playFocus.requestFocus() } }
    // The similar list starts empty and is filled once per movie id. A failed catalogue fetch
    // becomes an empty list, which hides the whole section.
    val similar by produceState(initialValue = emptyList<Movie>(), movie.id) {
        val all = runCatching { api.movies() }.getOrNull().orEmpty()
        // The similarity pass over the full catalogue runs on Dispatchers.Default, keeping that
        // work off the UI thread.
        value = withContext(Dispatchers.Default) { similarMovies(all, movie) }
    }

    // Prefers the backdrop from the info response and falls back to the movie poster.
    Backdrop(info?.backdrop ?: movie.poster) {
        Box(Modifier.fillMaxSize()) {
            // كامل الصفحة قابل للتمرير
            val wide = LocalTvLayout.current
            val listState = rememberLazyListState()
            // The whole page, including header and similar strip, is one LazyColumn so it scrolls
            // as a unit; its state is shared with VScrollbar below.
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
                item { BackButton(onBack) }
                item {
                  Row(Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
                      horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                    // In the wide layout the poster sits beside the text column. Otherwise it is
                    // placed inside the column above the title, so exactly one poster is shown
                    // either way.
                    if (wide) Poster(info?.poster ?: movie.poster, Modifier.width(170.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (!wide) Poster(info?.poster ?: movie.poster, Modifier.width(140.dp))
                        Text(movie.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        ExtraMeta(movie.name, info?.originalTitle, info?.age, info?.country)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Builds the meta line from the parts that exist. A blank year is
                            // dropped as well as a null one; for example, year 2020, no genre and
                            // a runtime of 1h 40m gives "2020 · 1h 40m".
                            Text(listOfNotNull(info?.year?.takeIf(String::isNotBlank), info?.genre, info?.duration).joinToString(" · "),
                                color = textDim, fontSize = 14.sp)
                            movie.rating.takeIf { it > 0 }?.let { Badge("★ $it", accent) }
                        }
                        Credits(info?.director, info?.cast)
                        info?.plot?.let {
                            Text(it, color = textDim, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 3,
                                overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Play always sends a one-item list to nav.play; the label switches to
                            // resume when stored progress exists for this movie.
                            Button(
                                onClick = { nav.play(listOf(api.play(movie))) },
                                Modifier.focusRequester(playFocus),
                                colors = ButtonDefaults.buttonColors(containerColor = accent),
                            ) {
                                Icon(AppIcons.play, null, tint = Color.White, modifier = Modifier.size(20.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(if (progress != null) tr("scr_resume") else tr("scr_play_now"), color = Color.White, fontWeight = FontWeight.SemiBold)
                            }
                            if (progress != null)
                                // Clearing progress uses the same "vod:" key that the progress
                                // lookup reads, so both must keep the same format.
                                OutlinedButton({ Store.clearProgress("vod:${movie.id}") }) {
                                    Icon(AppIcons.replay, null, tint = Color.White, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(6.dp)); Text(tr("det_clear_progress"), color = Color.White)
                                }
                            TrailerButton(info?.trailer)
                            WatchlistButton("vod", movie.id)
                            FavoriteButton("vod", movie.id)
                        }
                        if (progress != null)
                            // The resume line reuses the progress read above, so it appears and
                            // disappears together with the clear button.
                            Text(tr("det_resume_from", Fmt.clock(progress.position)), color = textDim, fontSize = 12.sp)
                    }
                }
                }
                // The similar section is added only after produceState has delivered a non-empty
                // list, so the page first renders without it.
                if (similar.isNotEmpty()) {
                    item {
                        Column(Modifier.padding(start = 24.dp, bottom = 8.dp)) {
                            Text(tr("det_more_like_this"), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                                modifier = Modifier.padding(bottom = 10.dp))
                            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                similar.forEach { m ->
                                    Column(Modifier.width(116.dp).clickable { nav.openMovie(m) }
                                        .padding(8.dp).focusHighlight(RoundedCornerShape(8.dp)).focusable(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Poster(m.poster, Modifier.width(100.dp))
                                        Text(m.name, color = Color.White, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The scrollbar is declared after the LazyColumn inside the Box, so it draws on top of
            // the page content.
            VScrollbar(listState)
        }
    }
}

/**
 * Shows one series with its seasons and episodes. Info, error, reload and the chosen season are
 * local state, and the episode list, resume target and playlist are all derived from info.
 */
@Composable
fun SeriesDetailScreen(api: XtreamApi, series: Series, onBack: () -> Unit) {
    val nav = LocalNav.current
    var info by remember { mutableStateOf<SeriesInfo?>(null) }
    var error by remember { mutableStateOf<Throwable?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var season by remember(series.id) { mutableStateOf<Int?>(null) }
    // Entering the page clears the series' new-episode marker once per series id, before the info
    // request returns.
    LaunchedEffect(series.id) { Store.clearNewEpisode(series.id) }
    // Keyed on reload as well as series.id, so incrementing reload from the retry button reruns
    // the request.
    LaunchedEffect(series.id, reload) {
        // On failure only error is set and info is not reset, which is why the when block below
        // checks error before info.
        runCatching { api.seriesInfo(series.id) }.onSuccess { info = it }.onFailure { error = it }
    }

    val seasons = info?.seasons.orEmpty()
    // كل الحلقات في ترتيب بنية الأجزاء - أساس play-all
    val allEpisodes = remember(info) { seasons.toSortedMap().values.flatten() }
    val version = Store.version // يجدد قسم "تابع المشاهدة" عند أي تغيير ملموس
    // Picks the episode with the most recently updated stored progress across all seasons. For
    // example, if episode x was updated at 100 and y at 250, resume is y; with no progress at all
    // it is null.
    val resume = remember(info, version, Store.progressVersion) {
        seasons.values.flatten()
            .mapNotNull { e -> Store.progress("ep:${e.id}")?.let { e to it } }
            .maxByOrNull { it.second.updated }?.first
    }
    val playFocus = remember { FocusRequester() }
    val backFocus = remember { FocusRequester() }
    // أول وصول: ادخل على زر الرجوع (أعلى LazyColumn), مش على أول حلقة
    LaunchedEffect(Unit) { runCatching { backFocus.requestFocus() } }
    // بعد تحميل البيانات, حوّل التركيز لزر play الأساسي
    LaunchedEffect(info != null) { if (info != null) runCatching { playFocus.requestFocus() } }
    // Uses the season the user picked, else the lowest season number. With no seasons both values
    // end up null or empty, and the episode list is empty.
    val activeSeason = season ?: seasons.keys.minOrNull()
    val episodes = activeSeason?.let { seasons[it] }.orEmpty()

    // Same pattern as the movie screen: a failed catalogue fetch yields an empty list and hides
    // the similar strip.
    val similar by produceState(emptyList<Series>(), series.id) {
        val all = runCatching { api.series() }.getOrNull().orEmpty()
        value = withContext(Dispatchers.Default) { similarSeries(all, series) }
    }

    Backdrop(info?.backdrop ?: series.cover) {
        Box(Modifier.fillMaxSize()) {
            // كامل الصفحة قابل للتمرير
            val wide = LocalTvLayout.current
            val listState = rememberLazyListState()
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
                item { BackButton(onBack, Modifier.focusRequester(backFocus)) }
                item {
                  Row(Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
                      horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                    if (wide) Poster(series.cover, Modifier.width(170.dp))
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        if (!wide) Poster(series.cover, Modifier.width(140.dp))
                        Text(series.name, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = Color.White,
                            maxLines = 2, overflow = TextOverflow.Ellipsis)
                        ExtraMeta(series.name, info?.originalTitle, info?.age, null)
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Text(listOfNotNull(info?.year?.takeIf(String::isNotBlank), info?.genre).joinToString(" · "),
                                color = textDim, fontSize = 14.sp)
                            series.rating.takeIf { it > 0 }?.let { Badge("★ $it", accent) }
                        }
                        Credits(info?.director, info?.cast)
                        info?.plot?.let {
                            Text(it, color = textDim, fontSize = 14.sp, lineHeight = 20.sp, maxLines = 3,
                                overflow = TextOverflow.Ellipsis)
                        }
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The continue button appears only when some episode has progress, and
                            // it starts the full playlist at that episode rather than playing it
                            // alone.
                            if (resume != null)
                                Button(
                                    onClick = { playFrom(nav, allEpisodes, api, series, resume) },
                                    colors = ButtonDefaults.buttonColors(containerColor = accent),
                                ) {
                                    Icon(AppIcons.play, null, tint = Color.White, modifier = Modifier.size(20.dp))
                                    Spacer(Modifier.width(6.dp))
                                    Text(tr("scr_continue_ep", resume.season, resume.num), color = Color.White, fontWeight = FontWeight.SemiBold)
                                }
                            // The play-first button is disabled when there are no episodes. Its
                            // colour turns secondary when a resume button exists, so the continue
                            // button stands out.
                            Button(
                                onClick = { if (allEpisodes.isNotEmpty()) playFrom(nav, allEpisodes, api, series, allEpisodes.first()) },
                                enabled = allEpisodes.isNotEmpty(),
                                colors = ButtonDefaults.buttonColors(containerColor = if (resume == null) accent else surface2),
                                modifier = Modifier.focusRequester(playFocus),
                            ) {
                                Icon(AppIcons.play, null, tint = Color.White, modifier = Modifier.size(20.dp))
                                Spacer(Modifier.width(6.dp))
                                Text(tr("scr_play_first_ep"), color = Color.White, fontWeight = FontWeight.SemiBold)
                            }
                            TrailerButton(info?.trailer)
                            WatchlistButton("series", series.id)
                            FavoriteButton("series", series.id)
                        }
                    }
                }
                }

                when {
                    // When branches are checked in order: error, then loading, then no seasons,
                    // then the season chips and episode list.
                    error != null -> item {
                        Column(Modifier.fillMaxWidth().padding(vertical = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            // error is a delegated var, so it is not smart-cast, hence the
                            // explicit non-null assertion after the check above.
                            ErrorBox(error!!)
                            Spacer(Modifier.height(10.dp))
                            // Retry clears the error first so the loading branch shows while the
                            // reloaded request runs.
                            Button({ error = null; reload++ }) {
                                Icon(AppIcons.replay, null, tint = Color.White, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(6.dp)); Text(tr("retry"), color = Color.White)
                            }
                        }
                    }
                    info == null -> item { LoadingBox(Modifier.fillMaxWidth().padding(vertical = 40.dp)) }
                    seasons.isEmpty() -> item { EmptyHint(Modifier.fillMaxWidth().padding(vertical = 24.dp)) }
                    else -> {
                        item {
                            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 24.dp, top = 14.dp, end = 24.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Season chips are shown in ascending number order, whatever order
                                // the map holds them in.
                                seasons.keys.sorted().forEach { s ->
                                    val sel = s == activeSeason
                                    // Clicking a chip only sets season; episodes and activeSeason
                                    // are recomputed from it on the next recomposition.
                                    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(if (sel) accent else surface)
                                        .clickable { season = s }.padding(horizontal = 18.dp, vertical = 8.dp)
                                        .focusHighlight(RoundedCornerShape(20.dp)).focusable(),
                                        contentAlignment = Alignment.Center) {
                                        Text(tr("scr_season_n", s), color = if (sel) Color.White else textDim, fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
                                    }
                                }
                            }
                        }
                        // Rows are keyed by episode id, and lazy list keys must be distinct, so
                        // ids within one season must be unique.
                        itemsIndexed(episodes, key = { _, it -> it.id }) { idx, e ->
                            val prog = remember(version, Store.progressVersion, e.id) { Store.progress("ep:${e.id}") }
                            val role = remember(version, e.id) { Store.episodeRole(e.id) }
                            // The summary falls back to the duration label when an episode has no
                            // plot.
                            val summary = e.plot ?: e.duration
                            Row(
                                Modifier.padding(start = 24.dp, end = 24.dp, top = 4.dp, bottom = 2.dp).fillMaxWidth().clip(RoundedCornerShape(10.dp))
                                    .background(surface).focusHighlight(RoundedCornerShape(10.dp))
                                    .focusable()
                                    .clickable { playFrom(nav, allEpisodes, api, series, e) }
                                    .pointerHoverIcon(PointerIcon.Hand).padding(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                Box(Modifier.width(130.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp)).background(surface2)) {
                                    if (e.image != null) AsyncImage(e.image, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                    // The progress bar is drawn only when progress exists; the
                                    // accent fill width is the stored fraction, so 0.4 fills 40%
                                    // of the 130 dp track.
                                    if (prog != null) Box(Modifier.align(Alignment.BottomStart).width(130.dp).height(3.dp)) {
                                        Box(Modifier.fillMaxSize().background(Color.White.copy(.25f)))
                                        Box(Modifier.fillMaxWidth(prog.fraction).fillMaxHeight().background(accent))
                                    }
                                    // The check mark appears only for finished progress. A null
                                    // progress fails both this test and the finished == false test
                                    // below.
                                    if (prog?.finished == true)
                                        Icon(AppIcons.check, null, tint = green, modifier = Modifier.align(Alignment.TopEnd).size(18.dp)
                                            .background(Color.Black.copy(.5f), CircleShape).padding(2.dp))
                                }
                                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                    // The number is the row's position in the season list, plus
                                    // one, not the episode's own episode number.
                                    Text("${idx + 1}. ${e.title}", color = Color.White, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        role?.let { r ->
                                            val badge = when (r) { "intro" -> tr("role_intro") to accent2; "tag" -> tr("role_tag") to green; else -> r to textDim }
                                            Badge(badge.first, badge.second)
                                        }
                                        e.duration?.takeIf { it.isNotBlank() }?.let { Text(it, color = textDim, fontSize = 12.sp) }
                                        Badge(e.ext, surface2)
                                        // The resume position is shown only for progress that
                                        // exists and is not finished.
                                        if (prog?.finished == false) Text(tr("scr_watching_from", Fmt.clock(prog.position)), color = textDim, fontSize = 12.sp)
                                    }
                                    if (summary != null) Text(summary, color = textDim.copy(.8f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                }
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                                    // Cast sends a single episode stream through nav.castSingle,
                                    // unlike row clicks, which queue the whole series.
                                    MiniIconButton(AppIcons.play, "Cast") { nav.castSingle(api.play(series, e)) }
                                    WatchLaterButton("series", series.id, e)
                                }
                            }
                        }
                    }
                }
                // The similar strip sits after the episode list, so it only becomes visible once
                // the user scrolls past every episode of the active season.
                if (similar.isNotEmpty())
                    item {
                        // قسم إضافي في نهاية الصفحة
                        Column(Modifier.padding(start = 24.dp, bottom = 8.dp)) {
                            Text(tr("det_more_like_this"), color = Color.White, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
                                modifier = Modifier.padding(bottom = 10.dp))
                            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                similar.forEach { s ->
                                    Column(Modifier.width(116.dp).clickable { nav.openSeries(s) }
                                        .padding(8.dp).focusHighlight(RoundedCornerShape(8.dp)).focusable(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                                        Poster(s.cover, Modifier.width(100.dp))
                                        Text(s.name, color = Color.White, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
            }
            // Shares listState with the LazyColumn so the bar tracks the whole page scroll,
            // including the episode rows.
            VScrollbar(listState)
        }
    }
}

/**
 * Turns every episode into a playable item in allEpisodes order and starts at the position of e.
 * For example, e at index 3 of 10 starts the fourth item; if e is not found, indexOf gives -1,
 * which is raised to 0 so play starts from the first episode.
 */
internal fun playFrom(nav: Nav, allEpisodes: List<Episode>, api: XtreamApi, series: Series, e: Episode) =
    nav.play(allEpisodes.map { api.play(series, it) }, allEpisodes.indexOf(e).coerceAtLeast(0))
