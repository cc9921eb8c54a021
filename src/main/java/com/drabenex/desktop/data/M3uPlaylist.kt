/*
 * Holds one parsed M3U file: live, movie and series lists, episodes keyed by string, and
 * categories.
 */
package com.drabenex.desktop.data

class M3uPlaylist(
    val epgUrl: String?,
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>,
    val episodes: Map<String, List<Episode>>,
    val liveCategories: List<Category>,
    val vodCategories: List<Category>,
    val seriesCategories: List<Category>,
)
