/*
 * Exposes one call that asks the given API client to refresh its login.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

@Suppress("unused")
class ApiTestRefreshLogin(private val api: XtreamApi) {
    suspend operator fun invoke() = api.refreshLogin()
}
