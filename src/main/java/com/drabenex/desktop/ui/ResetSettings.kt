/*
 * The reset card of Settings, built from the screens' SettingsActions; each finished action says so
 * in a toast.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.Composable
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.screens.SettingsActions

/** The reset card of Settings: reload the content, clear the image cache, clear the watch history. */
@Composable
fun ResetSettings(api: XtreamApi) {
    ActionRow { SettingsActions(api) { Toaster.show(tr("set_done")) } }
}
