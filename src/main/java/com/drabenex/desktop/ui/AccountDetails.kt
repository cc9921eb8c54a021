/*
 * Renders the information panel for the active list and the button that deletes it. AccountDetails
 * reads the XtreamApi's account, credentials, kind and base URL, plus the active Store account,
 * and lays out each value through InfoRow. DeleteListButton keeps a confirm flag that opens a
 * dialog. Choosing yes calls deleteList, which removes the account from Store, resets several
 * Session fields and increments Session.restart last.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.AppInfo
import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.data.LocalPlaylist
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The label/value rows shown for the active list. Values come from the
 * server (waited for, then refreshed once if not yet loaded); on failure only
 * the stored credentials are shown, never an error.
 */
@Composable
fun AccountDetails(api: XtreamApi) {
    // The producer is keyed on api, so it starts over for a new api. When the account is still
    // null it polls 20 times at 250 ms, about 5 seconds, before calling refreshLogin itself.
    val acc by produceState(initialValue = api.account, api) {
        if (value == null) {
            // Give an already running account fetch a short while to finish.
            repeat(20) {
                delay(250)
                // The first non-null account found ends the producer early, so refreshLogin is
                // skipped.
                api.account?.let {
                    value = it
                    return@produceState
                }
            }
            // Cap reached: force a fresh login ourselves. Best-effort: a
            // failure just means the account fields stay hidden.
            value = runCatching { api.refreshLogin() }.getOrNull()
        }
    }

    val server = api.creds.server
    val isLocal = LocalPlaylist.isLocal(server)
    // A local file counts as M3U whatever api.kind says.
    val isM3u = isLocal || api.kind == AccountKind.M3U
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Store.activeAccount()?.name?.let { InfoRow(tr("scr_account_list"), it) }
        InfoRow(tr("lara_signin_method"), kindLabel(api.kind, isLocal))
        // The server-reported username wins; the stored credential is only the fallback.
        if (!isLocal) InfoRow(tr("scr_account_user"), acc?.username ?: api.creds.username)

        // M3U playlists only get these rows when the server reported account info.
        if (acc != null || !isM3u) {
            // For Xtream or LaraTV with no account yet, these rows still show: status "-", expiry
            // as the unlimited label (a null expDate reads as unlimited), and connections "? / ?".
            InfoRow(tr("scr_account_status"), statusLabel(acc?.status))
            InfoRow(tr("scr_account_expires"), acc?.expDate?.let { Fmt.date(it) } ?: tr("scr_account_unlimited"))
            InfoRow(tr("scr_account_connections"),
                "${acc?.activeConnections ?: "?"} / ${acc?.maxConnections ?: "?"}")
        }
        // Comparing with true hides the row both when the account is null and when isTrial is
        // null.
        if (acc?.isTrial == true) InfoRow(tr("scr_account_type"), tr("scr_account_trial"))
        if (isLocal) {
            // No server/account for a local file — just show its name.
            InfoRow(tr("m3u_file_label"), LocalPlaylist.displayName(server))
        } else if (isM3u) {
            // Only the server host is shown, falling back to the full base
            // when it can't be parsed.
            InfoRow(tr("scr_account_server"),
                runCatching { URI(api.base).host }.getOrNull() ?: api.base)
        } else {
            // Xtream: the base URL is shown verbatim.
            InfoRow(tr("scr_account_server"), api.base)
        }
        // Only shown when the server reports a timezone.
        acc?.timezone?.let { InfoRow(tr("scr_account_timezone"), it) }
        // The version label is AppInfo.VERSION, not read from the api or Store.
        InfoRow(tr("set_version"), AppInfo.VERSION)
    }
}

/** Human label for how this list is signed in. */
private fun kindLabel(kind: AccountKind, local: Boolean): String = when {
    // Local is tested first, so a local file's label ignores the stored kind.
    local -> tr("lara_kind_m3u") + " (" + tr("m3u_file_kind") + ")"
    kind == AccountKind.LARATV -> tr("lara_kind_laratv")
    kind == AccountKind.XTREAM -> tr("lara_kind_xtream")
    else -> tr("lara_kind_m3u")
}

