/*
 * Reports the playback position for one item to the Lara backend on a background coroutine and
 * never returns a result.
 */
package com.drabenex.desktop.data

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Invia la posizione di visione con `PUT me/progress/{type}/{id}` (in secondi);
 * `series_id` va nel body quando presente. Fire-and-forget: eventuali errori
 * vengono ignorati.
 */
fun XtreamApi.attachProgressSync(
    type: String,
    id: String,
    positionMs: Long,
    durationMs: Long,
    playable: Playable,
) {
    GlobalScope.launch {
        runCatching {
            // Reading lara once up front means a null backend fails here, before the body is
            // built.
            val api = lara!!
            // Integer division truncates: 90500 ms becomes 90 seconds, and anything under 1000 ms
            // becomes 0.
            val body =
                JSONObject()
                    .put("position_sec", positionMs / 1000)
                    .put("duration_sec", durationMs / 1000)
                    .also { body -> playable.seriesId?.let { body.put("series_id", it) } }
            api.send("PUT", "me/progress/$type/$id", body)
        }
    }
}
