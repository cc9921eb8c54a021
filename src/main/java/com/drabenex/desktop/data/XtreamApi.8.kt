/*
 * Builds a SeriesInfo for a series id from one of three sources: the lara backend when isLara()
 * holds, M3U playlist entries when isM3u() holds, and otherwise an Xtream get_series_info request.
 * Each branch turns its raw data into Episode objects grouped by season number in an ascending
 * sorted map. The whole result passes through cached under a key built from the id. The branches
 * are tested in order, so lara takes precedence over M3U.
 */
package com.drabenex.desktop.data

import org.json.JSONArray
import org.json.JSONObject

class XtreamApi(private val lara: LaraApi?) {

    // ---- Fiche série ----
    suspend fun seriesInfo(id: String): SeriesInfo =
        cached("seriesinfo_$id") {
            when {
                isLara() -> laraSeriesInfo(lara!!.getJson("series/$id") as JSONObject)
                isM3u() -> {
                    // An id with no entries in the playlist gives an empty list, so the series
                    // comes back with no seasons rather than failing.
                    val eps = m3u().episodes[id].orEmpty()
                    SeriesInfo(
                        plot = null,
                        cast = null,
                        director = null,
                        genre = null,
                        releaseDate = null,
                        rating = 0.0,
                        backdrop = null,
                        seasons = eps.groupBy { it.season }.toSortedMap(),
                    )
                }
                else -> xtreamSeriesInfo(id)
            }
        }

    private fun laraSeriesInfo(o: JSONObject): SeriesInfo {
        // associate keeps the last entry for a repeated season number, so two seasons both
        // numbered 2 collapse into one. A season without a number counts as season 1.
        val seasons = objects(o.optJSONArray("seasons") ?: JSONArray()).associate { s ->
            val num = s.optInt("number", 1)
            val eps = objects(s.optJSONArray("episodes") ?: JSONArray()).map { e ->
                val dur = e.optInt("duration_sec")
                Episode(
                    id = e.optString("id"),
                    season = num,
                    episode = e.optInt("number"),
                    title = cleanText(e.optString("title")).orEmpty(),
                    extension = cleanText(e.optString("ext")) ?: "mp4",
                    cover = cleanUrl(e.optString("image")),
                    plot = cleanText(e.optString("plot")),
                    duration = if (dur > 0) "${dur / 60} min" else null,
                )
            }
            num to eps
        }
        return SeriesInfo(
            plot = cleanText(o.optString("plot")),
            cast = cleanText(o.optString("cast")),
            director = cleanText(o.optString("director")),
            genre = cleanText(o.optString("genre")),
            releaseDate = cleanText(o.optString("year")),
            rating = o.optDouble("rating", 0.0),
            backdrop = firstUrl(o, "backdrops"),
            seasons = seasons.toSortedMap(),
            youtubeTrailer = youtubeId(o.optString("trailer")),
            original = cleanText(o.optString("original_name")),
            ageRating = cleanText(o.optString("age_rating")),
        )
    }

    private fun xtreamSeriesInfo(id: String): SeriesInfo {
        val o = obj(api("get_series_info", "series_id" to id))
        val info = o.optJSONObject("info") ?: JSONObject()
        // Les épisodes peuvent être indexés soit par clé (objet),
        // soit par position (tableau). On gère les deux.
        val eps = mutableListOf<JSONObject>()
        val raw = o.opt("episodes")
        when (raw) {
            is JSONObject -> raw.keys().forEach { k ->
                raw.optJSONArray(k)?.let { eps += objects(it) }
            }
            is JSONArray -> for (i in 0 until raw.length()) {
                raw.optJSONArray(i)?.let { eps += objects(it) }
            }
        }
        // A missing or non-numeric season falls back to 1, and a bad episode_num falls back to 0.
        // Episodes without an info object get null cover, plot and duration.
        val episodes = eps.map { e ->
            val ei = e.optJSONObject("info")
            Episode(
                id = e.optString("id"),
                season = e.optString("season").toIntOrNull() ?: 1,
                episode = e.optString("episode_num").toIntOrNull() ?: 0,
                title = e.optString("title").trim(),
                extension = e.optString("container_extension").ifBlank { "mp4" },
                cover = cleanUrl(ei?.optString("movie_image")),
                plot = cleanText(ei?.optString("plot")),
                duration = cleanText(ei?.optString("duration")),
            )
        }
        return SeriesInfo(
            plot = cleanText(info.optString("plot")),
            cast = cleanText(info.optString("cast")),
            director = cleanText(info.optString("director")),
            genre = cleanText(info.optString("genre")),
            releaseDate = cleanText(info.optString("releaseDate"))?.take(4),
            rating = info.optString("rating").toDoubleOrNull() ?: 0.0,
            backdrop = firstUrl(info, "backdrop_path"),
            seasons = episodes.groupBy { it.season }.toSortedMap().mapValues { it.value.sortedBy { e -> e.episode } },
            youtubeTrailer = youtubeId(info.optString("youtube_trailer")),
            original = cleanText(info.optString("o_name")),
            ageRating = cleanText(info.optString("age")),
        )
    }

}
