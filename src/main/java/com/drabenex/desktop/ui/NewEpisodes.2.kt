/*
 * Starts a coroutine keyed on api that waits 20 seconds, then calls NewEpisodes.checkIfDue on the
 * IO dispatcher every 30 minutes until the composable leaves composition.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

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
