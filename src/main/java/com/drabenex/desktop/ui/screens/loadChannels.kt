/*
 * Loads channels from the API into Compose state; on failure the previous list stays and the error
 * is stored.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.XtreamApi

internal suspend fun loadChannels(
    api: XtreamApi,
    allChannels: androidx.compose.runtime.MutableState<List<Channel>>,
    loadError: androidx.compose.runtime.MutableState<Throwable?>
) {
    runCatching { api.channels() }
        .onSuccess {
            allChannels.value = it
            // A success clears any earlier error.
            loadError.value = null
        }
        .onFailure { loadError.value = it }
}

/*
 * Fills content.channels from the API, storing an empty list if the fetch throws.
 */
suspend fun loadChannels(content: AllContent, api: XtreamApi) {
    content.channels = try {
        api.channels()
    } catch (e: Throwable) {
        emptyList()
    }
}
