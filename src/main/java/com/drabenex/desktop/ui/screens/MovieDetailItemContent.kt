/*
 * Renders the top block of a movie detail list: an optional poster, the title, metadata, action
 * buttons, a progress bar, the plot and the credits. All inputs are fixed at construction, and the
 * instance is then called as a composable from a lazy list item. Loaded details come from
 * infoState, which is null until they arrive, so each section falls back to fields of the movie or
 * shows a placeholder. The action buttons share the same infoState and play focus requester.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.MovieInfo
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.ActionRow
import com.drabenex.desktop.ui.AppIcons
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.ProgressLine
import com.drabenex.desktop.ui.RedButton

/**
 * Holds everything one detail header needs, so it can be built once and invoked inside a lazy
 * item.
 */
internal class MovieDetailItemContent(
    private val wide: Boolean,
    private val movie: Movie,
    private val infoState: MutableState<MovieInfo?>,
    private val progress: Store.Progress?,
    private val api: XtreamApi,
    private val nav: Nav,
    private val playFocus: FocusRequester,
) {
    @Composable
    operator fun invoke(it: LazyItemScope) {
        Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The poster column appears only in the wide layout, and it prefers the loaded poster
            // over the movie's own.
            if (wide) {
                Poster(infoState.value?.poster ?: movie.poster, Modifier.width(200.dp))
            }
            Column(Modifier.widthIn(max = 640.dp)) {
                // Reading infoState here makes the column recompose once the details load.
                val info = infoState.value
                Text(movie.name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
                Spacer(Modifier.height(8.dp))
                // A loaded rating is used only when it is above zero. For example, a rating of 0
                // or missing details fall back to movie.rating.
                MetaLine(info?.year, info?.duration, info?.genre, rating = info?.rating?.takeIf { it > 0 } ?: movie.rating)
                ExtraMeta(movie.name, info?.originalTitle, info?.age, info?.country)
                Spacer(Modifier.height(18.dp))
                ActionRow(spacing = 12.dp) {
                    ActionRowContent(
                        api = api,
                        movie = movie,
                        progress = progress,
                        nav = nav,
                        playFocus = playFocus,
                        infoState = infoState,
                    )
                }
                // The bar shows only when a stored progress exists, drawing its fraction at a
                // fixed width of 260 dp.
                if (progress != null) {
                    Spacer(Modifier.height(10.dp))
                    ProgressLine(progress.fraction, Modifier.width(260.dp))
                }
                Spacer(Modifier.height(18.dp))
                // While details are loading, an 80 dp placeholder holds the plot's place. Once
                // they load, the plot replaces it, or nothing shows there if the plot is null.
                if (info == null) {
                    LoadingBox(Modifier.fillMaxWidth().height(80.dp))
                }
                info?.plot?.let { plot -> Text(plot, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp, lineHeight = 22.sp) }
                Spacer(Modifier.height(12.dp))
                Credits(info?.director, info?.cast)
            }
        }
    }
}

/** The movie's play or resume, trailer, favourite and watchlist buttons. */
@Composable
internal fun ActionRowContent(
    api: XtreamApi,
    movie: Movie,
    progress: Store.Progress?,
    nav: Nav,
    playFocus: FocusRequester,
    infoState: MutableState<MovieInfo?>,
) {
    RedButton(tr(if (progress != null) "scr_resume" else "scr_play_now"), { nav.play(listOf(api.play(movie))) },
        Modifier.focusRequester(playFocus), icon = AppIcons.play)
    TrailerButton(infoState.value?.trailer)
    FavoriteButton("vod", movie.id)
    WatchlistButton("vod", movie.id)
}
