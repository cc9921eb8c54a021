/*
 * Runs the update check on the IO dispatcher, then resumes on the caller's context to report the
 * outcome. A found update is returned, and none or a failure shows a toast and returns null.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.UpdateInfo
import com.drabenex.desktop.data.Updates
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.Toaster

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the update URL off the main thread. A found update is
 * returned; otherwise a toast tells that the app is current
 * or that the check failed.
 */
suspend fun checkForUpdate(): UpdateInfo? {
    // runCatching turns any exception from the check into a failed Result rather than letting it
    // propagate.
    val res = withContext(Dispatchers.IO) { runCatching { Updates.check(Store.updateUrl) } }
    res.onSuccess { info ->
        Store.lastUpdateCheck = System.currentTimeMillis()
        // The check time is stored only on success; a null result shows the up-to-date toast.
        if (info == null) Toaster.show(tr("tool_update_latest"))
    }
    res.onFailure {
        CrashLog.log("Update check", it)
        // The toast falls back to the exception's class name when it has no message.
        Toaster.show(tr("tool_update_check_failed", it.message ?: it.javaClass.simpleName))
    }
    return res.getOrNull()
}
