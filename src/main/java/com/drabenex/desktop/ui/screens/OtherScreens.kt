/*
 * Holds the search, favorites and account screens. Search and favorites each call
 * rememberAllContent, which fills channel, movie and series lists in parallel, and both treat any
 * list still null as loading. They filter those lists, hide items in PIN-locked categories through
 * the unlockedOnly overloads, and pass the results to ContentRails. ContentRails stacks them as
 * horizontal rails inside one vertically scrolling list. The account screen is separate: a
 * scrollable column with the account card and buttons to log out, open settings or delete the
 * list.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Tab
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.ActionRow
import com.drabenex.desktop.ui.AccountDetails
import com.drabenex.desktop.ui.DeleteListButton
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.GhostButton
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.MessageBox
import com.drabenex.desktop.ui.PinGate
import com.drabenex.desktop.ui.RedButton
import com.drabenex.desktop.ui.ScreenTitle
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.rememberProgramClick
import com.drabenex.desktop.ui.rememberMinuteClock
import com.drabenex.desktop.ui.rememberReminderKeys
import com.drabenex.desktop.ui.rememberProgramSearch
import com.drabenex.desktop.ui.textDim
import com.drabenex.desktop.ui.unlockedChannels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Kanal, film ve dizi içeriğini tek noktadan yükler. */
@Composable
internal fun rememberAllContent(api: XtreamApi): AllContent {
    // One AllContent is kept for the whole time the screen is shown, so the loaders fill the same
    // object the screen reads.
    val all = remember { AllContent() }
    // Keyed on Unit, so loading runs once when the screen enters composition, not on every
    // recomposition; the three child launches run at the same time, so a slow series load does not
    // hold back channels.
    LaunchedEffect(Unit) {
        launch { loadChannels(all, api) }
        launch { loadMovies(all, api) }
        launch { loadSeries(all, api) }
    }
    return all
}

/** Kilitli kategorilerdeki öğeleri listeden çıkarır. */
internal fun List<Channel>.unlockedOnly(): List<Channel> = unlockedChannels(this)
/**
 * The JVM erases List<Movie> and List<Series> to the same type, so the two overloads need distinct
 * JvmNames to compile.
 */
@JvmName("unlockedMovies")
internal fun List<Movie>.unlockedOnly(): List<Movie> {
    // When nothing is locked the list is returned as is without filtering; otherwise any movie
    // with a locked category is dropped.
    val l = PinGate.lockedNow("vod"); return if (l.isEmpty()) this else filterNot { it.anyCategoryIn(l) }
}
@JvmName("unlockedSeries")
internal fun List<Series>.unlockedOnly(): List<Series> {
    val l = PinGate.lockedNow("series"); return if (l.isEmpty()) this else filterNot { it.anyCategoryIn(l) }
}

/** Raylar arası dikey kaydırmalı kapsayıcı: Ara/Favoriler sonuç ekranlarının omurgası. */
@Composable
private fun ContentRails(
    api: XtreamApi,
    channels: List<Channel>,
    movies: List<Movie>,
    series: List<Series>,
    programHits: ProgramSection? = null,
    channelsTitle: String? = null,
    watchlist: Pair<List<Movie>, List<Series>>? = null,
) {
    val nav = LocalNav.current
    // Program hits are capped at 30, and the click handler gets the same capped list the rail
    // shows.
    val hits = programHits?.hits.orEmpty().take(30)
    val onProgram = rememberProgramClick(api, hits)
    val now = rememberMinuteClock()
    val remKeys = rememberReminderKeys()
    val listState = rememberLazyListState()
    Box(Modifier.fillMaxSize()) {
    // The LazyColumn and VScrollbar share listState inside the Box, so the scrollbar follows and
    // drives the same list.
    LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 32.dp)) {
        // Rail order is fixed: watchlist, channels, programs, movies, series; empty channel, movie
        // and series lists add no item.
        watchlist?.let { (wm, ws) ->
            item(key = "watchlist") { WatchlistRail(wm, ws, nav) }
        }
        if (channels.isNotEmpty()) item { ChannelRail(channels, api, nav, channelsTitle) }
        programHits?.let { ps ->
            when {
                // A section whose hits are null means the program search is still running, so a
                // placeholder is shown; an empty result adds nothing.
                ps.hits == null -> item { ProgramsPlaceholder() }
                hits.isNotEmpty() -> item {
                    ProgramRail(ps, hits, now, remKeys, onProgram)
                }
            }
        }
        if (movies.isNotEmpty()) item { MovieRail(movies, nav) }
        if (series.isNotEmpty()) item { SeriesRail(series, nav) }
    }
    VScrollbar(listState)
    }
}

