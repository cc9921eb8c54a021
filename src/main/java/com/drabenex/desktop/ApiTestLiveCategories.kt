/*
 * Exposes one call that fetches the live categories from the given API client.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

/** Manual API check: fetches the live categories. */
@Suppress("unused")
class ApiTestLiveCategories(private val api: XtreamApi) {
    suspend operator fun invoke() = api.liveCategories()
}
