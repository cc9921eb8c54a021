/*
 * Fetches the current programmes of all channels in one request, mapping each channel key to its
 * parsed entries.
 */
package com.drabenex.desktop.data

import org.json.JSONObject

/** 1 sola request: il "in onda ora" di OGNI canale Lara. */
internal fun XtreamApi.laraNowByChannel(): Map<String, List<EpgEntry>> {
    val o = lara!!.getJson("epg/now?limit=3", EPG_TIMEOUT) as JSONObject
    // A missing channels object yields an empty map.
    val ch = o.optJSONObject("channels") ?: JSONObject()
    return ch.keys().asSequence().associateWith { laraPrograms(ch.optJSONArray(it)) }
}
