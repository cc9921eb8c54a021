/*
 * Exposes one call that fetches series from the given API client.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

@Suppress("unused")
class ApiTestSeries(private val api: XtreamApi) {
    suspend operator fun invoke() = api.series()
}
