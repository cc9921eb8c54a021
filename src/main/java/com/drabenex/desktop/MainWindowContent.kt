/*
 * Builds the main window's composable body. One-shot effects restore the minimized state and
 * enable the window, pull the window forward and focus it, and register the single-instance
 * activation hook. When a render path is set, another effect raises the window, replays scripted
 * robot input, saves the content pane as a PNG and ends the process. The back dispatcher and
 * window state reach the nested content through composition locals.
 */
package com.drabenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.SingleInstance
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.ui.BackDispatcher
import com.drabenex.desktop.ui.FilePicker
import com.drabenex.desktop.ui.LocalBackDispatcher
import com.sun.jna.platform.win32.User32
import com.sun.jna.ptr.IntByReference

import java.awt.EventQueue
import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.KeyEvent
import java.io.File

import javax.imageio.ImageIO

import kotlin.system.exitProcess

import kotlinx.coroutines.delay

/**
 * Content of the main window.
 *
 * Starts the window's effects and provides the back dispatcher and window
 * state to [content]:
 *  - [SingleInstance]'s activation callback brings the window to the front,
 *  - when `Debug.render` is set, the window is put on top, optionally driven
 *    by the scripted `Debug.press` keys, its content is captured to that path
 *    and the process exits.
 */
@Composable
internal fun FrameWindowScope.MainWindowContent(
    state: WindowState,
    back: BackDispatcher,
    content: @Composable () -> Unit
) {
    // Each effect keyed on Unit starts once when this content enters composition, so the four
    // coroutines run side by side rather than one after another.
    LaunchedEffect(Unit) {
        syncWindowState(this@MainWindowContent, state, back)
    }
    LaunchedEffect(Unit) {
        keepWindowFocused(this@MainWindowContent)
    }
    LaunchedEffect(Unit) {
        // Without a render path this effect returns at once, so normal launches skip everything
        // below, including the exit.
        val path = Debug.render ?: return@LaunchedEffect
        window.isAlwaysOnTop = true
        window.toFront()
        delay(Debug.renderDelay)
        // The warm-up key and refocus are wrapped so a Robot that cannot be created or used does
        // not stop the later capture.
        runCatching {
            val robot = Robot()
            robot.keyPress(KeyEvent.VK_F15)
            robot.keyRelease(KeyEvent.VK_F15)
            window.toFront()
            window.mostRecentFocusOwner?.requestFocus()
            delay(400)
        }
        if (Debug.press.isNotEmpty()) {
            val robot = Robot()
            for (key in Debug.press) {
                if (key == "WAIT") {
                    delay(1000)
                    continue
                }
                if (key == "MOUSE") {
                    val anchor = window.contentPane.locationOnScreen
                    // The pointer goes to the pane centre, then 40 px right and 20 px down; an
                    // 800x600 pane at screen origin (100,50) gives (500,350), then (540,370).
                    robot.mouseMove(anchor.getX().toInt() + window.contentPane.width / 2, anchor.getY().toInt() + window.contentPane.height / 2)
                    delay(150)
                    robot.mouseMove(anchor.getX().toInt() + window.contentPane.width / 2 + 40, anchor.getY().toInt() + window.contentPane.height / 2 + 20)
                    continue
                }
                if (key == "PICKER") {
                    // The picker call is queued on the AWT event thread instead of running inside
                    // this coroutine.
                    EventQueue.invokeLater {
                        FilePicker.pick("test", listOf("m3u"))
                    }
                    continue
                }
                // Any other entry names a KeyEvent.VK_* constant; unknown names are skipped
                val vk = runCatching {
                    // Reflection reads the static field, so an entry of ENTER resolves to
                    // KeyEvent.VK_ENTER.
                    KeyEvent::class.java.getField("VK_$key").getInt(null)
                }.getOrNull() ?: continue
                robot.keyPress(vk)
                robot.keyRelease(vk)
                delay(600)
            }
            // The 2.5 s pause after the last scripted entry lets the UI settle before the capture.
            delay(2500)
        }
        window.toFront()
        delay(500)
        // Any failure while capturing or writing is caught and logged, so the flush and exit below
        // still run.
        val failure = runCatching {
            val contentPane = window.contentPane
            val origin = contentPane.locationOnScreen
            val image = Robot().createScreenCapture(Rectangle(origin.getX().toInt(), origin.getY().toInt(), contentPane.width, contentPane.height))
            // Only save when the foreground window belongs to this process
            val ours = runCatching {
                val user32 = User32.INSTANCE
                val pid = IntByReference()
                user32.GetWindowThreadProcessId(user32.GetForegroundWindow(), pid)
                pid.value.toLong() == ProcessHandle.current().pid()
            }.getOrDefault(window.isActive) // off Windows there is no User32: AWT knows whether our window is active
            if (ours && window.isShowing) {
                ImageIO.write(image, "png", File(path))
            } else {
                println("render: window is not in the foreground - image not saved")
            }
        }.exceptionOrNull()
        if (failure != null) {
            CrashLog.log("render", failure)
        }
        // The store is flushed first because exitProcess ends the JVM and never returns to this
        // coroutine.
        Store.flush()
        exitProcess(0)
    }
    LaunchedEffect(Unit) {
        // Assigning the callback replaces any earlier onActivate handler.
        SingleInstance.onActivate = {
            MainWindow.bringToFront()
        }
    }
    CompositionLocalProvider(
        LocalBackDispatcher provides back,
        LocalWindowState provides state,
        content = content
    )
}

private suspend fun syncWindowState(window: FrameWindowScope, state: WindowState, back: BackDispatcher) {
    // The window starts minimized whenever the stored minimized value is non-null, whatever that
    // value is.
    state.isMinimized = Store.minimized != null
    delay(300)
    window.window.isEnabled = true
    windowStarted = true
    MainWindow.attachBack(back)
}

/** Set once the window has started and been enabled. */
private var windowStarted = false

private suspend fun keepWindowFocused(window: FrameWindowScope) {
    window.window.toFront()
    window.window.mostRecentFocusOwner?.requestFocus()
    delay(150)
    // Focus is requested a second time after 150 ms, after the window has had time to come to the
    // front.
    window.window.mostRecentFocusOwner?.requestFocus()
}
