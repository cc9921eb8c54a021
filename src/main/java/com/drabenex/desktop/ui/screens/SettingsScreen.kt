/*
 * Builds the settings screen as a scrolling column of card sections under red group headers, where
 * each section reads one preference from Store and writes changes straight back. Every read is
 * wrapped in remember keyed on Store.version, so any write bumps the version and the affected
 * values are read again on the next recomposition. Section, SettingTitle and the generic Choices
 * pill row give every setting the same layout and selection rule. Refresh and backup work runs in
 * coroutines from rememberCoroutineScope, moves the blocking part to Dispatchers.IO and reports
 * the outcome through Toaster. After a successful refresh or restore, the same Session fields are
 * reset so the app picks up the new data.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.AppInfo
import com.drabenex.desktop.data.ChannelSort
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.UpdateInfo
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.Strings
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.BackHandler
import com.drabenex.desktop.ui.FilePicker
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.GhostButton
import com.drabenex.desktop.ui.ActionRow
import com.drabenex.desktop.ui.ParentalSettings
import com.drabenex.desktop.ui.ReportSettingsExtra
import com.drabenex.desktop.ui.ResetSettings
import com.drabenex.desktop.ui.ScreenTitle
import com.drabenex.desktop.ui.StartupSettings
import com.drabenex.desktop.ui.Toaster
import com.drabenex.desktop.ui.UpdateDialog
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.arrowNavLayer
import com.drabenex.desktop.ui.dpadLeavesField
import com.drabenex.desktop.ui.focusHighlight
import com.drabenex.desktop.ui.focusOnOpen
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.surface1
import com.drabenex.desktop.ui.textDim
import com.drabenex.desktop.ui.textFaint

import java.awt.Desktop
import java.io.File
import java.net.URI

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Settings screen: scrollable column of grouped sections with a vertical scrollbar. */
@Composable
fun SettingsScreen(api: XtreamApi) {
    // Bumped by Store on every change; re-reads the remembered preferences below.
    val version = Store.version
    // One scroll state feeds both the Column's verticalScroll and VScrollbar below, so the
    // scrollbar tracks the content; both must get this same instance.
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    Column(
        Modifier.fillMaxSize().verticalScroll(scroll)
    ) {
        ScreenTitle(tr("set_title"))
        // widthIn caps the content at 760dp on wide windows, while fillMaxWidth still fills
        // narrower ones; spacedBy puts 14dp between every group header and section.
        Column(
            Modifier.padding(horizontal = 24.dp).widthIn(max = 760.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Group(tr("set_group_general"), first = true)

            Section(tr("set_section_appearance")) { LanguagePicker() }

            Section(tr("onb_startup_title")) { StartupSettings() }
            Section(tr("core_tab_guide")) {
                SettingTitle(tr("set_guide_view"))
                // remember(version) caches the read until Store.version changes; a null value is
                // the automatic choice.
                val grid = remember(version) { Store.guideGrid }
                // The explicit Pair<Boolean?, String> type lets the null "auto" entry share one
                // list type with the true and false entries, matching the nullable grid value.
                val guideOptions = listOf<Pair<Boolean?, String>>(null to (tr("set_auto")), true to (tr("tv_guide_grid")), false to (tr("tv_guide_list")))
                Choices(guideOptions, grid, { Store.guideGrid = it })
            }

            Section(tr("set_section_channels")) {
                // The placeholder is filled with an empty string and trailing spaces and colons
                // are trimmed, so a label such as "Sort: " becomes "Sort".
                SettingTitle(tr("tv_sort", "").trimEnd(' ', ':'))
                val sort = remember(version) { Store.channelSort }
                val sortOptions = listOf(
                    ChannelSort.CUSTOM to (tr("tv_sort_custom")),
                    ChannelSort.NUMBER to (tr("tv_sort_number")),
                    ChannelSort.NAME_AZ to (tr("tv_sort_az")),
                    ChannelSort.NAME_ZA to (tr("tv_sort_za")),
                    ChannelSort.FAVORITES_FIRST to (tr("tv_sort_favorites"))
                )
                // Writing channelSort bumps Store.version, which re-runs the remember above and
                // moves the highlight to the new pill.
                Choices(sortOptions, sort, { Store.channelSort = it })
                GhostButton(tr("tv_reset_order"), {
                    Store.resetOrder()
                    Toaster.show(tr("set_done"))
                })
            }

            Group(tr("set_group_watching"))
            Section(tr("set_section_player")) {
                SettingTitle(tr("scr_live_format_title"), hint = tr("scr_live_format_hint"))
                val format = remember(version) { Store.liveFormat }
                val formatOptions = listOf("ts" to "MPEG-TS", "m3u8" to "HLS (m3u8)")
                // The api gets the new format before it is stored, so the running api instance and
                // the saved preference stay in step.
                Choices(formatOptions, format, {
                    api.liveFormat = it; Store.liveFormat = it
                })
                UserAgentSetting()
            }
            // A null title makes Section skip its heading; ParentalSettings supplies its own
            // content for this card.
            Section(null) {
                ParentalSettings(api)
            }

            Group(tr("set_group_system"))
            Section(tr("set_section_data")) {
                SettingTitle(tr("set_refresh"), hint = tr("set_refresh_hint"))
                val hours = remember(version) { Store.refreshHours }
                // Values are hours between refreshes: 0 pairs with the start label, 168 is one
                // week (7 × 24), and -1 pairs with the manual label.
                val refreshOptions = listOf(
                    0 to (tr("set_refresh_start")),
                    1 to (tr("set_refresh_hours", 1)),
                    6 to (tr("set_refresh_hours", 6)),
                    12 to (tr("set_refresh_hours", 12)),
                    24 to (tr("set_refresh_hours", 24)),
                    168 to (tr("set_refresh_week")),
                    -1 to (tr("set_refresh_manual"))
                )
                Choices(refreshOptions, hours, { Store.refreshHours = it })
                ActionRow {
                    // This scope belongs to the composition, so leaving the screen cancels a
                    // refresh still in progress.
                    val refreshScope = rememberCoroutineScope()
                    GhostButton(tr("set_refresh_now"), {
                        refreshScope.launch {
                            try {
                                // refreshAll blocks, so it runs on Dispatchers.IO to keep the UI
                                // thread free; the lines after it resume on the caller's
                                // dispatcher.
                                withContext(Dispatchers.IO) { api.refreshAll() }
                                // These Session resets run only after refreshAll returns without
                                // throwing; on failure, Session is left untouched.
                                Session.api = null
                                Session.startupResumeDone = true
                                Session.selectedCategory.clear()
                                Toaster.show(tr("set_refresh_done"))
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e
                                Toaster.show(tr("set_refresh_failed", (e.message ?: e.javaClass.simpleName)))
                            }
                        }
                    })
                }
            }
            Section(tr("tool_updates_section")) { UpdateSettings() }
            Section(tr("tool_backup_section")) { BackupSettings() }
            Section(tr("tool_log_section")) { ReportSettings() }
            Section(tr("set_reset_section")) {
                ResetSettings(api)
            }

            Section(tr("set_section_about")) {
                ActionRow {
                    GhostButton(tr("tool_about_privacy"), { openPrivacyPolicy() })
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
    VScrollbar(scroll)
    }
}

/** Red uppercase group header. */
@Composable
private fun Group(title: String, first: Boolean = false) {
    // The first group sits flush under the screen title; later groups add 14dp on top of the
    // column's own 14dp spacing.
    Text(title.uppercase(),
        Modifier.padding(start = 4.dp, top = if (first) 0.dp else 14.dp),
        color = red, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
}

/**
 * Shows the usage-statistics toggle, the crash-log folder as an absolute path, and a button that
 * opens that folder.
 */
@Composable
internal fun ReportSettings() {
    val version = Store.version
    // Same version-keyed read as the other settings, so toggling statsEnabled updates the selected
    // pill.
    val usage = remember(version) { Store.statsEnabled }
    SettingTitle(tr("tool_usage_auto"), hint = tr("tool_usage_auto_hint"))
    Choices(listOf(true to tr("tool_report_on"), false to tr("viz_off")), usage, { Store.statsEnabled = it })
    // On/off choice: true shows the "report on" label, false the "off" label
    ReportSettingsExtra { cur, set ->
        Choices(listOf(true to tr("tool_report_on"), false to tr("viz_off")), cur, set)
    }
    Text(tr("tool_log_hint"), color = textDim, fontSize = 13.sp)
    Text(CrashLog.dir.absolutePath, color = textFaint, fontSize = 12.sp)
    ActionRow {
        GhostButton(tr("tool_log_open"), { CrashLog.openDir() })
    }
}

/**
 * Wraps a setting group in a card with a rounded, 55%-opaque surface1 background. The content
 * lambda runs in ColumnScope, so callers emit children straight into this column with 10dp
 * spacing, after the optional title.
 */
@Composable
private fun Section(title: String?, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .background(surface1.copy(alpha = 0.55f), RoundedCornerShape(12.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        if (title != null) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        content()
    }
}

/** Setting title in bold white, with an optional dimmed hint below. */
@Composable
private fun SettingTitle(title: String, hint: String? = null) {
    Column {
        Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        if (hint != null) Text(hint, color = textDim, fontSize = 13.sp)
    }
}

/** Row of selectable pills; the one matching [current] is shown as selected. */
@Composable
private fun <T> Choices(options: List<Pair<T, String>>, current: T, onSelect: (T) -> Unit) {
    ActionRow(spacing = 8.dp) {
        // Selection uses ==, so enums, strings, numbers and null all match by value; if current
        // matches no option, no pill is selected, and duplicate values would all appear selected.
        options.forEach { (value, label) ->
            val chosen = value == current
            // onSelect fires even when the already selected pill is clicked again, so callers that
            // must avoid redundant work check for that themselves, as LanguagePicker does.
            FocusCard(onClick = { onSelect(value) }, selected = chosen, cornerRadius = 20.dp) {
                Text(
                    label, color = if (!chosen && current != null) textDim else Color.White, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 9.dp),
                )
            }
        }
    }
}

/** Custom User-Agent for stream requests, edited in a dialog. */
@Composable
private fun UserAgentSetting() {
    val version = Store.version
    // After a save, Store bumps the version, so this read and the text below show the new agent
    // without extra state.
    val current = remember(version) { Store.userAgent }
    // editing is not keyed on version, so the dialog stays open across Store changes.
    var editing by remember { mutableStateOf(false) }
    SettingTitle(tr("set_user_agent"), hint = tr("set_user_agent_hint"))
    Text(current, color = textDim, fontSize = 13.sp, maxLines = 2)
    GhostButton(tr("scr_login_edit"), onClick = { editing = true })
    if (editing) {
        // Because this remember sits inside the if, the text state is created when the dialog
        // opens and dropped when it closes, so every opening starts from the stored value and
        // cancelling discards edits.
        var text by remember { mutableStateOf(current) }
        // Back closes the dialog without saving, the same as the dismiss button and clicking
        // outside; only the confirm button writes, storing the text as typed.
        BackHandler { editing = false }
        AlertDialog(
            onDismissRequest = { editing = false },
            title = { Text(tr("set_user_agent")) },
            text = {
                OutlinedTextField(
                    value = text, singleLine = true,
                    onValueChange = { text = it },
                    modifier = Modifier.fillMaxWidth().focusOnOpen().dpadLeavesField(),
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { Store.userAgent = text; editing = false },
                    modifier = Modifier.focusHighlight(),
                ) { Text(tr("scr_pin_save")) }
            },
            dismissButton = {
                TextButton(
                    onClick = { editing = false },
                    modifier = Modifier.focusHighlight(),
                ) { Text(tr("onb_no_thanks")) }
            },
            containerColor = surface1,
            modifier = Modifier.arrowNavLayer(),
        )
    }
}

/** Shows the installed version and checks for a newer release on demand. */
@Composable
private fun UpdateSettings() {
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var found by remember { mutableStateOf<UpdateInfo?>(null) }
    // The installed version in the hint is the compile-time AppInfo.VERSION, not read at runtime.
    SettingTitle(
        tr("tool_update_section"),
        hint = tr("tool_update_installed", AppInfo.VERSION))
    ActionRow {
        GhostButton(
            tr(if (checking) "tool_update_checking" else "tool_update_check"),
            {
                // The checking flag ignores clicks while a check is running and switches the
                // button label meanwhile.
                if (!checking) {
                    checking = true
                    scope.launch {
                        try {
                            // finally clears checking even when the check throws or the coroutine
                            // is cancelled; a null result leaves no dialog.
                            found = checkForUpdate()
                        } finally {
                            checking = false
                        }
                    }
                }
            },
        )
    }
    // The update dialog stays up while found is non-null; its dismiss callback clears found, which
    // removes it.
    found?.let { info ->
        UpdateDialog(info, { found = null })
    }
}

/** Export and import of all settings as a JSON backup file. */
@Composable
private fun BackupSettings() {
    val scope = rememberCoroutineScope()
    Text(tr("tool_backup_hint"), color = textDim, fontSize = 13.sp)
    ActionRow {
        // Mode 1 opens a save dialog with a default file name. A chosen name without a dot gets
        // ".json" appended ("backup" becomes "backup.json"), while "my.backup" is kept as is.
        GhostButton(tr("tool_backup_save"), onClick = {
            pickBackupFile(tr("tool_backup_save"), 1, "laratv-backup.json")
                ?.let { target ->
                    val file = if (target.name.contains('.')) target
                        else File(target.parentFile, target.name + ".json")
                    scope.launch {
                        // The export runs on the launching dispatcher; only the file write is
                        // moved to IO, and a write failure goes to backupFailed.
                        val json = Store.exportBackup()
                        runCatching { withContext(Dispatchers.IO) { file.writeText(json) } }
                            .onSuccess { Toaster.show(tr("tool_backup_saved")) }
                            .onFailure(::backupFailed)
                    }
                }
        })
        // Mode 0 opens the file-open dialog, with no suggested name.
        GhostButton(tr("tool_backup_restore"), onClick = {
            pickBackupFile(tr("tool_backup_restore"), 0, null)?.let { file ->
                scope.launch {
                    // A read failure goes to backupFailed, a readable file that importBackup
                    // rejects shows the invalid toast, and only an accepted import resets Session.
                    runCatching { withContext(Dispatchers.IO) { file.readText() } }
                        .onSuccess { json ->
                            if (!Store.importBackup(json)) {
                                Toaster.show(tr("tool_backup_invalid"))
                            } else {
                                Session.api = null
                                Session.startupResumeDone = true
                                Session.selectedCategory.clear()
                                // The language is reapplied from the restored Store value, falling
                                // back to the system default when the backup has none.
                                Strings.use(Store.language ?: Strings.systemDefault())
                                // Remounts the app so the restored settings take effect.
                                Session.restart += 1
                                Toaster.show(tr("tool_backup_restored"))
                            }
                        }
                        .onFailure(::backupFailed)
                }
            }
        })
    }
}

/**
 * Shared by the save and restore failure paths; it shows the message, or the class name when there
 * is none.
 */
private fun backupFailed(e: Throwable) {
    Toaster.show(tr("tool_backup_failed", e.message ?: e.javaClass.simpleName))
}

/** Opens the system file picker for JSON files; mode 1 saves, anything else opens. */
private fun pickBackupFile(title: String, mode: Int, fileName: String?): File? =
    FilePicker.pick(title, listOf("json"), mode == 1, fileName)

/** Language choice; applies immediately to the whole UI. */
@Composable
fun LanguagePicker() {
    val current = Strings.language
    // With no key, the order is computed once on first composition, so after a switch the list
    // keeps its old order until the screen is recreated. Descending on the Boolean puts the match
    // first, and the stable sort keeps the rest in SUPPORTED order.
    val languages = remember {
        // Current language first.
        Strings.SUPPORTED.sortedByDescending { it.tag == current }
    }
    Choices(languages.map { it.tag to it.nativeName }, current) { tag ->
        if (tag != current) {
            // The choice is saved first, then applied, so the stored and active language agree.
            Store.language = tag
            Strings.use(tag)
        }
    }
}

/** Opens the privacy policy page for the current language; on failure shows its address. */
private fun openPrivacyPolicy() {
    // The sr-Latn, bs and hr tags share one path, plain sr has its own, and every other language
    // gets the default path.
    val path = when (Strings.language) {
        "sr-Latn" -> "/sr/privacy"
        "bs" -> "/sr/privacy"
        "hr" -> "/sr/privacy"
        "sr" -> "/sr-cyrl/privacy"
        else -> "/privacy"
    }
    // runCatching covers both getDesktop, which throws where the desktop API is unsupported, and a
    // failing browse call.
    runCatching { Desktop.getDesktop().browse(URI(Store.service("https://app-site.example$path"))) }
        .onFailure {
            // On failure the error is logged, and the page address without its scheme is shown so
            // the user can open it by hand.
            CrashLog.log("Privacy policy", it)
            Toaster.show(Store.service("https://app-site.example$path").substringAfter("://"))
        }
}
