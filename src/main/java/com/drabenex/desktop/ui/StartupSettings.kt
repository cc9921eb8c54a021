/*
 * Builds a startup-settings panel whose choices write straight into Store, and keeps a per-user
 * Windows Run registry entry in step with the auto-start flag. Each row reads its value from Store
 * only when Store.version changes, so the rows keep no state of their own. Registry writes run on
 * a daemon thread. A failure is logged and then shown as a toast on the AWT event thread. On other
 * systems the registry side does nothing.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg

import java.awt.EventQueue

import kotlin.concurrent.thread

private const val RUN_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\Run"

private const val RUN_VALUE = "LaraTV"

private fun isWindows(): Boolean =
    (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

/**
 * When enabled is true, the packaged executable path is written as the Run value, wrapped in
 * quotes so a path with spaces stays one command. When false, the value is deleted only if it
 * exists, so disabling twice is harmless.
 */
private fun registerAutoStart(enabled: Boolean) {
    if (!isWindows()) return
    val exe = System.getProperty("jpackage.app-path")
    thread(isDaemon = true) {
        runCatching {
            if (enabled) {
                // With no jpackage.app-path, enabling leaves the thread without writing anything
                // and without a toast, because nothing failed.
                if (exe == null) return@thread
                Advapi32Util.registrySetStringValue(
                    WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE, "\"$exe\"",
                )
            } else if (Advapi32Util.registryValueExists(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_KEY, RUN_VALUE)
            }
        }.onFailure { e ->
            CrashLog.log("Start with Windows", e)
            // The failure arrives on the background thread, so the toast is handed to the event
            // queue. A null message falls back to the exception's class name.
            EventQueue.invokeLater {
                Toaster.show(tr("dk_autostart_failed", e.message ?: e.javaClass.simpleName))
            }
        }
    }
}

/**
 * syncAutoStart writes the entry no matter what Store.autoStart holds, while applyAutoStart
 * follows the stored flag.
 */
fun syncAutoStart() = registerAutoStart(true)

fun applyAutoStart() = registerAutoStart(Store.autoStart)

@Composable
fun StartupSettings(modifier: Modifier = Modifier) {
    val version = Store.version
    // Keyed on version, so the value is read again only after Store.version changes.
    val autoStart = remember(version) { Store.autoStart }
    val resume = remember(version) { Store.resumeOnStart }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SettingTitle(tr("set_autostart"), null)
        // The flag is stored before the asynchronous registry write, so it changes even if that
        // write later fails.
        Choices(listOf(true to "core_yes", false to "core_no"), autoStart) {
            Store.autoStart = it
            registerAutoStart(it)
        }

        SettingTitle(tr("set_startup"), null)
        val playLast = remember(version) { Store.playLastOnStart }
        // Packs two flags into one choice. resume false gives 0 (home) whatever playLast is,
        // resume and playLast give 2, and resume alone gives 1.
        val mode = if (!resume) 0 else if (playLast) 2 else 1
        Choices(
            listOf(
                1 to "set_startup_resume",
                2 to "set_startup_play_last",
                0 to "set_startup_home",
            ),
            mode,
        ) {
            Store.resumeOnStart = it != 0
            Store.playLastOnStart = it == 2
        }

        SettingTitle(tr("set_nav_sound"), null)
        val navSound = remember(version) { Store.navSound }
        Choices(listOf(true to "tool_report_on", false to "viz_off"), navSound) {
            Store.navSound = it
        }

        SettingTitle(tr("set_cat_counts"), tr("set_cat_counts_hint"))
        val catCounts = remember(version) { Store.categoryCounts }
        Choices(listOf(true to "tool_report_on", false to "viz_off"), catCounts) {
            Store.categoryCounts = it
        }

        SettingTitle(tr("scr_home_continue_watching"), tr("set_continue_hint"))
        val continueOn = remember(version) { Store.continueWatchingOn }
        Choices(listOf(true to "tool_report_on", false to "viz_off"), continueOn) {
            Store.continueWatchingOn = it
        }
    }
}

/**
 * A null hint skips the second, dimmer line.
 */
@Composable
internal fun SettingTitle(title: String, hint: String?) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        if (hint != null) Text(hint, color = textDim, fontSize = 13.sp)
    }
}

/**
 * Draws one card per option, with each label treated as a translation key. The card whose value
 * equals current is selected and the rest are dimmed. When current is null, no card is dimmed.
 */
@Composable
internal fun <T> Choices(options: List<Pair<T, String>>, current: T, onSelect: (T) -> Unit) {
    ActionRow {
        options.forEach { (value, label) ->
            val sel = value == current
            FocusCard(onClick = { onSelect(value) }, selected = sel, cornerRadius = 20.dp) {
                Text(
                    tr(label),
                    color = if (!sel && current != null) textDim else Color.White,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                )
            }
        }
    }
}
