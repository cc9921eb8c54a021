/*
 * Builds crash and user reports as JSON, masks credentials in their text fields and posts them to
 * a report endpoint. Crashes built by crashJson are read back from the pending folder by a delayed
 * daemon thread and sent one file at a time. Every report leaves through post, which redacts
 * trace, log and message, adds platform fields and throws on a non-2xx status.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import java.io.File
import org.json.JSONObject

/**
 * Crash reports and user-initiated error reports, sent to the report server.
 *
 * Pending crashes are read from the `pending` folder next to the crash log and sent in the background, as long as
 * the send-reports switch is on. Every free-text field is redacted before it leaves.
 */
object ErrorReports {

    private const val URL = "https://reports.example/report/api.php"

    /** Pending crash files older than seven days are discarded unsent. */
    private const val MAX_AGE_MS = 7L * 24 * 60 * 60 * 1000

    /** Each redacted field is cut to its last this many characters. */
    private const val MAX_LOG = 60_000

    /** Sends the pending crash reports on a daemon thread after a short delay. */
    fun sendPendingLater() {
        // The thread is a daemon, so it never keeps the JVM alive at exit, and any failure,
        // including an HttpError from post, is only logged.
        Thread({
            runCatching {
                // Because the sleep sits inside runCatching, an interruption during the wait is
                // logged like any other failure.
                Thread.sleep(15_000)
                sendPending()
            }.onFailure { CrashLog.log("Sending reports", it) }
        }, "error-reports").apply { isDaemon = true }.start()
    }

    private fun sendPending() {
        // When listFiles gives null, for example because the pending folder does not exist, the
        // method returns without sending anything.
        val files = File(CrashLog.dir, "pending").listFiles { f -> f.name.endsWith(".json") } ?: return
        // Files go in name order, and a throwing post ends the loop before that file's delete, so
        // it and all later files stay in the folder.
        for (f in files.sortedBy { it.name }) {
            // Reports switched off or too old: drop the file unsent.
            if (!Store.sendReports || System.currentTimeMillis() - f.lastModified() > MAX_AGE_MS) {
                // For example, a file last modified eight days ago exceeds MAX_AGE_MS and is
                // deleted even with reports on, and switching reports off empties the folder.
                f.delete(); continue
            }
            val crash = runCatching { JSONObject(f.readText()) }.getOrNull()
            if (crash == null) { f.delete(); continue } // unreadable file
            // The kind field tells the server this is a crash rather than a user report, and the
            // file is deleted only after post returns.
            post(crash.put("kind", "crash"))
            f.delete()
        }
    }

    /** A report the user sends, with their message and the log. */
    fun sendUserReport(message: String, log: String) {
        // The message is cut to its first 4000 characters here, before post redacts it and then
        // keeps only its last MAX_LOG characters.
        post(JSONObject()
            .put("kind", "user")
            .put("message", message.take(4000))
            .put("log", log)
            .put("version", AppInfo.VERSION.substringBefore('-'))
            .put("build", 0)
            .put("time", System.currentTimeMillis() / 1000))
    }

    /** A pending crash in the format [sendPending] reads back. */
    fun crashJson(thread: String, trace: String, log: String): JSONObject = JSONObject()
        .put("thread", thread)
        .put("trace", trace)
        .put("log", log)
        .put("version", AppInfo.VERSION.substringBefore('-'))
        .put("build", 0)
        .put("time", System.currentTimeMillis() / 1000)

    /** Redacts the report, adds the platform details and posts it; a non-2xx answer throws [HttpError]. */
    private fun post(report: JSONObject) {
        // The credentials of every account are masked wherever they appear in the text fields.
        val secrets = runCatching { Store.accounts().flatMap { listOf(it.creds.username, it.creds.password) } }
            .getOrDefault(emptyList())
        // Only these three keys are redacted, so other fields such as thread are sent as given.
        for (key in listOf("trace", "log", "message")) if (report.has(key)) {
            // takeLast keeps the end of a long field, so for a 100000-character log only the final
            // 60000 characters are sent.
            report.put(key, redact(report.optString(key), secrets).takeLast(MAX_LOG))
        }
        // Platform fields are added after redaction and are therefore never masked.
        report.put("platform", "windows").put("channel", "stable")
            .put("device", "PC ${System.getProperty("os.arch") ?: ""}")
            .put("os", "${System.getProperty("os.name")} ${System.getProperty("os.version")} " +
                "(Java ${System.getProperty("java.version")})")
            .put("install", Store.reportId)
        // The response body is ignored, so only the status code decides whether the send
        // succeeded.
        Http.request(Store.service(URL), "POST",
            body = report.toString(), readTimeoutMs = 20_000) { code, _, _ ->
            if (code !in 200..299) throw HttpError(code)
        }
    }

    /**
     * Masks secrets in [text], line by line:
     *
     * - A whole line that is a stack frame passes untouched.
     * - Every known secret of at least three characters is replaced, the longest first.
     * - Then the Xtream path form (`/live/u/p/`), stream keys in paths, credential query parameters, the userinfo
     *   of URLs and Bearer values are masked.
     */
    fun redact(text: String, secrets: Collection<String>): String {
        // Longest first, so a secret that contains a shorter one is replaced whole: with ab12 and
        // ab123, ab123 is replaced first. Secrets shorter than three characters are not replaced.
        val known = secrets.filter { it.length >= 3 }.distinct().sortedByDescending { it.length }
        // lineSequence splits on any line break and joinToString rejoins with \n, so CRLF text
        // comes back with LF endings.
        return text.lineSequence().joinToString("\n") { line ->
            // Stack frames are kept as they are.
            if (STACK_FRAME.matches(line)) return@joinToString line
            var t = line
            for (v in known) t = t.replace(v, "***")
            t = t.replace(XTREAM_PATH) { "/${it.groupValues[1]}/***/***/" }
            // A stream key in a path (/p/<key>/, /laratv/v1/<key>/).
            .replace(STREAM_KEY) { "/${it.groupValues[1]}/***/" }
            // Credential parameters in a query.
            .replace(QUERY_SECRET) { "${it.groupValues[1]}=***" }
            // The userinfo part of a URL.
            .replace(USER_INFO) { "${it.groupValues[1]}***@" }
            // The scheme word keeps its original case from the match, so "Authorization: Bearer
            // abc.def" becomes "Authorization: Bearer ***".
            t.replace(BEARER) { "${it.groupValues[1]} ***" }
        }
    }

    /** `/live/<user>/<pass>/` — the path carries the credentials. */
    private val XTREAM_PATH = Regex("/(live|movie|series|timeshift)/[^/\\s\"']+/[^/\\s\"']+/")

    /** A parameter NAME a provider puts credentials under — value to the next separator. */
    private val QUERY_SECRET = Regex(
        "(?i)\\b(username|user|password|pass|pwd|token|key|auth|mac)=[^&\\s\"']+",
    )

    /** The userinfo inside a URL, wherever the URL sits in the line. */
    private val USER_INFO = Regex("(?i)\\b([a-z][a-z0-9+.-]*://)[^/\\s@\"']+@")

    /** An Authorization header's VALUE (the scheme stays so the line still says what WAS sent). */
    private val BEARER = Regex("(?i)\\b(bearer)\\s+[a-z0-9._~+/=-]+")

    /** A 32-character alphanumeric stream key after `/laratv/v1/` or `/p/`. */
    private val STREAM_KEY = Regex("/(laratv/v1|p)/[A-Za-z0-9]{32}/")

    /** One complete stack frame line. */
    private val STACK_FRAME = Regex("""\s*at [\w${'$'}.<>]+\([^)]*\)\s*""")
}
