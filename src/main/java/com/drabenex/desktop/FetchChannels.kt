/*
 * Fetches the channel list from the Xtream API and returns it unchanged.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.XtreamApi

suspend fun fetchChannels(api: XtreamApi): List<Channel> {
    return api.channels()
}
