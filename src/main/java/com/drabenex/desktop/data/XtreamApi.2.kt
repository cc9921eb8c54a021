/*
 * Rebuilds the catalog in a fixed sequence, calling onStep between stages so a caller can track
 * progress.
 */
package com.drabenex.desktop.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class XtreamApi {

    /** Clear cache + redownload + repopulate. Reports progress by stage 0..4. Returns
     *  (channels, movies, series) counts. */
    suspend fun refreshAll(onStep: suspend (stage: Int) -> Unit): Triple<Int, Int, Int> {
        clearCache()
        onStep(0)
        // Login and category failures are swallowed so the later stages still run.
        runCatching { refreshLogin() }
        onStep(1)
        runCatching { liveCategories() }
        // Unlike the other loads, a channel failure propagates and aborts the refresh before stage
        // 2 is reported.
        val ch = channels()
        onStep(2)
        runCatching { vodCategories() }
        // A failed movie or series load counts as zero rather than stopping the refresh.
        val mv = runCatching { movies() }.getOrElse { emptyList() }
        onStep(3)
        runCatching { seriesCategories() }
        val sr = runCatching { series() }.getOrElse { emptyList() }
        onStep(4)
        // Warm the EPG index on the IO dispatcher (best-effort)
        kotlin.runCatching { withContext(Dispatchers.IO) { getEpgIndex().load() } }
        return Triple(ch.size, mv.size, sr.size)
    }

}
