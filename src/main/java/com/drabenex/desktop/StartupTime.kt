/*
 * Logs startup milestones as elapsed time since the JVM started, until the "content" step is
 * reached.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.CrashLog

import java.awt.SplashScreen
import java.lang.management.ManagementFactory

/**
 * Startup timings. Writes "start: <step> <ms> ms" lines to the console and
 * to CrashLog.
 *
 * Times are measured from the JVM start ([java.lang.management.RuntimeMXBean.getStartTime]),
 * or from the first use of this object if that is unavailable.
 * The splash screen is closed at "window" or "first-frame"; marks stop after "content".
 */
object StartupTime {
    /**
     * If the MXBean lookup throws, the time origin becomes the moment this object is first
     * initialized.
     */
    private val jvmStart: Long = runCatching {
        ManagementFactory.getRuntimeMXBean().startTime
    }.getOrDefault(System.currentTimeMillis())

    /**
     * Once set, mark returns at once, so nothing after "content" is logged.
     */
    private var done = false

    fun mark(step: String) {
        if (done) return
        if (step == "window" || step == "first-frame") {
            // runCatching keeps a failure to close the splash screen from breaking startup.
            runCatching { SplashScreen.getSplashScreen()?.close() }
        }
        val ms = System.currentTimeMillis() - jvmStart
        CrashLog.log("Start: $step after $ms ms")
        println("start: $step $ms ms")
        if (step == "content") done = true
    }
}