/** Human label for the subscription status. */
private fun statusLabel(status: String?): String = when (status?.trim()?.lowercase()) {
    "active" -> tr("scr_status_active")
    "disabled" -> tr("scr_status_disabled")
    "banned" -> tr("scr_status_banned")
    "expired" -> tr("scr_status_expired")
    // Matching runs on the trimmed, lowercased value, so " Active " maps to the active label.
    // Blank input becomes "-". Any other text is returned exactly as the server sent it,
    // untrimmed.
    null, "" -> "-"
    else -> status
}

@Composable
private fun InfoRow(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The fixed 140 dp label width lines the values up in one column. Values wrap to at most
        // two lines, then end with an ellipsis.
        Text(label, color = textDim, fontSize = 14.sp, modifier = Modifier.width(140.dp))
        Text(value, color = Color.White, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun DeleteListButton(api: XtreamApi) {
    // The dialog exists only while this flag is true.
    var confirm by remember { mutableStateOf(false) }
    GhostButton(tr("scr_account_delete"), onClick = { confirm = true }, icon = Icons.Default.Delete)

    if (confirm) {
        // The same lambda serves Back, an outside dismiss and the No button, so each one only
        // clears the flag.
        val dismiss = { confirm = false }
        // Escape/Back closes the confirmation just like the buttons do.
        BackHandler(onBack = dismiss)
        // The Yes button clears the flag before calling deleteList, so the dialog closes even
        // though deletion restarts the session.
        AlertDialog(
            onDismissRequest = dismiss,
            containerColor = surface1,
            title = { Text(tr("scr_account_delete"), color = Color.White, fontWeight = FontWeight.SemiBold) },
            // Spelled-out content: what the button actually does on each backend
            // (local delete vs. a real server logout).
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(tr("scr_account_delete_desc"), color = textDim, fontSize = 14.sp)
                    // The extra LaraTV line matches deleteList, which logs out on the server only
                    // for LaraTV lists.
                    if (api.isLaraTv) {
                        Text(tr("scr_account_delete_lara"), color = textDim, fontSize = 14.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { confirm = false; deleteList(api) },
                    modifier = Modifier.focusHighlight(),
                ) { Text(tr("action_yes"), color = accent) }
            },
            dismissButton = {
                // The safe default on a destructive dialog — focused on open, so
                // an accidental OK press can't delete the list.
                TextButton(onClick = dismiss, modifier = Modifier.focusOnOpen().focusHighlight()) {
                    Text(tr("action_no"), color = Color.White)
                }
            },
            modifier = Modifier.arrowNavLayer(),
        )
    }
}

/** Logs out (LaraTV), removes the account locally, clears the session, restarts. */
private fun deleteList(api: XtreamApi) {
    // The id comes from the active account, or else from the first stored account with equal
    // credentials. If neither exists the function returns before any logout, deletion or Session
    // reset.
    val id = Store.activeAccountId
        ?: Store.accounts().firstOrNull { it.creds == api.creds }?.id
        ?: return
    // Sign a LaraTV list out of its server session, best-effort and
    // fire-and-forget: deletion doesn't wait on (or fail with) the network.
    if (api.isLaraTv) {
        // Each call gets a fresh scope with a SupervisorJob, not one tied to the composition, so
        // the logout can outlive this screen. Errors are caught and logged instead of being
        // thrown.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { api.logout() }
                .onFailure { CrashLog.log("LaraTV list logout", it) }
        }
    }
    // The account is deleted and flushed before Session is touched, so the reset below runs with
    // it already gone from Store.
    Store.deleteAccount(id)
    Store.flush()
    Session.api = null
    Session.startupResumeDone = true
    Session.freshLogin = true
    Session.selectedCategory.clear()
    Session.editAccountId = null
    // Restart is incremented only after every other Session field has been cleared or set.
    Session.restart++
}
