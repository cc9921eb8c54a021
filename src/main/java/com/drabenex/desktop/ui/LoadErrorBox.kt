/*
 * Shows a load-failure screen, a bare load-error message, and a chip that clears a recent list after
 * confirmation.
 * LoadErrorBox finds the account behind the failure and asks LoadErrorText for the message and the
 * host kind. For a qualifying network error it runs one connectivity probe off the main thread. An
 * offline result swaps in an offline message and starts a poller that retries once the network is
 * back. The buttons retry, edit the saved account by setting Session.editAccountId before logging
 * out, or log out to pick another account. ClearRecentChip holds a local confirm flag, and only
 * the dialog's confirm button calls Store.clearRecent.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.data.Account
import com.drabenex.desktop.data.NetCheck
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.LocalNav

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** The active account, or else the saved account matching the session's
 *  credentials, or else an unsaved account built from those credentials. */
private fun currentAccount(): Account? =
    Store.activeAccount() ?: Session.api?.creds?.let { c ->
        Store.accounts().firstOrNull { it.creds == c } ?: Account("", null, c)
    }

/** Load-error screen, shown in place of content when a fetch fails.
 *  [LoadErrorText.describe] picks the message; for a network error from a
 *  service that isn't self-hosted, when there is no internet at all
 *  ([NetCheck]) it shows an offline message instead and, once the connection
 *  returns, retries by itself. Renders in a full-size centered Box. */
@Composable
fun LoadErrorBox(
    error: Throwable,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier.fillMaxSize()
) {
    val nav = LocalNav.current
    // Keyed on error, so the account lookup runs again only when a different error arrives, not on
    // every recomposition.
    val acc = remember(error) { currentAccount() }
    val host = acc?.host
    // A null account counts as not a file, so the offline probe and the hints stay possible.
    val file = acc?.isFile == true
    val info = remember(error) { LoadErrorText.describe(error) }
    val hostType = remember(host) { LoadErrorText.hostType(host) }

    // no-internet detection — only for a network error from a non-self-hosted
    // service (a file link or self-hosted service doesn't depend on our internet)
    val offline by produceState(initialValue = false, key1 = error) {
        // The state starts false, so the normal error message shows first and is replaced only if
        // the probe reports no connection. When the guard fails, no probe is made and offline
        // stays false.
        if (!file && info.network && hostType != LoadErrorText.HostType.SELF) {
            value = withContext(Dispatchers.IO) { !NetCheck.online() }
        }
    }

    // rememberUpdatedState — the poller outlives recomposition
    val retry by rememberUpdatedState(onRetry)
    // Keyed on offline, so polling starts only once the probe has flipped it to true, and the
    // coroutine is cancelled when the box leaves composition.
    LaunchedEffect(offline) {
        if (!offline) return@LaunchedEffect
        // poll every 5 s until the connection is back, then retry once
        while (true) {
            delay(5_000)
            // Each check runs on the IO dispatcher, like the first probe, so the network call
            // never blocks the UI thread.
            if (withContext(Dispatchers.IO) { NetCheck.online() }) {
                delay(1_500)
                // Calls the latest onRetry through the updated state, and the break means one
                // retry per polling run.
                retry()
                break
            }
        }
    }

    val message = if (offline) tr("lerr_offline") else info.message
    // The hints are mutually exclusive. For example, a LAN host with a network error while online
    // gets the LAN hint, a self-hosted host gets the self hint, and file links or the offline
    // state get none.
    val hint = when {
        file || offline -> null
        hostType == LoadErrorText.HostType.SELF -> tr("lerr_hint_self")
        hostType == LoadErrorText.HostType.LAN -> tr("lerr_hint_lan")
        else -> null
    }

    Box(modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            Modifier.widthIn(max = 620.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(tr("lerr_title", acc?.title ?: "?"), color = Color.White,
                fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Text(message, color = Color(0xFFFF6B6B), fontSize = 15.sp, textAlign = TextAlign.Center)
            if (hint != null) {
                Text(hint, color = textDim, fontSize = 14.sp, textAlign = TextAlign.Center)
            }
            // A blank host is not shown, and file accounts get a document emoji before the path.
            host?.takeIf { it.isNotBlank() }?.let {
                Text(if (file) "📄 $it" else it, color = textFaint, fontSize = 12.sp,
                    maxLines = 2, textAlign = TextAlign.Center)
            }
            Row(Modifier.padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                // The manual retry calls onRetry directly, not through the wrapper the poller
                // uses.
                RedButton(tr("lerr_retry"), onRetry, Modifier.focusOnOpen(error),
                    icon = Icons.Default.Refresh)
                // An empty id marks the unsaved account that currentAccount builds from the
                // session credentials, which has nothing to edit, so Edit is hidden.
                if (acc != null && acc.id.isNotEmpty()) {
                    GhostButton(tr("lerr_edit"), {
                        // Set before logout, so the id is already in Session when navigation
                        // leaves this screen.
                        Session.editAccountId = acc.id
                        nav.logout()
                    }, icon = Icons.Default.Edit)
                }
                GhostButton(tr("lerr_other"), nav.logout, icon = Icons.AutoMirrored.Filled.List)
            }
        }
    }
}

/** The message for a load error alone, for a caller that draws its own retry. */
@Composable
fun ErrorBox(e: Throwable) {
    Text(LoadErrorText.describe(e).message, color = Color(0xFFFF6B6B), fontSize = 15.sp, textAlign = TextAlign.Center)
}

/**
 * Chip that asks once for confirmation, then clears the [section] recent
 * list via [Store.clearRecent].
 */
@Composable
fun ClearRecentChip(section: String) {
    // Plain remember, so the open dialog is not kept if the chip leaves composition.
    var confirm by remember { mutableStateOf(false) }
    FocusCard(onClick = { confirm = true }, cornerRadius = 18.dp) {
        Text("🗑️ ${tr("el_clear_recent")}", fontSize = 13.sp)
    }
    if (confirm) {
        // Registered only while the dialog is showing, so back closes the dialog.
        BackHandler { confirm = false }
        // Every way of dismissing only clears the flag, and the list is cleared solely from the
        // confirm button.
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                TextButton(
                    modifier = Modifier.focusHighlight(),
                    onClick = { Store.clearRecent(section); confirm = false }
                ) { Text(tr("clear_recent_ok")) }
            },
            modifier = Modifier.arrowNavLayer(),
            dismissButton = {
                TextButton(
                    // Cancel gets the initial focus
                    modifier = Modifier.focusOnOpen().focusHighlight(),
                    onClick = { confirm = false }
                ) { Text(tr("cancel")) }
            },
            title = { Text(tr("clear_recent_confirm_title")) },
            text = { Text(tr("clear_recent_confirm_msg")) },
            containerColor = surface1
        )
    }
}
