/*
 * Sign-in: the saved accounts, each used as it is or edited, and the form for a new or edited
 * account of each kind: an Xtream panel with an optional guide address, an M3U playlist by address
 * or from a local file, and the provider's own kind, also by pairing with a phone. The form lives
 * in LoginDraft; a failure shows its message in the banner and focuses the field it concerns.
 */
package com.drabenex.desktop.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.data.Credentials
import com.drabenex.desktop.data.LocalPlaylist
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.Strings
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.ActionRow
import com.drabenex.desktop.ui.AppIcons
import com.drabenex.desktop.ui.BackHandler
import com.drabenex.desktop.ui.FilePicker
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.GhostButton
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.RedButton
import com.drabenex.desktop.ui.ScreenTitle
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.arrowNavLayer
import com.drabenex.desktop.ui.dpadLeavesField
import com.drabenex.desktop.ui.focusOnOpen
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.screens.AccountFormPasswordIcon
import com.drabenex.desktop.ui.screens.ErrorField
import com.drabenex.desktop.ui.screens.LoginDraft
import com.drabenex.desktop.ui.screens.importM3uPlaylist
import com.drabenex.desktop.ui.textDim
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Shown while no account is signed in; [onDone] once one is saved, active and in Session.api. */
@Composable
fun LoginScreen(onDone: () -> Unit) {
    val accounts = remember(Store.version) { Store.accounts() }
    var editId by remember { mutableStateOf(Session.editAccountId) }
    val draft = remember(editId) { LoginDraft.forAccount(accounts.firstOrNull { it.id == editId }) }
    var message by remember { mutableStateOf(Session.loginError) }
    var errorField by remember { mutableStateOf<ErrorField?>(null) }
    var busy by remember { mutableStateOf(false) }
    var pairing by remember { mutableStateOf<String?>(null) }
    var pairJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val serverFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    val consentNeeded = !Store.termsAccepted

    fun fail(text: String, field: ErrorField?) {
        message = text
        errorField = field
        draft.focusedErrorTick++
    }

    fun signIn(id: String?, name: String?, creds: Credentials) {
        if (busy) return
        if (consentNeeded && !draft.consent) return
        busy = true
        scope.launch {
            try {
                val api = XtreamApi(creds, Store.liveFormat)
                api.login()
                val account = Store.saveAccount(id, name, creds)
                Store.activeAccountId = account.id
                Store.termsAccepted = true
                Session.api = api
                Session.freshLogin = true
                Session.editAccountId = null
                Session.loginError = null
                // The next new account starts from an empty form.
                LoginDraft.current = null
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val info = LoginErrors.describe(e)
                fail(info.message, if (info.serverProblem) ErrorField.SERVER else ErrorField.PASSWORD)
            } finally {
                busy = false
            }
        }
    }

    fun submit() = signIn(
        draft.accountId.ifEmpty { null }, draft.name.ifBlank { null },
        Credentials(
            draft.server.trim(), draft.username.trim(), draft.password, draft.kind,
            draft.epgUrl.trim().takeIf { draft.kind == AccountKind.M3U && it.isNotEmpty() },
        ),
    )

    fun back() {
        pairJob?.cancel()
        pairing = null
        draft.methodChosen = false
        editId = null
        Session.editAccountId = null
    }

    LaunchedEffect(draft.focusedErrorTick) {
        when (errorField) {
            ErrorField.SERVER -> runCatching { serverFocus.requestFocus() }
            ErrorField.PASSWORD -> runCatching { passwordFocus.requestFocus() }
            null -> {}
        }
    }
    if (draft.methodChosen) BackHandler { back() }

    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).arrowNavLayer()) {
            ScreenTitle(if (draft.methodChosen) kindLabel(draft.kind) else tr(if (accounts.isEmpty()) "scr_login_submit" else "scr_change_add_account"))
            Column(
                Modifier.padding(horizontal = 24.dp).widthIn(max = 640.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                message?.let { LoginErrorBanner(it) }
                if (consentNeeded) LoginConsentCheck(draft.consent, { draft.consent = it })
                if (!draft.methodChosen) {
                    accounts.forEachIndexed { i, account ->
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            FocusCard(
                                onClick = { signIn(account.id, account.name, account.creds) },
                                modifier = Modifier.weight(1f).focusOnOpen(enabled = i == 0),
                                cornerRadius = 10.dp,
                            ) {
                                Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                                    Text(account.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                                    Text(kindLabel(account.creds.kind) + " · " + account.host, color = textDim, fontSize = 13.sp)
                                }
                            }
                            GhostButton(tr("scr_login_edit"), { editId = account.id; Session.editAccountId = account.id })
                        }
                    }
                    Text(tr("lara_signin_method"), color = textDim, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
                    AccountKind.entries.forEachIndexed { i, kind ->
                        FocusCard(
                            onClick = { draft.kind = kind; draft.methodChosen = true },
                            modifier = Modifier.fillMaxWidth().focusOnOpen(enabled = accounts.isEmpty() && i == 0),
                            cornerRadius = 10.dp,
                        ) {
                            Text(kindLabel(kind), color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(16.dp))
                        }
                    }
                } else {
                    val local = draft.kind == AccountKind.M3U && LocalPlaylist.isLocal(draft.server)
                    OutlinedTextField(
                        value = if (local) LocalPlaylist.displayName(draft.server) else draft.server,
                        onValueChange = { draft.server = it },
                        label = { Text(tr(if (draft.kind == AccountKind.M3U) "scr_login_playlist" else "scr_login_server")) },
                        singleLine = true,
                        isError = errorField == ErrorField.SERVER,
                        modifier = Modifier.fillMaxWidth().focusRequester(serverFocus).focusOnOpen().dpadLeavesField(),
                    )
                    if (draft.kind == AccountKind.M3U) {
                        GhostButton(tr("m3u_file_label"), {
                            FilePicker.pick(tr("m3u_file_label"), listOf("m3u", "m3u8"))?.let { file ->
                                scope.launch {
                                    runCatching { withContext(Dispatchers.IO) { importM3uPlaylist(file) } }
                                        .onSuccess { it?.let { marker -> draft.server = marker } }
                                        .onFailure { fail(LoginErrors.describe(it).message, ErrorField.SERVER) }
                                }
                            }
                        })
                    } else {
                        OutlinedTextField(
                            value = draft.username,
                            onValueChange = { draft.username = it },
                            label = { Text(tr("scr_account_user")) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().dpadLeavesField(),
                        )
                        OutlinedTextField(
                            value = draft.password,
                            onValueChange = { draft.password = it },
                            label = { Text(tr("scr_login_password")) },
                            singleLine = true,
                            isError = errorField == ErrorField.PASSWORD,
                            visualTransformation = if (draft.showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton({ draft.showPassword = !draft.showPassword }) { AccountFormPasswordIcon(draft)() }
                            },
                            modifier = Modifier.fillMaxWidth().focusRequester(passwordFocus).dpadLeavesField(),
                        )
                    }
                    if (draft.kind == AccountKind.M3U) {
                        OutlinedTextField(
                            value = draft.epgUrl,
                            onValueChange = { draft.epgUrl = it },
                            label = { Text(tr("scr_login_epg")) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().dpadLeavesField(),
                        )
                    }
                    pairing?.let { code ->
                        Text(tr("scr_login_phone_hint", WebLoginRelay.SHORT_URL), color = textDim, fontSize = 14.sp)
                        Text(WebLoginRelay.display(code), color = red, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                    }
                    ActionRow(spacing = 12.dp) {
                        RedButton(tr("scr_login_submit"), { submit() })
                        if (draft.kind == AccountKind.LARATV) GhostButton(tr("scr_login_phone"), {
                            if (consentNeeded && !draft.consent) return@GhostButton
                            pairJob?.cancel()
                            pairJob = scope.launch {
                                val phone = WebLoginRelay.await(Strings.language) { code, _ -> pairing = code }
                                pairing = null
                                if (phone == null) fail(ltr("scr_login_err_timeout"), null)
                                else signIn(draft.accountId.ifEmpty { null }, draft.name.ifBlank { null },
                                    Credentials(phone.server, phone.username, phone.password, AccountKind.LARATV))
                            }
                        })
                        GhostButton(tr("lerr_other"), { back() }, icon = AppIcons.back)
                        if (busy) LoadingBox(Modifier.size(40.dp))
                    }
                }
            }
        }
        VScrollbar(scroll)
    }
}
