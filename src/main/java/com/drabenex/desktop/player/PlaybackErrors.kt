/*
 * Maps a failed stream to a message key by probing its URL with a one-byte ranged GET and
 * classifying the HTTP status, sentinel or connectivity result. reasonKey runs on the IO
 * dispatcher and calls probe. The single-entry lastProbe cache stops repeat requests to the same
 * URL within a minute. Auth refusals start a forced checkSession. Otherwise checkSession throttles
 * through lastSessionCheck and runs on a supervisor scope, so a failed check cancels nothing else.
 */
package com.drabenex.desktop.player

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Http
import com.drabenex.desktop.data.NetCheck
import com.drabenex.desktop.data.XtreamApi
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Turns a stream that failed to play into a reason key. Probes the URL once and
 * maps the HTTP status to a message; 401/403 additionally trigger a session re-check.
 */
object PlaybackErrors {
    /**
     * Single-entry cache record; code may be null after an I/O failure, and that result is cached
     * too.
     */
    private class Probe(val url: String, val at: Long, val code: Int?)
    @Volatile private var lastProbe: Probe? = null
    private const val PROBE_TTL_MS = 60_000L
    @Volatile private var lastSessionCheck = 0L
    private const val SESSION_CHECK_MS = 30_000L

    // App-lifetime scope for the background session checks.
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Re-checks the LaraTV session in the background. Throttled to once per
     * 30s unless [force] is set; does nothing for other providers.
     */
    fun checkSession(api: XtreamApi, force: Boolean = false) {
        if (!api.isLaraTv) return
        val now = System.currentTimeMillis()
        // Example: after a check at t=10_000 ms, unforced calls return early until t=40_000. A
        // forced call bypasses this but still resets the clock.
        if (!force && now - lastSessionCheck < SESSION_CHECK_MS) return
        lastSessionCheck = now
        backgroundScope.launch { runCatching { api.checkSession() } }
    }

    /** The reason key for a stream that failed to play. */
    suspend fun reasonKey(api: XtreamApi, url: String?, live: Boolean, replay: Boolean, started: Boolean): String =
        withContext(Dispatchers.IO) {
            // Đang xem live mà stream đã bắt đầu rồi → bỏ qua probe.
            val code = if (live && started) PROBE_SKIPPED else probe(url)
            // Branch order matters: HTTP error codes are matched before the sentinels. A null code
            // only reaches the online check and the branches after it.
            when {
                code == 401 || code == 403 -> {
                    checkSession(api, force = true)
                    if (replay) "tv_err_not_in_archive" else "tv_err_stream_refused"
                }
                code == 404 || code == 410 ->
                    if (replay) "tv_err_not_in_archive" else "px_err_not_found"
                code != null && code >= 400 ->
                    if (replay) "tv_err_not_in_archive" else "tv_err_stream_refused"
                code == PROBE_NOT_HTTP ->
                    if (started) "tv_err_no_connection" else "px_err_generic"
                // A code below 400, such as 206, means the server answered, so a video that never
                // started counts as a bad stream.
                code != null && code != PROBE_SKIPPED ->
                    if (!live && !started) "px_err_bad_stream" else "tv_err_no_connection"
                // Reached only for a null code (I/O failure) or PROBE_SKIPPED.
                !NetCheck.online() -> "tv_err_no_internet"
                // Cắt giữa chừng (started), live, hoặc đã bỏ qua probe (PROBE_SKIPPED) là mất KẾT NỐI.
                code == PROBE_SKIPPED || started || live -> "tv_err_no_connection"
                else -> "px_err_generic"
            }
        }

    // Sentinels: not an HTTP probe vs. probe skipped for a live stream that had already started.
    private const val PROBE_NOT_HTTP = -1
    private const val PROBE_SKIPPED  = -2

    /** Brief ranged GET, cached per URL for a minute; null on an I/O failure, -1 if not HTTP or on other errors. */
    private fun probe(url: String?): Int? {
        if (url == null || !(url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true))) return PROBE_NOT_HTTP
        val now = System.currentTimeMillis()
        // A cached null or -1 is returned as well, so a failed probe is not retried for 60
        // seconds.
        lastProbe?.let { if (it.url == url && now - it.at < PROBE_TTL_MS) return it.code }
        val code: Int? = try {
            // Range bytes=0-0 asks for a single byte, so the status arrives without downloading
            // the stream.
            val c = Http.connect(url, headers = mapOf("Range" to "bytes=0-0"), connectTimeoutMs = 5_000, readTimeoutMs = 5_000)
            try { c.responseCode } finally { runCatching { c.disconnect() } }
        } catch (e: IOException) {
            CrashLog.log("Player: URL probe failed (${e.javaClass.simpleName})") // null: the caller checks connectivity
            null
        } catch (e: Exception) {
            PROBE_NOT_HTTP
        }
        lastProbe = Probe(url, now, code)
        return code
    }
}
