/*
 * Switches a window into borderless fullscreen on Windows through User32, and back again. enter()
 * records the style, extended style and placement, clears the frame bits, and sizes the window to
 * its nearest monitor. exit() writes the recorded values back. Both run their native calls inside
 * withoutTransitions. The saved fields are shared between the two calls, so exit restores only
 * what the last successful enter captured.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinUser.GWL_EXSTYLE
import com.sun.jna.platform.win32.WinUser.GWL_STYLE
import com.sun.jna.platform.win32.WinUser.MONITORINFO
import com.sun.jna.platform.win32.WinUser.MONITOR_DEFAULTTONEAREST
import com.sun.jna.platform.win32.WinUser.WINDOWPLACEMENT
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import java.awt.Window
import javax.swing.Timer

/**
 * Borderless-fullscreen window control for Windows; no-op elsewhere.
 *
 * The existing window stays put: its title bar and resize border are stripped
 * (WS_CAPTION/WS_THICKFRAME), and only then is it fitted to the monitor.
 */
object WinFullscreen {
    /**
     * Compose state, so the UI recomposes on change. It becomes true only after enter succeeds and
     * false at the start of exit.
     */
    var active by mutableStateOf(false)
        private set
    /**
     * Written by enter before restyling and read by exit. It means something only after a
     * successful enter.
     */
    private var savedStyle = 0
    private var savedExStyle = 0
    private var savedPlacement: WINDOWPLACEMENT? = null

    /**
     * Decided once at initialization. A missing os.name counts as not Windows, which makes enter a
     * no-op.
     */
    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")

    // Stripped in fullscreen: title bar, resize border, and the frame edges of the extended styles
    // (WS_EX_DLGMODALFRAME | WS_EX_WINDOWEDGE | WS_EX_CLIENTEDGE | WS_EX_STATICEDGE).
    private const val WS_CAPTION = 0x00C00000
    private const val WS_THICKFRAME = 0x00040000
    private const val WS_EX_EDGES = 0x00000001 or 0x00000100 or 0x00000200 or 0x00020000
    // SWP_NOZORDER | SWP_FRAMECHANGED | SWP_NOOWNERZORDER
    private const val SWP_FLAGS = 0x0004 or 0x0020 or 0x0200
    private const val DWMWA_TRANSITIONS_FORCEDISABLED = 3

    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    /**
     * Loaded on first use. If dwmapi cannot be loaded this stays null, and transitions are then
     * left as they are.
     */
    private val dwm: Dwm? by lazy {
        runCatching { Native.load("dwmapi", Dwm::class.java) }.getOrNull()
    }

    /**
     * Runs [block] with DWM window transitions disabled, so the restyle and resize are not
     * animated; transitions are enabled again after a delay.
     */
    private fun withoutTransitions(hwnd: HWND, block: () -> Unit) {
        val api = dwm
        // 4 is the byte size of the int value. Any failure is swallowed so that block still runs.
        runCatching { api?.DwmSetWindowAttribute(hwnd, DWMWA_TRANSITIONS_FORCEDISABLED, IntByReference(1), 4) }
        try {
            block()
        } finally {
            // Re-enable transitions only once the change has been painted.
            Timer(700) {
                // The Swing timer fires once, 700 ms later, on the event thread. Because it is
                // started in finally, it runs even when block threw.
                runCatching { api?.DwmSetWindowAttribute(hwnd, DWMWA_TRANSITIONS_FORCEDISABLED, IntByReference(0), 4) }
            }.apply { isRepeats = false; start() }
        }
    }

    fun enter(window: Window?): Boolean {
        if (!isWindows || window == null) return false
        // When already fullscreen, enter reports success without re-reading styles. Re-reading
        // would save the stripped style and make exit restore it.
        if (active) return true
        // Any exception from the native calls makes enter return false and leaves active
        // unchanged.
        return runCatching {
            val u32 = User32.INSTANCE
            val hwnd = HWND(Native.getWindowPointer(window))
            // Captured before any change so exit can return to the windowed position. It is kept
            // in savedPlacement only after the restyle has run.
            val placement = WINDOWPLACEMENT().also { u32.GetWindowPlacement(hwnd, it) }
            savedStyle = u32.GetWindowLong(hwnd, GWL_STYLE)
            savedExStyle = u32.GetWindowLong(hwnd, GWL_EXSTYLE)

            val mon = u32.MonitorFromWindow(hwnd, MONITOR_DEFAULTTONEAREST)
            val info = MONITORINFO()
            u32.GetMonitorInfo(mon, info)

            withoutTransitions(hwnd) {
                // Clears only the WS_CAPTION and WS_THICKFRAME bits and keeps all others. For
                // example, 0x00CF0000 becomes 0x000B0000.
                u32.SetWindowLong(hwnd, GWL_STYLE, savedStyle and (WS_CAPTION or WS_THICKFRAME).inv())
                u32.SetWindowLong(hwnd, GWL_EXSTYLE, savedExStyle and WS_EX_EDGES.inv())
                val r = info.rcMonitor
                // rcMonitor is the whole monitor rectangle, so the size is right minus left and
                // bottom minus top. For example, left 0 and right 1920 give width 1920.
                u32.SetWindowPos(hwnd, null, r.left, r.top, r.right - r.left, r.bottom - r.top, SWP_FLAGS)
            }
            savedPlacement = placement
            active = true
            true
        }.getOrDefault(false)
    }

    fun exit(window: Window?) {
        if (!active) return
        // Cleared before the null check, so a null window still ends fullscreen mode in the UI
        // without any native calls.
        active = false
        if (window == null) return
        runCatching {
            val u32 = User32.INSTANCE
            val hwnd = HWND(Native.getWindowPointer(window))
            withoutTransitions(hwnd) {
                u32.SetWindowLong(hwnd, GWL_STYLE, savedStyle)
                u32.SetWindowLong(hwnd, GWL_EXSTYLE, savedExStyle)
                // Restores the position and size recorded by enter. It is skipped if no placement
                // was ever saved.
                savedPlacement?.let { u32.SetWindowPlacement(hwnd, it) }
                // SWP_NOSIZE | SWP_NOMOVE: only apply the restored frame
                u32.SetWindowPos(hwnd, null, 0, 0, 0, 0, SWP_FLAGS or 0x0001 or 0x0002)
            }
        }
    }
}
