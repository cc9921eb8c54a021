/*
 * Checks PlaybackErrors.reasonKey. It probes a failed stream's URL through the api and returns the
 * string key of the cause. The live, replay and started flags can turn the same server answer into
 * different keys.
 */
package com.drabenex.desktop.player

import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Why a stream failed, from the stand-in's answer to a probe of its URL. */
class PlaybackErrorsTest {

    private val api = XtreamApi(StandInPanel.creds())
    private val base get() = StandInPanel.base

    /**
     * Defaults to a live stream that is not a replay and never started.
     */
    private fun reason(url: String?, live: Boolean = true, replay: Boolean = false, started: Boolean = false) =
        runBlocking { PlaybackErrors.reasonKey(api, url, live, replay, started) }

    @Test
    fun `refused and missing streams, and a replay that is not in the archive`() {
        assertEquals("tv_err_stream_refused", reason("$base/live/expired/expired123/101.ts"))
        // The same refused URL reads as not in the archive when it was a replay.
        assertEquals("tv_err_not_in_archive", reason("$base/live/expired/expired123/101.ts", replay = true))
        assertEquals("px_err_not_found", reason("$base/movie/demo/demo123/999.mp4", live = false))
        // A timeshift request for a start long past the archive is reported as not in the archive.
        assertEquals("tv_err_not_in_archive", reason("$base/timeshift/demo/demo123/60/2020-01-01:10-00/102.ts", replay = true))
    }

    @Test
    fun `a stream the server answers is a bad file when it never started, else a lost connection`() {
        // The panel serves this movie, so a movie that never started is a bad file.
        assertEquals("px_err_bad_stream", reason("$base/movie/demo/demo123/301.mp4", live = false))
        // A live URL the panel answers means the connection was lost.
        assertEquals("tv_err_no_connection", reason("$base/live/demo/demo123/102.ts"))
        // An unreachable file URL that never started live gives only the generic key.
        assertEquals("px_err_generic", reason("file:///nowhere.ts"))
        // Once playback had started, the same URL reads as a lost connection.
        assertEquals("tv_err_no_connection", reason("file:///nowhere.ts", live = false, started = true))
    }
}
