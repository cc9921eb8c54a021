/*
 * Settings UI for error reporting: a toggle for automatic reports and a dialog for sending a
 * report by hand. ReportSettingsExtra reads the auto-report flag from Store and hands it to the
 * caller's choices slot. A toggle change writes straight back to Store. The dialog gathers free
 * text and sends it on a background thread together with CrashLog.current(). A sending flag locks
 * the dialog until the send completes or fails.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.ErrorReports
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Minimum trimmed length a report must reach before Send does anything.
 */
private const val REPORT_MIN_CHARS = 10

/**
 * Settings section for error reporting: an opt-in toggle for automatic reports
 * plus a button that opens a dialog for sending a report by hand.
 *
 * The [choices] slot renders the toggle from the current value and a change callback.
 */
@Composable
fun ReportSettingsExtra(choices: @Composable (enabled: Boolean, onChange: (Boolean) -> Unit) -> Unit) {
    val v = Store.version
    // Cached per Store.version, so a new sendReports value shows here only after Store.version
    // changes.
    val auto = remember(v) { Store.sendReports }
    var open by remember { mutableStateOf(false) }

    Text(tr("tool_report_auto"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    Text(tr("tool_report_auto_hint"), color = textDim, fontSize = 13.sp)
    choices(auto) { Store.sendReports = it }
    GhostButton(tr("tool_report_problem"), { open = true })

    // The dialog is composed only while open, so closing it discards the typed text and its
    // sending state.
    if (open) ReportDialog(onClose = { open = false })
}

/**
 * Modal editor that sends one user report. The sending flag blocks Cancel, back and outside
 * dismissal until the send coroutine finishes.
 */
@Composable
private fun ReportDialog(onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val focus = remember { FocusRequester() }
    // runCatching absorbs a failed focus request, for example if the field is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    BackHandler { if (!sending) onClose() }

    Dialog(
        onDismissRequest = { if (!sending) onClose() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Column(
            modifier = Modifier
                .padding(16.dp)
                .widthIn(max = 560.dp)
                .background(surface1, RoundedCornerShape(14.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(tr("tool_report_problem"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(tr("tool_report_hint"), color = textDim, fontSize = 13.sp)

            OutlinedTextField(
                value = text,
                onValueChange = { if (it.length <= 2000) text = it },
                modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).focusRequester(focus),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = red, cursorColor = red,
                ),
            )

            // Counts only trimmed characters. For example, "  hi there " trims to 8, so remaining
            // is 2: the hint shows and Send is ignored.
            val remaining = REPORT_MIN_CHARS - text.trim().length
            if (remaining > 0) {
                Text(tr("tool_report_min", REPORT_MIN_CHARS, remaining), color = textDim, fontSize = 12.sp)
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.Top,
            ) {
                GhostButton(tr("tv_cancel"), { if (!sending) onClose() })
                RedButton(tr(if (sending) "tool_report_sending" else "tool_report_send"), {
                    // Needs both checks: sending blocks a double-send, and remaining <= 0 enforces
                    // the minimum.
                    if (!sending && remaining <= 0) {
                        sending = true
                        scope.launch {
                            runCatching {
                                // The send runs on Dispatchers.IO. The coroutine belongs to the
                                // dialog's composition scope.
                                withContext(Dispatchers.IO) {
                                    ErrorReports.sendUserReport(text.trim(), CrashLog.current())
                                }
                            }.onSuccess {
                                Toaster.show(tr("tool_report_sent"))
                                onClose()
                            }.onFailure {
                                // On failure the dialog stays open with its text kept for a retry.
                                // When the exception has no message, its class name is shown
                                // instead.
                                Toaster.show(tr("tool_report_failed", it.message ?: it.javaClass.simpleName))
                            }
                            // Runs after either outcome, so Send and the dismiss paths are enabled
                            // again after a failure.
                            sending = false
                        }
                    }
                })
            }
        }
    }
}
