/*
 * Exposes one call that fetches the server rails from the API client.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

@Suppress("unused")
class ApiTestRails(private val api: XtreamApi) {
    suspend operator fun invoke() = api.serverRails()
}
