/*
 * Draws the top item of a series detail list: a cover on the left only in wide layouts, and a text
 * column beside it capped at 640 dp. The column holds the name, the meta lines, the action
 * buttons, the plot and the credits. Each field prefers the details in infoState and falls back to
 * the Series entry while those details are still null. The same infoState, the episode lists, the
 * focus requester, the api and nav are handed unchanged to SeriesDetailButtons inside an ActionRow.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Episode
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.SeriesInfo
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.plural
import com.drabenex.desktop.ui.ActionRow

// Header item of the series detail list: poster, title, meta line, actions, plot and credits.
@Composable
internal fun LazyItemScope.SeriesDetailHeader(
    wide: Boolean,
    series: Series,
    seasons: Map<Int, List<Episode>>,
    infoState: MutableState<SeriesInfo?>,
    resume: Episode?,
    nav: Nav,
    allEpisodes: List<Episode>,
    api: XtreamApi,
    playFocus: FocusRequester,
    episodes: List<Episode>,
    currentSeason: Int?,
) {
    // Reading through the delegate makes the header recompose whenever infoState changes, so
    // loaded details replace the fallbacks without further calls.
    val info by infoState
    Row(Modifier.padding(horizontal = 24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // In narrow layouts no poster is drawn, and the text column is the only child of the row.
        if (wide) {
            Poster(series.cover, Modifier.width(180.dp))
        }
        Column(Modifier.widthIn(max = 640.dp)) {
            Text(series.name, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
            Spacer(Modifier.height(8.dp))

            // Details loaded from the server win over the list entry; a rating of 0 counts as missing.
            MetaLine(
                info?.year ?: series.year,
                plural("scr_seasons_count", seasons.size, seasons.size).takeIf { seasons.isNotEmpty() },
                info?.genre ?: series.genre,
                info?.rating?.takeIf { it > 0.0 } ?: series.rating,
            )
            // The fourth argument is always null here; original title and age stay null until info
            // loads.
            ExtraMeta(series.name, info?.originalTitle, info?.age, null)
            Spacer(Modifier.height(18.dp))

            ActionRow(spacing = 12.dp) {
                // Both allEpisodes and the current season's episodes are passed, with
                // currentSeason, which may be null.
                SeriesDetailButtons(resume, nav, allEpisodes, api, series, playFocus, episodes, currentSeason, infoState)()
            }
            Spacer(Modifier.height(18.dp))

            // The plot appears only once info holds one, but the 12 dp spacer below is always
            // drawn.
            info?.plot?.let {
                Text(it, color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp, lineHeight = 22.sp)
            }
            Spacer(Modifier.height(12.dp))

            // Director and cast are both null until info is loaded.
            Credits(info?.director, info?.cast)
        }
    }
}
