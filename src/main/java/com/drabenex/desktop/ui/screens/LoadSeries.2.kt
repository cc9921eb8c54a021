/*
 * Fills content.series from the API, storing an empty list if the fetch throws.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.XtreamApi

suspend fun loadSeries(content: AllContent, api: XtreamApi) {
    content.series = try {
        api.series()
    } catch (e: Throwable) {
        emptyList()
    }
}
