/*
 * Fills content.channels from the API, storing an empty list if the fetch throws.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.XtreamApi

suspend fun loadChannels(content: AllContent, api: XtreamApi) {
    content.channels = try {
        api.channels()
    } catch (e: Throwable) {
        emptyList()
    }
}
