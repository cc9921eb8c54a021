/*
 * Fetches details for one series from the Xtream API using its id.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.SeriesInfo
import com.drabenex.desktop.data.XtreamApi

suspend fun fetchSeriesInfo(api: XtreamApi, s: Series): SeriesInfo = api.seriesInfo(s.id)
