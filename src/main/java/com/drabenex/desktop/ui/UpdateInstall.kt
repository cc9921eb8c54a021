/*
 * The update dialog's install step and button labels. installUpdate starts the downloaded
 * installer as a process of its own and returns, so the app can quit while it runs.
 */
package com.drabenex.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.drabenex.desktop.data.CrashLog
import com.drabenex.desktop.data.UpdateInfo
import com.drabenex.desktop.i18n.tr
import java.io.File

/** Starts the installer and returns: a shell script through sh, anything else (the setup exe) directly. */
fun installUpdate(file: File) {
    val cmd = if (file.name.endsWith(".sh")) listOf("sh", file.path) else listOf(file.path)
    CrashLog.log("Starting installer: ${cmd.joinToString(" ")}")
    ProcessBuilder(cmd)
        .directory(file.parentFile)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
}

/** Label of the confirm button. */
@Composable
fun downloadLabel() = Text(tr("tool_update_install"), color = Color.White)

/** Label of the dismiss button: cancel a running download, else quit (mandatory) or later. */
@Composable
fun cancelLabel(info: UpdateInfo, downloading: MutableState<Boolean>) = Text(
    tr(
        when {
            downloading.value -> "cancel"
            info.mandatory -> "tool_update_quit"
            else -> "tool_update_later"
        }
    ),
    color = Color.White,
)