@Composable
fun SearchScreen(api: XtreamApi) {
    val all = rememberAllContent(api)
    // rememberSaveable keeps the typed query across recreation; matches is plain remember and is
    // recomputed from it.
    var q by rememberSaveable { mutableStateOf("") }
    // Arama bir coroutine'de yapılır: anahtarlar değişince eski arama iptal edilir.
    var matches by remember {
        mutableStateOf<Triple<List<Channel>, List<Movie>, List<Series>>?>(null)
    }
    val unlocked = Store.unlocked
    // Keyed on the query, the three lists and the unlock state, so unlocking a category or
    // finishing a load reruns the search.
    LaunchedEffect(q, all.channels, all.movies, all.series, unlocked) {
        val query = q.trim()
        // Queries shorter than two characters after trimming clear the results, and the screen
        // then shows the minimum-length message.
        if (query.length < 2) { matches = null; return@LaunchedEffect }
        // If the user types "ab" and then "abc" within 300 ms, the key change cancels the first
        // effect during this delay, so only "abc" is filtered.
        delay(300) // yazarken parça parça arama yerine durunca aramak için
        // Filtering runs off the UI thread; it is a case-insensitive substring match on the name,
        // with locked items removed afterwards.
        matches = withContext(Dispatchers.Default) {
            val needle = query.lowercase()
            Triple(all.channels.orEmpty().filter { needle in it.name.lowercase() }.unlockedOnly(),
                all.movies.orEmpty().filter { needle in it.name.lowercase() }.unlockedOnly(),
                all.series.orEmpty().filter { needle in it.name.lowercase() }.unlockedOnly())
        }
    }
    val search = rememberProgramSearch(api, q, all.channels, 200)
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(tr("scr_search_title"))
        SearchField(q, { q = it }, Modifier.padding(horizontal = 24.dp).widthIn(max = 600.dp).fillMaxWidth())
        // A null section removes the program rail, ProgramSection(null) shows its placeholder, and
        // a filled section shows the hits.
        val searchHits = when {
            search.error != null -> null // ağ hatasında program bölümü gösterilmez
            !search.ready || search.hits == null -> ProgramSection(null)
            else -> ProgramSection(search.hits)
        }
        when {
            // Loading is shown until all three lists are loaded, so content results are never
            // shown from a partial catalog.
            all.channels == null || all.movies == null || all.series == null -> LoadingBox()
            q.trim().length < 2 -> MessageBox(tr("scr_search_min_chars"))
            // Matches is null during the 300 ms wait before the first result for a valid query.
            matches == null -> LoadingBox()
            // The no-results message needs all three content lists to be empty and the program
            // search to have failed or returned nothing; a program search that is still pending
            // keeps the rails visible with a placeholder.
            matches!!.let { (c, m, s) -> c.isEmpty() && m.isEmpty() && s.isEmpty() } &&
                (searchHits == null || searchHits.hits?.isEmpty() == true) ->
                MessageBox(tr("scr_search_no_results", q))
            else -> {
                val (chs, mvs, srs) = matches!!
                ContentRails(api, chs, mvs, srs, searchHits, "🔍 ${q.trim()}")
            }
        }
    }
}

@Composable
fun FavoritesScreen(api: XtreamApi) {
    val all = rememberAllContent(api)
    val version = Store.version
    val unlocked = Store.unlocked
    // Store.version and the unlock state are remember keys, so the favorite lists are rebuilt when
    // either changes. Favorites keep catalog order, and IDs missing from the loaded catalog are
    // dropped.
    val fav = remember(all.channels, version, unlocked) {
        val ids = Store.favorites("live"); all.channels.orEmpty().filter { it.id in ids }.unlockedOnly()
    }
    val favVod = remember(all.movies, version, unlocked) {
        val ids = Store.favorites("vod"); all.movies.orEmpty().filter { it.id in ids }.unlockedOnly()
    }
    val favSeries = remember(all.series, version, unlocked) {
        val ids = Store.favorites("series"); all.series.orEmpty().filter { it.id in ids }.unlockedOnly()
    }
    // The watchlist follows the order stored in Store rather than catalog order; IDs with no
    // loaded movie or series are skipped by mapNotNull.
    val watchlist = remember(all.movies, all.series, version, unlocked) {
        val moviesById = all.movies.orEmpty().associateBy { it.id }
        val seriesById = all.series.orEmpty().associateBy { it.id }
        val vod = Store.watchlist("vod").mapNotNull { moviesById[it] }.unlockedOnly()
        val series = Store.watchlist("series").mapNotNull { seriesById[it] }.unlockedOnly()
        vod to series
    }
    Column(Modifier.fillMaxSize()) {
        ScreenTitle(tr("scr_favorites_title"))
        if (all.channels != null && all.movies != null && all.series != null) {
            // The empty-favorites note ignores the watchlist, and ContentRails is still drawn
            // beneath it, so a watchlist with no favorites stays visible.
            if (fav.isEmpty() && favVod.isEmpty() && favSeries.isEmpty()) {
                Text(tr("scr_favorites_empty"), color = textDim, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
            }
            ContentRails(api, fav, favVod, favSeries, channelsTitle = tr("scr_favorites_title"), watchlist = watchlist)
        } else LoadingBox()
    }
}

@Composable
fun AccountScreen(api: XtreamApi) {
    val nav = LocalNav.current
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
    // The column scrolls with scroll, and the VScrollbar drawn over it in the Box uses the same
    // state.
    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        ScreenTitle(tr("scr_account_title"))
        Column(
            Modifier.padding(horizontal = 24.dp).widthIn(max = 600.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            FocusCard(modifier = Modifier.fillMaxWidth(), onClick = {}, cornerRadius = 12.dp) {
                Column(Modifier.padding(20.dp)) { AccountDetails(api) }
            }
            Spacer(Modifier.height(8.dp))
            ActionRow(spacing = 12.dp) {
                // Logging out goes through nav, which also handles changing or adding an account.
                RedButton(tr("scr_change_add_account"), { nav.logout() })
                GhostButton(tr("set_title"), { nav.goTab(Tab.SETTINGS) }, icon = Icons.Default.Settings)
                DeleteListButton(api)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    VScrollbar(scroll)
    }
}
