/*
 * Gets the channel's play URL from the Xtream API, then hands that URL to Http.open.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Http
import com.drabenex.desktop.data.XtreamApi

// Apre lo stream del canale e restituisce quanti byte arrivano con una sola lettura
suspend fun readPlayBytes(api: XtreamApi, channel: Channel): Int {
    val url = api.play(channel).url
    // One read can return fewer than 2048 bytes, and unlike readStreamBytes a negative read result
    // is returned as is.
    return Http.open(url, 15_000) { s -> s.read(ByteArray(2048)) }
}
