/*
 * Picks the guide source by provider, and the Lara and Xtream requests both pass EPG_TIMEOUT as
 * their second argument.
 */
package com.drabenex.desktop.data

import org.json.JSONObject

/**
 * EPG completo di un canale.
 * Lara: endpoint `epg/{id}`. M3U: letto dall'indice EPG.
 * Altrimenti il listino completo dell'API Xtream (`get_simple_data_table`).
 */
suspend fun XtreamApi.fetchFullEpg(channel: Channel): List<EpgEntry> {
    if (isLara()) {
        val body = lara!!.getJson("epg/${channel.id}", EPG_TIMEOUT) as JSONObject
        // optJSONArray yields null when programs is absent, and that null is passed to
        // laraPrograms unchanged.
        return laraPrograms(body.optJSONArray("programs"))
    }
    if (isM3u()) return epgFromIndex(channel, true)
    return parseEpg(obj(api("get_simple_data_table", "stream_id" to channel.id), EPG_TIMEOUT))
}
