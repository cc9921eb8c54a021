/*
 * Asks the Xtream API to check the session, discarding any result.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

suspend fun runSessionCheck(api: XtreamApi) { api.checkSession() }
