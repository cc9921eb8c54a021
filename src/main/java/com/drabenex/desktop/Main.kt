/*
 * Starts the desktop app. main installs crash logging and the renderer choice, runs test modes and
 * reads debug flags, and claims the single-instance lock. It then sets the language, background
 * services and the image loader, and opens one Compose window. The WindowState is restored from
 * Store.windowBounds, and saveWindow writes it back on every change, on close and from the crash
 * dialog. Fullscreen tries WinFullscreen first and falls back to Compose placement;
 * placementBeforeFullscreen lets exit and saveWindow recover the earlier placement. MainWindow and
 * saveWindowOnExit expose the live window to code outside the composition.
 */
package com.drabenex.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application

import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.disk.DiskCache
import coil3.request.crossfade

import com.drabenex.desktop.data.ActivityPing
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.ErrorReports
import com.drabenex.desktop.data.SingleInstance
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.Strings
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.player.Vlc
import com.drabenex.desktop.ui.BackDispatcher
import com.drabenex.desktop.ui.InputMode
import com.drabenex.desktop.ui.ReminderWatcher
import com.drabenex.desktop.ui.Shortcuts
import com.drabenex.desktop.ui.WinFullscreen
import com.drabenex.desktop.ui.syncAutoStart

import java.awt.Desktop

import javax.swing.JOptionPane

import kotlin.system.exitProcess

import okio.Path.Companion.toOkioPath

/** The app-global [WindowState], provided to the composition tree. */
val LocalWindowState = staticCompositionLocalOf<WindowState> { error("WindowState is not set") }


/** Fullscreen via WinFullscreen when it can enter, otherwise Compose's Fullscreen placement. */
fun WindowState.isFullscreen(): Boolean {
    return WinFullscreen.active || placement == WindowPlacement.Fullscreen
}

/**
 * WinFullscreen is tried first. Only when its enter returns false is the current placement stored
 * before switching to Fullscreen, so exitFullscreen can later restore it, for example Maximized
 * back to Maximized.
 */
fun WindowState.toggleFullscreen() {
    if (isFullscreen()) exitFullscreen()
    else if (!WinFullscreen.enter(MainWindow.window)) {
        placementBeforeFullscreen = this.placement
        this.placement = WindowPlacement.Fullscreen
    }
}

/**
 * Leaves whichever mode is active, checking WinFullscreen first; when neither is active this does
 * nothing.
 */
fun WindowState.exitFullscreen() {
    if (WinFullscreen.active) WinFullscreen.exit(MainWindow.window)
    else if (placement == WindowPlacement.Fullscreen) this.placement = placementBeforeFullscreen
}

/**
 * Written only on the Compose fallback path and starts as Floating, so a window never put in
 * Compose fullscreen restores and saves as floating.
 */
private var placementBeforeFullscreen: WindowPlacement = WindowPlacement.Floating

/** Set while the window is open, so the crash dialog can persist the window before exiting. */
private var saveWindowOnExit: (() -> Unit)? = null

/** Remember the window bounds for the next launch. */
private fun saveWindow(state: WindowState) {
    // In Compose fullscreen the placement that gets saved is the one from before it, so Fullscreen
    // entered from Maximized yields maximized = true.
    val effectivePlacement = if (state.placement == WindowPlacement.Fullscreen) placementBeforeFullscreen else state.placement
    val maximized = effectivePlacement == WindowPlacement.Maximized

    val old = Store.windowBounds
    val pos = state.position
    // The stored list is x, y, width, height and a maximized flag. Exact bounds are taken only
    // from a floating window with a specified position and outside WinFullscreen. Otherwise only
    // the flag changes: an old [10, 20, 800, 600, 0] saved while maximized becomes [10, 20, 800,
    // 600, 1]. With nothing stored, only a maximized window writes the 1280×780 default.
    if (state.placement == WindowPlacement.Floating && pos.isSpecified && !WinFullscreen.active) {
        Store.windowBounds = listOf(pos.x.value.toInt(), pos.y.value.toInt(),
            state.size.width.value.toInt(), state.size.height.value.toInt(), if (maximized) 1 else 0)
    } else {
        // Not floating: keep the last floating bounds and only update the maximized flag.
        if (old != null) Store.windowBounds = old.take(4) + (if (maximized) 1 else 0)
        else if (maximized) Store.windowBounds = listOf(0, 0, 1280, 780, 1)
    }
    Store.minimized = if (state.isMinimized) true else null

}

/**
 * A saved window counts as visible when a strip 60 pixels high and at least 100 wide at its
 * top-left corner meets any screen. For example, [-3000, 0, 50, …] tests the rectangle (-3000, 0,
 * 100, 60). A list shorter than three entries, or any AWT failure, gives false.
 */
