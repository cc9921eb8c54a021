/*
 * Suspending internal entry point that only delegates to clearCaches.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.Session

internal suspend fun resetCaches() {
    clearCaches()
}

/** Drops the active account's catalog caches, in memory and on disk. */
internal fun clearCaches() {
    Session.api?.clearCache()
}
