/*
 * Builds Channel and Movie models from raw string maps supplied by a catalog source. movies()
 * resolves the source mode first, then takes one of three paths: Lara records from laraList, an
 * M3U playlist, or Xtream get_vod_streams records, with catalog feeding chunks to a mapping
 * lambda. Missing or unparsable fields fall back to empty strings, zero or "mp4".
 */
package com.drabenex.desktop.data

class XtreamApi {
    /**
     * Category ids and sort keys both pass through laraChannelKey, so categorySorts keys match
     * categoryIds; with no categories, categoryId is "" and categoryIds is listOf("").
     */
    fun laraChannel(o: Map<String, String>, radio: Boolean, sharedRadioIds: Set<String> = emptySet()): Channel {
        val cats = categoryList("", o["category_ids"]).map { laraChannelKey(radio, sharedRadioIds, this, id=it) }
        return Channel(
            streamId = o["id"] ?: "",
            num = o["num"]?.toIntOrNull() ?: 0,
            name = (o["name"] ?: "").trim(),
            icon = cleanUrl(o["logo"]),
            categoryId = cats.firstOrNull() ?: "",
            // archive_days converted to hours
            archive = (o["archive_days"]?.toIntOrNull() ?: 0) * 24,
            isRadio = radio,
            epgChannelId = cleanText(o["epg_id"]),
            categoryIds = cats.ifEmpty { listOf("") },
            categorySorts = sortMap(o["sort"]).mapKeys { laraChannelKey(radio, sharedRadioIds, this, id=it.key) },
        )
    }

    suspend fun movies(): List<Movie> {
        // Runs before the isLara and isM3u checks, which pick the branch.
        resolveMode()
        if (isLara()) return catalog("v1_movie", "v1_movie", download = laraList("movie")) { chunk -> chunk.map { o ->
            val cats = categoryList("", o["category_ids"])
            // Year keeps the first four characters, so "2019-05-01" gives "2019"; with no year
            // field it falls back to yearFromName.
            Movie(
                streamId = o["id"] ?: "",
                name = (o["name"] ?: "").trim(),
                cover = cleanUrl(o["poster"]),
                categoryId = cats.firstOrNull() ?: "",
                rating = o["rating"]?.toDoubleOrNull() ?: 0.0,
                added = o["added"]?.toLongOrNull() ?: 0L,
                ext = cleanText(o["ext"]) ?: "mp4",
                categoryIds = cats.ifEmpty { listOf("") },
                categorySorts = sortMap(o["sort"]),
                genre = cleanText(o["genre"]),
                year = cleanText(o["year"])?.take(4) ?: yearFromName(o["name"] ?: ""),
            )
        } }
        // The M3U path returns the playlist's movies directly, without catalog.
        if (isM3u()) return m3u().movies
        // The single category_id is passed to categoryList along with category_ids.
        return catalog("vod", "get_vod_streams", download = xtream("get_vod_streams")) { chunk -> chunk.map { o ->
            val cat = o["category_id"] ?: ""
            // Year comes from year, then releasedate, then release_date, whichever is first
            // present.
            Movie(
                streamId = o["stream_id"] ?: "",
                name = (o["name"] ?: "").trim(),
                cover = cleanUrl(o["stream_icon"]),
                categoryId = cat,
                rating = o["rating"]?.toDoubleOrNull() ?: 0.0,
                added = o["added"]?.toLongOrNull() ?: 0L,
                ext = cleanText(o["container_extension"]) ?: "mp4",
                categoryIds = categoryList(cat, o["category_ids"]),
                genre = cleanText(o["genre"]),
                year = (cleanText(o["year"]) ?: cleanText(o["releasedate"]) ?: cleanText(o["release_date"]))?.take(4) ?: yearFromName(o["name"] ?: ""),
            )
        } }
    }

}
