/*
 * Loads category and channel lists from one of three backends: the Lara service, an M3U playlist,
 * or an Xtream-style API. Each public loader calls resolveMode before checking isLara and isM3u,
 * so those checks see the resolved mode. The Xtream branches go through catalog, which takes a
 * cache key, an action name, a downloader built by xtream, and a parser that turns raw string rows
 * into model objects. Radio ids round-trip through the "r:" prefix, which radioKey adds and
 * laraSharedRadioIds strips.
 */
package com.drabenex.desktop.data

// This file shows part of the XtreamApi class: the category and channel loaders, plus the
// shared radio id set. Members used here but declared in other parts of the class:
//   internal fun isLara(): Boolean
//   internal fun isM3u(): Boolean
//   private suspend fun <T> cached(key: String, load: suspend () -> T): T
//   private suspend fun resolveMode()
//   internal suspend fun <T> catalog(key: String, name: String, download: (File) -> Unit, parse: (List<Map<String, String>>) -> List<T>): List<T>
//   private fun xtream(action: String): (File) -> Unit
//   private suspend fun laraCategories(): Map<String, List<Category>>
//   private suspend fun m3u(): M3uPlaylist
class XtreamApi {
    // Ids of the Lara radio categories, without their "r:" prefix.
    internal suspend fun laraSharedRadioIds(): Set<String> =
        laraCategories()["radio"].orEmpty().mapNotNullTo(HashSet<String>()) { c ->
            c.id.removePrefix("r:").takeIf { c.id.startsWith("r:") }
        }

    /**
     * Adds the prefix that laraSharedRadioIds removes, so "7" becomes "r:7".
     */
    internal fun radioKey(id: String): String = "r:" + id

    // ================= CATEGORIES =================

    suspend fun liveCategories(): List<Category> {
        resolveMode()
        // Live and radio categories are merged, and distinctBy keeps the first entry for each id,
        // so a live category wins over a radio one with the same id.
        if (isLara()) return laraCategories().let { (it["live"].orEmpty() + it["radio"].orEmpty()).distinctBy { c -> c.id } }
        if (isM3u()) return m3u().liveCategories
        // Missing category_id or category_name fields become empty strings rather than dropping
        // the row.
        return catalog("cat_live", "get_live_categories", xtream("get_live_categories")) { it.map { c -> Category(c["category_id"].orEmpty(), c["category_name"].orEmpty()) } }
    }

    suspend fun vodCategories(): List<Category> {
        resolveMode()
        if (isLara()) return laraCategories()["movie"].orEmpty()
        if (isM3u()) return m3u().vodCategories
        return catalog("cat_vod", "get_vod_categories", xtream("get_vod_categories")) { it.map { c -> Category(c["category_id"].orEmpty(), c["category_name"].orEmpty()) } }
    }

    suspend fun seriesCategories(): List<Category> {
        resolveMode()
        if (isLara()) return laraCategories()["series"].orEmpty()
        if (isM3u()) return m3u().seriesCategories
        return catalog("cat_series", "get_series_categories", xtream("get_series_categories")) { it.map { c -> Category(c["category_id"].orEmpty(), c["category_name"].orEmpty()) } }
    }

    // ================= STREAMS =================

    suspend fun channels(): List<Channel> {
        resolveMode()
        // The whole Lara parse runs inside the "live_all" loader, so later calls can reuse its
        // result.
        if (isLara()) return cached("live_all") {
            // A response without a "channels" object fails with IOException instead of yielding an
            // empty list.
            val sec = request("/live").optJSONObject("channels")
                ?: throw java.io.IOException("Lara: respuesta sin 'channels'")
            // Each key of "channels" is a category id mapped to that category's channel array, and
            // a key whose value is not an array contributes nothing.
            sec.keys().asSequence().flatMap { cid ->
                val arr = sec.optJSONArray(cid) ?: return@flatMap emptySequence()
                sequence {
                    for (j in 0 until arr.length()) {
                        val o = arr.optJSONObject(j) ?: continue
                        // Falls back to stream_id when id is blank, and a row with neither is
                        // skipped.
                        val id = o.optString("id").ifBlank { o.optString("stream_id") }
                        if (id.isBlank()) continue
                        // A non-numeric number becomes 0, catchup is set only when tv_archive is
                        // exactly "1", and Lara channels here are never marked as radio.
                        yield(
                            Channel(
                                streamId = id,
                                number = o.optString("number", "0").toIntOrNull() ?: 0,
                                name = o.optString("name").trim(),
                                logo = o.optString("stream_icon").takeIf { it.isNotBlank() },
                                categoryId = cid,
                                catchupHours = if (o.optString("tv_archive") == "1") archiveHours(
                                    o.optString("tv_archive_duration", "0").toIntOrNull() ?: 0
                                ) else 0,
                                isRadio = false
                            )
                        )
                    }
                }
            }.sortedBy { it.number }.toList()
        }
        if (isM3u()) return m3u().channels
        // A row without a usable num gets its 1-based position, so the third row becomes 3.
        // sortedBy is stable, so rows with equal numbers keep their source order.
        return catalog("live", "get_live_streams", xtream("get_live_streams")) { rows ->
            rows.mapIndexed { i, m ->
                val cat = m["category_id"].orEmpty()
                Channel(
                    streamId = m["stream_id"].orEmpty(),
                    number = m["num"]?.toIntOrNull() ?: (i + 1),
                    name = m["name"].orEmpty().trim(),
                    logo = cleanUrl(m["stream_icon"]),
                    categoryId = cat,
                    catchupHours = if (m["tv_archive"] == "1") archiveHours(m["tv_archive_duration"]?.toIntOrNull() ?: 0) else 0,
                    isRadio = m["stream_type"]?.startsWith("radio") == true,
                    epgChannelId = cleanText(m["epg_channel_id"]),
                    categoryIds = categoryList(cat, m["category_ids"])
                )
            }.sortedBy { it.number }
        }
    }
}
