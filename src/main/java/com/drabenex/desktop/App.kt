/*
 * The app's root and its shell. App sets the theme, composes the hosts once and remounts everything
 * below when Session.restart changes. Onboarding comes first, then login while no account is active
 * or after a logout or a revoked session; then the shell: the tabs with their history, the detail
 * stack, multiview and the player, stacked in that order. Back closes the top layer first.
 */
package com.drabenex.desktop

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.Account
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.AutoUpdateCheck
import com.drabenex.desktop.ui.BackHandler
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.NewEpisodeWatcher
import com.drabenex.desktop.ui.PinGate
import com.drabenex.desktop.ui.ReminderWatcher
import com.drabenex.desktop.ui.Shortcuts
import com.drabenex.desktop.ui.Toaster
import com.drabenex.desktop.ui.arrowNavLayer
import com.drabenex.desktop.ui.bg
import com.drabenex.desktop.ui.focusOnOpen
import com.drabenex.desktop.ui.login.LoginScreen
import com.drabenex.desktop.ui.login.Onboarding
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.screens.AccountScreen
import com.drabenex.desktop.ui.screens.FavoritesScreen
import com.drabenex.desktop.ui.screens.GuideScreen
import com.drabenex.desktop.ui.screens.HomeScreen
import com.drabenex.desktop.ui.screens.LiveScreen
import com.drabenex.desktop.ui.screens.MoviesScreen
import com.drabenex.desktop.ui.screens.MultiView
import com.drabenex.desktop.ui.screens.MultiViewScreen
import com.drabenex.desktop.ui.screens.PlayerScreen
import com.drabenex.desktop.ui.screens.RadioScreen
import com.drabenex.desktop.ui.screens.SearchScreen
import com.drabenex.desktop.ui.screens.SeriesScreen
import com.drabenex.desktop.ui.screens.SettingsScreen
import com.drabenex.desktop.ui.surface
import com.drabenex.desktop.ui.surface1
import com.drabenex.desktop.ui.textDim
import kotlin.jvm.internal.Ref

@Composable
fun App() {
    LaunchedEffect(Unit) { StartupTime.mark("first-frame") }
    MaterialTheme(colorScheme = darkColorScheme(primary = red, background = bg, surface = surface1)) {
        Surface(Modifier.fillMaxSize(), color = bg, contentColor = Color.White) {
            Box(Modifier.fillMaxSize()) {
                key(Session.restart) { Gate() }
                PinGate.Host()
                AutoUpdateCheck()
                Toaster.Host(this)
            }
        }
    }
}

/** Onboarding, then login, then the shell. */
@Composable
private fun Gate() {
    var onboarded by remember { mutableStateOf(Store.onboardingDone) }
    var signedIn by remember { mutableStateOf(Store.activeAccount() != null) }
    // A session revoked by the backend returns to login, which shows Session.loginError.
    val revoked = Session.revokedTick
    val seen = remember { revoked }
    LaunchedEffect(revoked) { if (revoked != seen) { Session.api = null; signedIn = false } }
    val account = if (signedIn) Store.activeAccount() else null
    when {
        !onboarded -> Onboarding { Store.onboardingDone = true; onboarded = true }
        account == null -> LoginScreen { signedIn = true }
        else -> key(account.id) { Shell(account) { Session.api = null; signedIn = false } }
    }
}

/** The start tab: --tab, else the last one when the app resumes where it left off, else Home. */
private fun startTab(): Tab =
    Tab.entries.firstOrNull { it.name.equals(Debug.tab, ignoreCase = true) }
        ?: Store.lastTab?.takeIf { Store.resumeOnStart }?.let { n -> Tab.entries.firstOrNull { it.name == n } }
        ?: Tab.HOME

private fun saveTabs(tab: Tab, history: List<Tab>) {
    Store.lastTab = tab.name
    Store.tabHistory = history.joinToString(",") { it.name }
}

/**
 * Switches to [tab], putting the tab left behind last on [history] (each tab once) and saving both.
 * In Kids Mode the settings tab opens only after the PIN; [kidsTabOpen] lets the selection through
 * once it was given.
 */
internal fun shellSelectTab(kidsTabOpen: Ref.BooleanRef, history: SnapshotStateList<Tab>, tabState: MutableState<Tab>, tab: Tab) {
    val current = tabState.value
    if (tab == current) return
    if (tab == Tab.SETTINGS && Store.kidsMode && !kidsTabOpen.element) {
        PinGate.require { kidsTabOpen.element = true; shellSelectTab(kidsTabOpen, history, tabState, tab) }
        return
    }
    kidsTabOpen.element = false
    history.remove(tab)
    history.add(current)
    tabState.value = tab
    saveTabs(tab, history)
}

