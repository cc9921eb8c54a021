/*
 * Desktop notifications and programme reminders. start runs a daemon timer that raises one
 * notification for each stored reminder whose programme has begun; clicking it plays the channel.
 * notify shows a tray message where the system has a tray, whose click runs the latest action, and
 * otherwise a small window in the corner of the screen that runs its own action when clicked.
 * dispose stops the timer and removes the tray icon and any open notification window.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import java.awt.Color
import java.awt.Cursor
import java.awt.EventQueue
import java.awt.Font
import java.awt.GraphicsEnvironment
import java.awt.GridLayout
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Timer
import javax.imageio.ImageIO
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JWindow
import kotlin.concurrent.timerTask
import kotlinx.coroutines.runBlocking

object ReminderWatcher {
    private const val CHECK_MS = 15_000L
    private const val WINDOW_MS = 10_000

    private var timer: Timer? = null
    /** Keys of the reminders already notified, so each one shows once. */
    private val shown = mutableSetOf<String>()
    @Volatile private var tray: TrayIcon? = null
    /** Open notification windows; touched on the event thread only. */
    private val windows = mutableListOf<JWindow>()
    /** What a click on the latest tray message does. */
    @Volatile private var action: (() -> Unit)? = null

    /** Watches [Store.reminders] of the active account; a reminder's click calls [play] with its channel. */
    @Synchronized
    fun start(api: XtreamApi, play: (Channel) -> Unit) {
        timer?.cancel()
        timer = Timer("reminders", true).apply {
            schedule(timerTask {
                runCatching { remind(api, play) }.onFailure { CrashLog.log("Reminders", it) }
            }, 0, CHECK_MS)
        }
    }

    /** The reminders whose programme has started by [now] and is not over, each returned once. */
    internal fun due(now: Long): List<Store.Reminder> = synchronized(shown) {
        Store.reminders().filter { it.start <= now && shown.add(it.key) }
    }

    private fun remind(api: XtreamApi, play: (Channel) -> Unit) {
        for (r in due(System.currentTimeMillis())) {
            val channel = runCatching { runBlocking { api.channels() } }.getOrNull()?.firstOrNull { it.id == r.channelId }
            notify(r.title, tr("rem_notify_text", r.channelName)) { channel?.let(play) }
        }
    }

    /** Shows a desktop notification; a click on it runs [onClick] on the event thread. */
    fun notify(title: String, text: String, onClick: () -> Unit) {
        action = onClick
        CrashLog.log("Notification: $title")
        if (GraphicsEnvironment.isHeadless()) return
        EventQueue.invokeLater {
            val icon = trayIcon()
            if (icon != null) icon.displayMessage(title, text, TrayIcon.MessageType.INFO)
            else window(title, text, onClick)
        }
    }

    /** A click on the tray message: runs the latest notification's action. */
    internal fun click() {
        action?.invoke()
    }

    /** The tray icon, added on first use; null where the system has no tray. */
    private fun trayIcon(): TrayIcon? {
        tray?.let { return it }
        if (!SystemTray.isSupported()) return null
        return runCatching {
            val image = ImageIO.read(ReminderWatcher::class.java.getResource("/icon.png"))
            TrayIcon(image).apply {
                isImageAutoSize = true
                addActionListener { click() }
                SystemTray.getSystemTray().add(this)
            }
        }.onFailure { CrashLog.log("Tray icon", it) }.getOrNull().also { tray = it }
    }

    /** A small always-on-top window in the screen's corner that closes after a while or on a click. */
    private fun window(title: String, text: String, onClick: () -> Unit) {
        val w = JWindow()
        w.contentPane = JPanel(GridLayout(0, 1, 0, 4)).apply {
            background = Color(0x22, 0x22, 0x22)
            border = BorderFactory.createEmptyBorder(12, 16, 12, 16)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            add(JLabel(title).apply { foreground = Color.WHITE; font = font.deriveFont(Font.BOLD, 14f) })
            add(JLabel(text).apply { foreground = Color(0xCC, 0xCC, 0xCC) })
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    close(w)
                    onClick()
                }
            })
        }
        w.isAlwaysOnTop = true
        w.pack()
        // Stacked upwards from the bottom-right corner of the usable screen area.
        val area = GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds
        w.setLocation(area.x + area.width - w.width - 24, area.y + area.height - (w.height + 16) * (windows.size + 1))
        windows += w
        javax.swing.Timer(WINDOW_MS) { close(w) }.apply { isRepeats = false }.start()
        w.isVisible = true
    }

    private fun close(w: JWindow) {
        windows -= w
        w.dispose()
    }

    /** Stops watching and frees the tray icon and the open windows; call before the app exits. */
    @Synchronized
    fun dispose() {
        timer?.cancel()
        timer = null
        tray?.let { runCatching { SystemTray.getSystemTray().remove(it) } }
        tray = null
        if (!GraphicsEnvironment.isHeadless()) EventQueue.invokeLater { windows.toList().forEach(::close) }
    }
}

/** Keys ("channelId@start") of the active account's reminders, refreshed when the Store changes. */
@Composable
fun rememberReminderKeys(): Set<String> {
    val version = Store.version
    return remember(version) { Store.reminders().map { it.key }.toSet() }
}