private fun onScreen(b: List<Int>): Boolean = runCatching {
    java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices.any { d ->
        val r = d.defaultConfiguration.bounds
        java.awt.Rectangle(r.x, r.y, r.width, r.height).intersects(java.awt.Rectangle(b[0], b[1], b[2].coerceAtLeast(100), 60))
    }
}.getOrDefault(false)


/** Reports the error, offers restart / open log folder / close, then saves the window and exits with status 1. */
private fun showCrashDialog(window: java.awt.Window, error: Throwable) {
    // Passes the error to the default uncaught-exception handler, if one is set, before the dialog
    // blocks. A failure there does not stop the dialog.
    runCatching {
        Thread.getDefaultUncaughtExceptionHandler()?.uncaughtException(Thread.currentThread(), error)
    }
    val restart = tr("dk_crash_restart")
    val openLog = tr("dk_log_open")
    val close = tr("tool_close")
    // Indices follow the options array: 0 is restart, 1 opens the log folder, 2 is close. If the
    // dialog cannot be shown the result is 2, and closing it without a choice returns -1; both
    // reach the exit below.
    val choice = runCatching {
        JOptionPane.showOptionDialog(window, tr("dk_crash_text"), tr("dk_crash_title"), JOptionPane.DEFAULT_OPTION,
            JOptionPane.ERROR_MESSAGE, null, arrayOf(restart, openLog, close), restart)
    }.getOrDefault(2)
    when (choice) {
        0 -> relaunch()
        1 -> {
            CrashLog.flush()
            runCatching { Desktop.getDesktop().open(CrashLog.dir) }
        }
    }
    // Saving is skipped when no window is open, and a failure here still lets the process exit.
    runCatching { saveWindowOnExit?.invoke() }
    ReminderWatcher.dispose()
    exitProcess(1)
}

private fun relaunch() {
    runCatching {
        // The jpackage launcher sets this property; without it the current command and its
        // arguments are reused. Either way --restart is appended, so the new process waits for the
        // lock in acquireInstance. Errors, including a missing command, are logged rather than
        // thrown.
        val exe = System.getProperty("jpackage.app-path")
        val cmd = if (exe != null) listOf(exe, "--restart")
                  else ProcessHandle.current().info().let { listOf(it.command().get()) + it.arguments().orElse(emptyArray()).toList() + "--restart" }
        ProcessBuilder(cmd).start()
    }.onFailure { CrashLog.log("Restart", it) }
}

/** On relaunch the old process still holds the lock for a moment — wait and try again. */
private fun acquireInstance(restart: Boolean): Boolean {
    // A normal start tries the lock once. A restart retries up to 25 times, 200 ms apart, which is
    // about 5 seconds in total.
    if (!restart) return SingleInstance.acquire()
    repeat(25) { if (SingleInstance.acquire()) return true; Thread.sleep(200) }
    return false
}

