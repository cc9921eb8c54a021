/*
 * Suspending internal entry point that only delegates to clearCaches.
 */
package com.drabenex.desktop.ui

internal suspend fun resetCaches() {
    clearCaches()
}
