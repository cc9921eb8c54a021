/*
 * Keeps the newest diagnostic lines in a locked deque and, once install() has replaced the default
 * uncaught-exception handler, turns an uncaught throwable into files under the logs directory.
 * writeCrash shifts older crash files along, writes the new crash with system info, stack trace
 * and buffered messages, overwrites log.txt and queues a JSON report in pending/. current() and
 * flush() produce the same system info and buffer on demand.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * In-memory ring buffer of recent diagnostics plus an uncaught-exception handler.
 * The buffer is written into crash logs and the current log file. Crashes are written
 * synchronously.
 */
object CrashLog {

    private const val MAX_LINES = 300
    private const val KEEP_CRASHES = 5

    /**
     * A new formatter is built on every read, so no SimpleDateFormat instance is shared between
     * threads.
     */
    private val stamp: SimpleDateFormat get() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val lines = ArrayDeque<String>()

    /**
     * The directory is created, if missing, on every access.
     */
    val dir: File get() = File(Store.dir, "logs").also { it.mkdirs() }

    /** Install the global handler; call once at startup. Chains to the previous handler. */
    fun install() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching { writeCrash(thread, error) }
            // The crash files are written first, with any failure swallowed, and the previous
            // handler still runs afterwards; the stack trace is printed only when no handler
            // existed before.
            previous?.uncaughtException(thread, error) ?: error.printStackTrace()
        }
        log("Start ${AppInfo.VERSION}, ${System.getProperty("os.name")} " +
            "${System.getProperty("os.version")}, Java ${System.getProperty("java.version")}")
    }

    /** Append a message to the ring buffer with a short timestamp. */
    fun log(message: String) {
        val line = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date()) + " " + message
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun log(message: String, error: Throwable) =
        log("$message: ${error::class.java.simpleName}: ${error.message}")

    private fun snapshot(): String = synchronized(lines) { lines.joinToString("\n") }

    private fun systemInfo(): String = buildString {
        appendLine("App: LaraTV ${AppInfo.VERSION} (desktop)")
        appendLine("OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")}")
        appendLine("Java: ${System.getProperty("java.version")} ${System.getProperty("java.vendor")}")
    }

    /**
     * Locks the CrashLog object, so two threads crashing at once rotate and write the files one
     * after the other.
     */
    @Synchronized
    private fun writeCrash(thread: Thread, error: Throwable) {
        val dir = dir
        val trace = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        // Logged before any snapshot, so this line appears in crash.txt, log.txt and the JSON
        // report.
        log("CRASH in thread ${thread.name}: $error")

        // Rotate previous crash files: crash-3 → crash-4, ..., crash-1 → crash-2, crash.txt → crash-1.
        for (i in KEEP_CRASHES - 1 downTo 1) {
            // Counting down frees each target before it is filled: for i = 4 crash-3 becomes
            // crash-4, and for i = 1 crash.txt becomes crash-1, giving five files including the
            // new crash.txt.
            val src = if (i == 1) File(dir, "crash.txt") else File(dir, "crash-${i - 1}.txt")
            if (src.exists()) {
                File(dir, "crash-$i.txt").delete()
                src.renameTo(File(dir, "crash-$i.txt"))
            }
        }
        val file = File(dir, "crash.txt")
        file.writeText(buildString {
            appendLine("=== CRASH ${stamp.format(Date())} ===")
            append(systemInfo())
            appendLine("Thread: ${thread.name}")
            appendLine()
            appendLine(trace)
            appendLine("--- Last messages ---")
            appendLine(snapshot())
        })
        File(dir, "log.txt").writeText(snapshot())

        // Queue a structured crash report in pending/, keeping only the newest few.
        val pending = File(dir, "pending").also { it.mkdirs() }
        // Keeps the four names sorting last; timestamped names sort by time while their digit
        // count matches, so with the new file at most five remain.
        pending.listFiles()?.sortedByDescending { it.name }?.drop(4)?.forEach { it.delete() }
        File(pending, "crash-${System.currentTimeMillis()}.json").writeText(
            ErrorReports.crashJson(
                thread.name,
                trace,
                systemInfo() + "\n" + snapshot(),
            ).toString()
        )
    }

    /** System info plus the current ring buffer, without waiting for a crash. */
    fun current(): String = systemInfo() + "\n" + snapshot()

    /** Writes log-current.txt and opens the log folder in the system's file manager. */
    fun openDir() {
        flush()
        runCatching { java.awt.Desktop.getDesktop().open(dir) }.onFailure { log("Open log folder", it) }
    }

    /** Persist system info and the ring buffer to log-current.txt. */
    fun flush() {
        runCatching { File(dir, "log-current.txt").writeText(systemInfo() + "\n" + snapshot()) }
    }
}