@OptIn(ExperimentalComposeUiApi::class)
fun main(args: Array<String>) {
    CrashLog.install()          // before anything that can fault
    LegacyWindows.configure()   // before the first composition reads skiko.renderApi
    StartupTime.mark("main")    // t=0 of the startup timeline
    // Test modes run and return before any flags are parsed or the lock is taken.
    if (args.contains("--selftest")) { selfTest(); return }
    if (args.contains("--apitest")) { apiTest(); return }
    if (args.contains("--titlebar-test")) { titlebarTest(); return }
    // Debug flags: --render=<key>, --render-delay=<n>, --press=A,B,C (keys, trimmed and upper-cased),
    // --tab=<name>, --account=<id> (marks onboarding done and selects that account).
    args.forEach { a ->
        when {
            a.startsWith("--render=") -> Debug.render = a.substringAfter('=')
            a.startsWith("--render-delay=") -> Debug.renderDelay = a.substringAfter('=').toLong()
            a.startsWith("--press=") -> Debug.press = a.substringAfter('=').split(',').map { it.trim().uppercase() }.filter { it.isNotEmpty() }
            a.startsWith("--tab=") -> Debug.tab = a.substringAfter('=')
            // This is written to Store before the lock check, so it happens even when another
            // instance holds the lock.
            a.startsWith("--account=") -> { Store.onboardingDone = true; Store.activeAccountId = a.substringAfter('=') }
        }
    }
    // Single instance: exit when another instance holds the lock. Skipped for --tab and test-home runs.
    if (Debug.tab == null && Store.testHome == null && !acquireInstance("--restart" in args)) return
    // UI language: the saved one, else the OS default.
    val startLang = Store.language ?: Strings.systemDefault()
    Strings.use(startLang)
    ActivityPing.start()
    ErrorReports.sendPendingLater()
    Vlc.warmUp()
    // Keep the autostart entry in sync with the setting.
    if (Store.autoStart) syncAutoStart()
    // Coil: one ImageLoader with a 300 MiB disk cache in our own cache folder, crossfading images in.
    SingletonImageLoader.setSafe { ctx ->
        ImageLoader.Builder(ctx)
            .diskCache { DiskCache.Builder().directory(Store.cacheDir.resolve("images").toOkioPath()).maxSizeBytes(300L shl 20).build() }
            .crossfade(150)
            .build()
    }
    // Leave keyboard mode on real pointer movement: mouse moves and drags to a new screen position.
    var lastMouse: java.awt.Point? = null
    // Comparing screen positions means motion events that report the same point do not switch
    // keyboard mode off. lastMouse lives in this closure.
    java.awt.Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
        if (e is java.awt.event.MouseEvent && (e.id == java.awt.event.MouseEvent.MOUSE_MOVED || e.id == java.awt.event.MouseEvent.MOUSE_DRAGGED)) {
            val p = e.locationOnScreen
            if (p != lastMouse) { lastMouse = p; if (InputMode.keyboard) InputMode.keyboard = false }
        }
    }, java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK)
    StartupTime.mark("pre-window")
    application {
        // Start at the saved bounds; a saved position that is off every attached screen falls back to the
        // platform default.
        val startBounds = Store.windowBounds
        // remember keeps a single WindowState across recompositions. startBounds is read during
        // composition, and an index 4 equal to 1 means maximized.
        val state = remember {
            WindowState(
            size = if (startBounds != null) DpSize(startBounds[2].dp, startBounds[3].dp) else DpSize(1280.dp, 780.dp),
            position = if (startBounds != null && onScreen(startBounds)) WindowPosition(startBounds[0].dp, startBounds[1].dp) else WindowPosition.PlatformDefault,
            placement = if (startBounds?.getOrNull(4) == 1) WindowPlacement.Maximized else WindowPlacement.Floating,
        ) }
        val back = remember { BackDispatcher() }

        // Published for window operations from outside the composition; cleared when the window closes.
        DisposableEffect(state) {
            MainWindow.state = state
            onDispose { MainWindow.state = null; MainWindow.window = null }
        }

        // Lets the crash dialog save the window before exiting.
        DisposableEffect(state) {
            saveWindowOnExit = { saveWindow(state) }
            onDispose { saveWindowOnExit = null }
        }

        // Persist the window whenever its size, position or placement changes.
        LaunchedEffect(state) {
            // snapshotFlow emits once at the start and then on each change of the triple, so the
            // window is also saved right after it opens.
            snapshotFlow { Triple(state.size, state.position, state.placement) }.collect { saveWindow(state) }
        }

        // Exceptions inside the window end in the crash dialog.
        CompositionLocalProvider(
            LocalWindowExceptionHandlerFactory provides WindowExceptionHandlerFactory { window ->
                WindowExceptionHandler { showCrashDialog(window, it) }
            }
        ) {
            // onCloseRequest saves the window before exitApplication, because the collector above
            // stops along with the composition.
            Window(
                onCloseRequest = {
                    saveWindow(state)
                    ReminderWatcher.dispose()
                    Store.flush()
                    exitApplication()
                },
                state = state,
                title = "Smart Lara Player",
                icon = painterResource("icon.png"),
                // Any key puts the app in keyboard mode; F11 toggles fullscreen and Ctrl+F opens the search.
                onPreviewKeyEvent = { e ->
                    if (e.type == KeyEventType.KeyDown) InputMode.keyboard = true
                    when {
                        e.type != KeyEventType.KeyDown -> false
                        e.key == Key.F11 -> { state.toggleFullscreen(); true }
                        e.isCtrlPressed && e.key == Key.F -> Shortcuts.search?.invoke() != null
                        else -> false
                    }
                },
                // Escape and the back key that nothing inside took go to the newest back handler.
                onKeyEvent = { e -> e.type == KeyEventType.KeyDown && (e.key == Key.Escape || e.key == Key.Back) && back.onBack() },
            ) {
                DisposableEffect(state) {
                    // window is only reachable inside the Window scope, so it is set here.
                    // Clearing it is left to the outer effect's onDispose.
                    MainWindow.window = window
                    onDispose { }
                }
                MainWindowContent(state, back) { App() }
            }
        }
    }
}
