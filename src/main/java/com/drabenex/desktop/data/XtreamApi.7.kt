/*
 * Builds catalogue data from one of three sources: Lara, an M3U playlist or an Xtream Codes panel.
 * Each method checks isLara first, then isM3u, and otherwise falls back to Xtream API calls, so
 * all three sources end up in the same Series, MovieInfo and SeriesInfo models. List loading goes
 * through catalog, which takes two string keys, a row source and a mapper from raw rows to models.
 * Detail sheets go through cached, keyed by id, except seriesInfoFresh, which bypasses it and runs
 * on the IO dispatcher.
 */
package com.drabenex.desktop.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client du catalogue : selon le mode résolu, les données viennent de Lara,
 * d'une playlist M3U ou d'un panel Xtream Codes.
 */
class XtreamApi(private val lara: LaraApi?) {

    // ── Listes complètes ──

    suspend fun series(): List<Series> {
        // The mode is resolved before the isLara and isM3u checks below read it.
        resolveMode()
        if (isLara()) {
            return catalog("v1_series", "v1_series", laraList("series")) { rows ->
                rows.map { o ->
                    val cats = categoryList("", o["category_ids"])
                    // The arguments are positional and must follow the Series constructor's order.
                    // A missing id or name becomes an empty string, and an unparsable rating or
                    // timestamp becomes 0.0 or 0L.
                    Series(
                        o["id"] ?: "",
                        (o["name"] ?: "").trim(),
                        cleanUrl(o["cover"]),
                        // la première catégorie sert de catégorie principale
                        cats.firstOrNull() ?: "",
                        o["rating"]?.toDoubleOrNull() ?: 0.0,
                        o["updated"]?.toLongOrNull() ?: 0L,
                        cleanText(o["genre"]),
                        cleanText(o["year"]),
                        cats.ifEmpty { listOf("") },
                        sortMap(o["sort"]),
                    )
                }
            }
        }
        // Playlist series are returned as already parsed, with no row mapping.
        if (isM3u()) return m3u().series
        // The year is taken from releaseDate, or from release_date when that is blank, and cut to
        // four characters: "2019-05-03" gives "2019". Here category_id is passed to categoryList
        // as the primary category, while the Lara branch passes an empty one.
        return catalog("series", "get_series", xtream("get_series")) { rows ->
            rows.map { o ->
                val cat = o["category_id"] ?: ""
                Series(
                    o["series_id"] ?: "",
                    (o["name"] ?: "").trim(),
                    cleanUrl(o["cover"]),
                    cat,
                    o["rating"]?.toDoubleOrNull() ?: 0.0,
                    o["last_modified"]?.toLongOrNull() ?: 0L,
                    cleanText(o["genre"]),
                    (cleanText(o["releaseDate"]) ?: cleanText(o["release_date"]))?.take(4),
                    categoryList(cat, o["category_ids"]),
                )
            }
        }
    }

    // ── Fiches détaillées ──

    suspend fun movieInfo(id: String): MovieInfo = cached("vodinfo_$id") {
        // The duration is built from seconds: 5400 gives 5400/3600 = 1 and 5400/60 % 60 = 30, so
        // "1:30:00". Zero or a missing value gives null.
        if (isLara()) {
            val o = lara!!.getJson("movie/$id") as JSONObject
            return@cached MovieInfo(
                cleanText(o.optString("plot")),
                cleanText(o.optString("cast")),
                cleanText(o.optString("director")),
                cleanText(o.optString("genre")),
                cleanText(o.optString("year")),
                // durée en secondes affichée en h:mm:00
                o.optInt("duration_sec").takeIf { it > 0 }
                    ?.let { s -> "%d:%02d:00".format(s / 3600, s / 60 % 60) },
                o.optDouble("rating", 0.0),
                firstUrl(o, "backdrops"),
                cleanUrl(o.optString("poster")),
                youtubeId(o.optString("trailer")),
                cleanText(o.optString("original_name")),
                cleanText(o.optString("age_rating")),
                cleanText(o.optString("country")),
            )
        }
        if (isM3u()) {
            // une playlist M3U n'a pas de fiche : seule l'affiche est connue
            val movie = m3u().movies.firstOrNull { it.id == id }
            // The poster is null when no playlist movie has this id.
            return@cached MovieInfo(null, null, null, null, null, null, 0.0, null, movie?.poster)
        }
        // A missing "info" object becomes an empty JSONObject, so every lookup below falls back to
        // its default instead of failing.
        val info = obj(api("get_vod_info", "vod_id" to id)).optJSONObject("info") ?: JSONObject()
        // Several fields try a second key when the first is blank, for example plot then
        // description. The rating arrives as a string and becomes 0.0 when it is not numeric.
        MovieInfo(
            cleanText(info.optString("plot")) ?: cleanText(info.optString("description")),
            cleanText(info.optString("cast")) ?: cleanText(info.optString("actors")),
            cleanText(info.optString("director")),
            cleanText(info.optString("genre")),
            cleanText(info.optString("releasedate"))?.take(4),
            cleanText(info.optString("duration")),
            info.optString("rating").toDoubleOrNull() ?: 0.0,
            firstUrl(info, "backdrop_path"),
            cleanUrl(info.optString("movie_image")),
            youtubeId(info.optString("youtube_trailer")),
            cleanText(info.optString("o_name")),
            cleanText(info.optString("age")) ?: cleanText(info.optString("mpaa_rating")),
            cleanText(info.optString("country")),
        )
    }

    /** Fiche série rechargée depuis la source, sans passer par le cache. */
    suspend fun seriesInfoFresh(id: String): SeriesInfo = withContext(Dispatchers.IO) {
        // The source is chosen in the same order as elsewhere: Lara first, then M3U, otherwise
        // Xtream.
        when {
            isLara() -> laraSeriesInfo(lara!!.getJson("series/$id") as JSONObject)
            isM3u() -> seriesInfo(id)
            else -> xtreamSeriesInfo(id)
        }
    }
}
