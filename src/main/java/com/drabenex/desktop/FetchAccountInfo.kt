/*
 * Logs in through the Xtream API and returns the resulting account information.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.AccountInfo
import com.drabenex.desktop.data.XtreamApi

suspend fun fetchAccountInfo(api: XtreamApi): AccountInfo {
    return api.login()
}
