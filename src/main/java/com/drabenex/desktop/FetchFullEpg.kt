/*
 * Fetches the full EPG programme list for one channel from the Xtream API.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.EpgEntry
import com.drabenex.desktop.data.XtreamApi

suspend fun fetchFullEpg(api: XtreamApi, ch: Channel): List<EpgEntry> = api.fullEpg(ch)
