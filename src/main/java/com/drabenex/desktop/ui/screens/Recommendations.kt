package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series

/** Recommendation bundle: next episodes, titled movie and series rails,
 *  and channels. */
internal class Recommendations(
    val nextEpisodes: List<NextEpisode>,
    val movieRails: List<Pair<String, List<Movie>>>,
    val seriesRails: List<Pair<String, List<Series>>>,
    val channels: List<Channel>,
)
