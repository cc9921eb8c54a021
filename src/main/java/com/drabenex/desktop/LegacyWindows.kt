/*
 * Decides once, when the object loads, whether this Windows is older than 10, and applies the
 * renderer choice during startup.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.CrashLog

/**
 * Active on Windows older than 10 (an unreadable version counts as 10). There Skiko is switched to the
 * OpenGL renderer, unless `skiko.renderApi` was already set; this has to run before `application {}`.
 */
object LegacyWindows {
    /**
     * The major version is the text before the first dot, so "6.1" gives 6 and is active, while
     * "10.0" gives 10 and is not.
     */
    val active: Boolean = System.getProperty("os.name").orEmpty().startsWith("Windows") &&
        (System.getProperty("os.version").orEmpty().substringBefore('.').toIntOrNull() ?: 10) < 10

    fun configure() {
        if (!active) return
        if (System.getProperty("skiko.renderApi") == null) System.setProperty("skiko.renderApi", "OPENGL")
        CrashLog.log("Older Windows (${System.getProperty("os.name")} ${System.getProperty("os.version")}): Skiko OpenGL")
    }
}