@Composable
private fun Shell(account: Account, logout: () -> Unit) {
    val api = remember { Session.api ?: XtreamApi(account.creds, Store.liveFormat, Store.serverTz).also { Session.api = it } }
    val tabState = remember { mutableStateOf(startTab()) }
    val history = remember {
        val saved = Store.tabHistory?.takeIf { Debug.tab == null && Store.resumeOnStart }.orEmpty().split(',')
        saved.mapNotNullTo(mutableStateListOf()) { n -> Tab.entries.firstOrNull { it.name == n && it != tabState.value } }
    }
    val selectTab = remember { ShellTabSelector(Ref.BooleanRef(), history, tabState) }
    val details = remember { mutableStateListOf<Detail>() }
    val refocus = remember { mutableIntStateOf(0) }
    var play by remember { mutableStateOf<PlayRequest?>(null) }
    val multiview = remember { mutableStateOf<MultiView?>(null) }
    val nav = remember {
        Nav(
            openMovie = { details += Detail.MovieD(it) },
            openSeries = { details += Detail.SeriesD(it) },
            goTab = selectTab,
            logout = logout,
            onPlay = { play = it },
            openMultiView = { channels, index -> multiview.value = MultiView(api).apply { assign(0, channels, index) } },
        )
    }

    LaunchedEffect(api) {
        StartupTime.mark("content")
        if (api.account == null) runCatching { api.login() }.onFailure { CrashLog.log("Login", it) }
        api.attachSync()
        ReminderWatcher.start(api) { ch -> nav.play(listOf(api.play(ch))) }
        // Play the last watched once a start, when the startup choice asks for it.
        if (Session.startupResumeDone) return@LaunchedEffect
        Session.startupResumeDone = true
        if (!Store.resumeOnStart || !Store.playLastOnStart) return@LaunchedEffect
        val (type, id) = Store.lastPlayed() ?: return@LaunchedEffect
        if (type == "live") {
            val channels = runCatching { api.channels() }.getOrNull().orEmpty()
            nav.play(channels.map(api::play), channels.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return@LaunchedEffect)
        } else Store.progress(id)?.let { nav.play(listOf(it.playable)) }
    }
    DisposableEffect(Unit) {
        Shortcuts.search = { selectTab(Tab.SEARCH) }
        ShellSearchReset()
    }
    DisposableEffect(Unit) { ShellMultiviewRelease(multiview) }
    var tab by tabState
    BackHandler(history.isNotEmpty()) {
        fun back() { tab = history.removeAt(history.lastIndex); saveTabs(tab, history) }
        // In Kids Mode going back to the settings tab asks for the PIN as selecting it does.
        if (history.last() == Tab.SETTINGS && Store.kidsMode) PinGate.require(::back) else back()
    }

    CompositionLocalProvider(LocalNav provides nav) {
        NewEpisodeWatcher(api)
        Row(Modifier.fillMaxSize().arrowNavLayer()) {
            Column(
                Modifier.fillMaxHeight().width(210.dp).background(surface).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Tab.entries.forEach { t ->
                    val chosen = t == tab
                    FocusCard(
                        onClick = { selectTab(t) },
                        modifier = Modifier.fillMaxWidth().focusOnOpen(refocus.intValue, enabled = chosen),
                        selected = chosen,
                        cornerRadius = 10.dp,
                        containerColor = surface,
                    ) {
                        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(t.icon, null, Modifier.size(20.dp), tint = if (chosen) red else textDim)
                            Spacer(Modifier.width(12.dp))
                            Text(tr(t.titleRes), color = if (chosen) Color.White else textDim, fontSize = 14.sp)
                        }
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when (tab) {
                    Tab.HOME -> HomeScreen(api)
                    Tab.MOVIES -> MoviesScreen(api)
                    Tab.SERIES -> SeriesScreen(api)
                    Tab.SEARCH -> SearchScreen(api)
                    Tab.FAVORITES -> FavoritesScreen(api)
                    Tab.ACCOUNT -> AccountScreen(api)
                    Tab.SETTINGS -> SettingsScreen(api)
                    Tab.LIVE -> LiveScreen(api)
                    Tab.GUIDE -> GuideScreen(api)
                    Tab.RADIO -> RadioScreen(api)
                }
            }
        }

        // Closing the player or multiview hands the focus back to the chosen tab when no detail lies under it.
        fun closePlayer() { play = null; if (details.isEmpty()) refocus.intValue++ }
        fun closeMultiView() { multiview.value = null; if (details.isEmpty()) refocus.intValue++ }
        // Back closes the top layer: the player, then multiview, then the newest detail.
        if (play != null || multiview.value != null || details.isNotEmpty()) BackHandler {
            when {
                play != null -> closePlayer()
                multiview.value != null -> { multiview.value?.releaseAll(); closeMultiView() }
                details.isNotEmpty() -> { details.removeAt(details.lastIndex); refocus.intValue++ }
            }
        }
        val detailContent = remember { ShellDetailContent(api, details, refocus) }
        AnimatedContent(details.lastOrNull()) { d ->
            if (d != null) Box(Modifier.fillMaxSize().background(bg)) { detailContent(this@AnimatedContent, d) }
        }
        multiview.value?.let {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                MultiViewScreen(it, ::closeMultiView)
            }
        }
        play?.let { request ->
            DisposableEffect(request) {
                Session.playerOpen = true
                ShellPlayerReset()
            }
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                PlayerScreen(api, request, ::closePlayer)
            }
        }
    }
}
