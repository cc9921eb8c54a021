/*
 * Draws the series detail action row: one play button, then trailer, favorite and watchlist
 * buttons. The play button resumes the `resume` episode when there is one, otherwise it starts the
 * first entry of `episodes`; playback in either case gets `allEpisodes`. The play button carries
 * `playFocus`.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Episode
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.SeriesInfo
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.RedButton

// Play/continue, trailer, favorite and watchlist buttons of the series detail screen.
internal class SeriesDetailButtons(
  private val resume: Episode?,
  private val nav: Nav,
  private val allEpisodes: List<Episode>,
  private val api: XtreamApi,
  private val series: Series,
  private val playFocus: FocusRequester,
  private val episodes: List<Episode>,
  private val currentSeason: Int?,
  private val infoState: MutableState<SeriesInfo?>
) {
  @Composable
  operator fun invoke() {
    // If `resume` is null and `episodes` is empty, no play button is drawn, so `playFocus` is
    // attached to nothing.
    if (resume != null) {
      // Keying `remember` on every argument rebuilds the click lambda only when one of them
      // changes.
      RedButton(tr("det_continue_episode", resume.season, resume.num), remember(nav, allEpisodes, api, series, resume) {
          {
            playFrom(nav, allEpisodes, api, series, resume)
          }
        }, Modifier.focusRequester(playFocus), icon = Icons.Default.PlayArrow)
    } else episodes.firstOrNull()?.let { episode ->
      RedButton(tr("scr_play_episode", currentSeason.toString(), episode.num), remember(nav, allEpisodes, api, series, episode) {
          {
            playFrom(nav, allEpisodes, api, series, episode)
          }
        }, Modifier.focusRequester(playFocus), icon = Icons.Default.PlayArrow)
    }
    // Reading `infoState.value` here makes this recompose when series info arrives; the trailer
    // stays null until then.
    TrailerButton(infoState.value?.trailer)
    FavoriteButton("series", series.id)
    WatchlistButton("series", series.id)
  }
}
