/*
 * Detects series whose newest episode has moved past a stored baseline. checkIfDue stamps the
 * check time, then gathers up to 15 distinct series ids from watch history followed by the
 * watchlist. It fetches fresh info for each one, compares the packed latest episode against
 * Store's known value, and marks any series that has advanced. Only the first advanced series is
 * named in the toast and the notification.
 *
 * NewEpisodeWatcher starts a coroutine keyed on api that waits 20 seconds, then calls NewEpisodes.checkIfDue on the
 * IO dispatcher every 30 minutes until the composable leaves composition.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * "New episode" alerts. Periodically checks recently-watched series plus followed shows;
 * when a series' latest season/episode has advanced past what we last saw, it marks that
 * series as having a new episode and notifies the user.
 *
 * Cheap by design: only a handful of series are probed, and at most once per 12 hours (gated by
 * [Store.lastNewEpisodeCheck]). The first-ever probe just records a baseline without notifying.
 */
object NewEpisodes {
    private const val INTERVAL_MS = 12 * 60 * 60_000L  // one check per 12 hours
    private const val MAX_SERIES = 15                  // cap how many shows we probe per check

    suspend fun checkIfDue(api: XtreamApi, nav: Nav) {
        val now = System.currentTimeMillis()
        // A negative gap also counts as due. For example, a check 13 hours after the last one
        // runs.
        if (now - Store.lastNewEpisodeCheck in 0L..<INTERVAL_MS) return   // not due yet
        // The time is stamped before probing, so a run where every fetch fails still waits the
        // full interval.
        Store.lastNewEpisodeCheck = now

        val followed = (Store.watchHistory().filter { it.kind == "series" }.map { it.id } +
                Store.watchlist("series"))
            .distinct().take(MAX_SERIES)
        val newIds = mutableListOf<String>()
        for (seriesId in followed) {
            val info = runCatching { api.seriesInfoFresh(seriesId) }
                .onFailure { CrashLog.log("New episodes", it) }.getOrNull() ?: continue
            // (season, episode) of the latest episode on the server, packed for comparison.
            val latest = info.seasons.values.flatten()
                .maxOfOrNull { it.season * 1000 + it.num } ?: continue
            val known = Store.knownEpisode(seriesId)
            // The baseline is saved before the comparison, so a first probe stores the value
            // without notifying.
            Store.setKnownEpisode(seriesId, latest)   // record/refresh baseline
            if (known != null && latest > known) {
                Store.markNewEpisode(seriesId)
                newIds += seriesId
            }
        }
        if (newIds.isEmpty()) return

        val all = runCatching { api.series() }.getOrNull() ?: emptyList()
        // If the series list fails or lacks the id, the marks stay saved but no alert is shown.
        val s = all.associateBy { it.id }[newIds.first()] ?: return
        val msg = tr("ne_notify_text", s.name)
        Toaster.show(msg)
        ReminderWatcher.notify(tr("ne_notify_title"), msg) { nav.openSeries(s) }
    }
}

/** Checks followed shows for new episodes shortly after startup, then every 30 minutes. */
@Composable
fun NewEpisodeWatcher(api: XtreamApi) {
    val nav = LocalNav.current
    LaunchedEffect(api) {
        delay(20 * 1000L) // first check shortly after startup
        while (true) {
            // runCatching swallows any exception, so one failed check never ends the loop.
            withContext(Dispatchers.IO) { runCatching { NewEpisodes.checkIfDue(api, nav) } }
            delay(30 * 60 * 1000L) // re-check every 30 min
        }
    }
}
