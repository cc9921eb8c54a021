/*
 * Builds the provider-neutral channel list in one of three ways, checked in order: Lara merges its
 * TV and radio catalogs, M3U delegates to its own list, and anything else maps Xtream
 * get_live_streams rows into Channel.
 */
package com.drabenex.desktop.data

/**
 * Lista canali di un account in formato provider-neutral.
 *
 * Su Lara unisce i canali `live` e `radio`: le radio seguono la TV, con la
 * numerazione spostata dopo il numero piu` alto dei canali TV.
 */
suspend fun XtreamApi.channels(): List<Channel> {
    if (isLara()) {
        val live = catalog("v1_live", "v1_live", laraList("live")) { rows ->
            rows.map { laraChannel(it, false) }
        }
        // The shared radio ids are passed only when building radio rows through laraChannel.
        val shared = laraSharedRadioIds()
        val radio = catalog("v1_radio", "v1_radio", laraList("radio")) { rows ->
            rows.map { laraChannel(it, true, shared) }
        }
        // If the highest TV number is 250, radio 1 becomes 251; with no TV channels the offset is
        // 0.
        val offset = live.maxOfOrNull { it.num } ?: 0
        // Each list is sorted by its own numbering before concatenation, so radio always follows
        // TV.
        val mergedTv = live.sortedBy { it.num }
        val mergedRadio = radio.sortedBy { it.num }.map { it.copy(num = it.num + offset) }
        return mergedTv + mergedRadio
    }
    if (isM3u()) {
        return m3uChannelsList()
    }
    // Missing or non-numeric fields fall back to defaults: id becomes empty, name becomes "-", and
    // num and addedAt become 0. A blank logo or category becomes null.
    return catalog(
        "v1_live",
        "v1_live",
        api("get_live_streams"),
    ) { arr ->
        arr.map { o ->
            Channel(
                id = o["stream_id"]?.toString() ?: "",
                name = o["name"]?.toString() ?: "-",
                num = o["num"]?.toString()?.toIntOrNull() ?: 0,
                logo = o["stream_icon"]?.toString()?.takeIf { it.isNotBlank() },
                epgChannelId = o["epg_channel_id"]?.toString(),
                categoryId = o["category_id"]?.toString()?.takeIf { it.isNotBlank() },
                // Catch-up Xtream Codes: campi top-level dell'item di
                // get_live_streams. Default se assenti.
                tvArchive = (o["tv_archive"]?.toString()?.toIntOrNull() ?: 0) > 0,
                tvArchiveDuration = o["tv_archive_duration"]?.toString()?.toIntOrNull() ?: 0,
                tvArchiveServerId = o["tv_archive_server_id"]?.toString()?.toIntOrNull(),
                rtmpUrl = o["stream_rtmp"]?.toString(),
                addedAt = o["added"]?.toString()?.toLongOrNull() ?: 0L,
            )
        }
    }
}
