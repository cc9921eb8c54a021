/*
 * Checks an update feed in the background and shows a prompt that downloads and installs a new
 * version, then ends the process. AutoUpdateCheck runs one long-lived loop. After its first check,
 * it fetches update info at most once per 12-hour window, filters the result through a per-version
 * snooze and stores it in pending. The prompt appears only while pending is set and the player is
 * closed. UpdateDialog owns the download coroutine and its progress, error and downloading flags,
 * which together decide which buttons and dismiss paths work. Dismissing through the callback
 * writes the snooze fields that the next poll reads.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.UpdateInfo
import com.drabenex.desktop.data.Updates
import com.drabenex.desktop.i18n.tr

import java.util.concurrent.CancellationException

import kotlin.system.exitProcess

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AutoUpdateCheck() {
    // Holds the update waiting to be shown. While it is non-null the loop skips fetching, so a
    // pending prompt is never replaced by a later fetch.
    val pending = remember { mutableStateOf<UpdateInfo?>(null) }
    LaunchedEffect(Unit) {
        // Local to this effect, so each time AutoUpdateCheck enters composition it checks once
        // without throttling.
        var startupCheckDone = false
        while (true) {
            val url = Store.updateUrl
            val now = System.currentTimeMillis()
            if (url.isNotBlank() && pending.value == null) {
                // The first check runs at once; later polls are skipped if the last check
                // was less than 12 h ago.
                val throttle = startupCheckDone && now - Store.lastUpdateCheck in 0 until 12 * 3_600_000L
                // Example: a last check 13 h ago gives a gap of 46,800,000 ms, outside 0 until
                // 43,200,000, so a check runs. A stored time later than now gives a negative gap,
                // and a check also runs.
                if (!throttle) {
                    startupCheckDone = true
                    val fresh = withContext(Dispatchers.IO) {
                        // The timestamp is written before the fetch, so a fetch that returns null
                        // still starts a new 12 h window.
                        Store.lastUpdateCheck = now
                        Updates.fetchInfo(url)
                    }
                    // A snooze covers only the exact version that was dismissed, and only until
                    // its deadline. Important or mandatory updates ignore it, and a different
                    // version shows at once.
                    val snoozed = fresh != null && !fresh.important && !fresh.mandatory &&
                        Store.updateSnoozeVersion == fresh.version &&
                        now <= Store.updateSnoozeUntil
                    // A null result leaves nothing pending, so the loop keeps polling.
                    pending.value = if (snoozed) null else fresh
                }
            }
            // The loop wakes every 30 minutes (1,800,000 ms) to reread the URL and recheck the
            // throttle. It ends only when the effect leaves composition.
            delay(30 * 60_000L)
        }
    }
    val info = pending.value
    // Hold the prompt back while the player is open; the check keeps polling.
    if (info != null && !Session.playerOpen) {
        UpdateDialog(info) {
            // Dismissing snoozes this version for a day.
            Store.updateSnoozeVersion = info.version
            // 86,400,000 ms is 24 h. Clearing pending lets the loop fetch again, but only after
            // the 12 h throttle window has passed.
            Store.updateSnoozeUntil = System.currentTimeMillis() + 86_400_000L
            pending.value = null
        }
    }
}

@Composable
fun UpdateDialog(info: UpdateInfo, onDismiss: () -> Unit) {
    // Scope tied to the dialog's composition, so a running download job is cancelled when the
    // dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Kept so the cancel button can abort a running download.
    val installer = remember { mutableStateOf<Job?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }   // 0..1, <0 = indeterminate
    val message = remember { mutableStateOf<String?>(null) }  // download/install error, if any
    val downloading = remember { mutableStateOf(false) }

    // Back dismisses only when no download runs and the update isn't mandatory.
    BackHandler {
        if (!downloading.value && !info.mandatory) onDismiss()
    }

    AlertDialog(
        // Mandatory updates can't be dismissed by clicking outside or the system back button.
        onDismissRequest = { if (!downloading.value && !info.mandatory) onDismiss() },
        modifier = Modifier.arrowNavLayer(),
        properties = DialogProperties(
            dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = !downloading.value && !info.mandatory,
        ),
        containerColor = surface1,
        title = {
            Text(
                if (info.mandatory) tr("tool_update_title_required", info.version)
                else tr("tool_update_title", info.version),
                color = Color.White
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The extra hint is shown only for mandatory updates, above the notes.
                if (info.mandatory) {
                    Text(
                        tr("tool_update_required_hint", info.version),
                        color = Color.White,
                        fontSize = 14.sp
                    )
                }
                if (info.notes.isNotBlank()) {
                    // One scroll state is shared by arrowScroll and verticalScroll, so both move
                    // the same position inside the 220 dp height cap.
                    val notesScroll = rememberScrollState()
                    Column(
                        Modifier
                            .heightIn(max = 220.dp)
                            .arrowScroll(notesScroll)
                            .verticalScroll(notesScroll)
                    ) {
                        Text(info.notes, color = textDim, fontSize = 14.sp)
                    }
                }
                if (downloading.value) {
                    // Download progress: a percentage plus a bar (indeterminate when progress is negative).
                    Text(
                        tr(
                            "tool_update_downloading",
                            (progress.floatValue.coerceAtLeast(0f) * 100).toInt()
                        ), color = Color.White, fontSize = 14.sp
                    )
                    // Example: progress 0.42 shows 42% with a filled bar. Progress -1 shows 0%
                    // after coercion, with an indeterminate bar.
                    if (progress.floatValue >= 0f)
                        LinearProgressIndicator(
                            progress = { progress.floatValue },
                            modifier = Modifier.fillMaxWidth(),
                            color = red
                        )
                    else
                        LinearProgressIndicator(Modifier.fillMaxWidth(), color = red)
                }
                // Set only by the failure path below and cleared whenever a new download starts.
                message.value?.let { Text(it, color = Color(0xFFFFB74D), fontSize = 14.sp) }
            }
        },
        confirmButton = {
            if (!downloading.value) TextButton(
                onClick = {
                    message.value = null
                    progress.floatValue = 0f
                    downloading.value = true
                    installer.value = scope.launch {
                        // The confirm button is hidden while downloading is set, so only one
                        // download job runs at a time.
                        try {
                            // The callback writes straight into the progress state, which
                            // recomposes the label and bar above.
                            val file = Updates.download(info) { progress.floatValue = it }
                            CrashLog.log("Update downloaded: ${file.name}")
                            // Install on a background thread while `downloading` stays set.
                            withContext(Dispatchers.IO) { installUpdate(file) }
                            // Give the installer a moment, then quit.
                            delay(500)
                            // Reached only after installUpdate returns without throwing.
                            // exitProcess does not return, so the finally block never runs on this
                            // path.
                            ReminderWatcher.dispose()
                            exitProcess(0)
                        } catch (e: Exception) {
                            // Cancellation from the cancel button or from leaving composition is
                            // rethrown, so the job ends as cancelled instead of showing an error.
                            if (e is CancellationException) throw e
                            CrashLog.log("Update download", e)
                            message.value = tr(
                                "tool_update_failed",
                                e.message ?: e.javaClass.simpleName
                            )
                        } finally {
                            // Clearing the flag after a failure or cancel brings back the confirm
                            // button and the normal dismiss paths.
                            downloading.value = false
                        }
                    }
                },
                modifier = Modifier.focusOnOpen().focusHighlight()
            ) { downloadLabel() }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    installer.value?.cancel()
                    // Mandatory and not downloading: cancel means exit the app. While
                    // downloading, just abort the transfer.
                    if (info.mandatory && !downloading.value) {
                        // Exit path for a mandatory update with no download running; onDismiss is
                        // never reached here.
                        ReminderWatcher.dispose()
                        exitProcess(0)
                    }
                    if (!downloading.value) onDismiss()
                },
                modifier = Modifier.focusOnOpen(downloading.value, downloading.value).focusHighlight()
            ) { cancelLabel(info, downloading) }
        }
    )
}
