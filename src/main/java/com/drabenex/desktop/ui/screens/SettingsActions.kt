/*
 * Renders three ghost buttons in settings, each clearing stored data: the API's content cache,
 * Coil's image caches and the watch history.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.Composable

import coil3.PlatformContext
import coil3.SingletonImageLoader

import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.GhostButton
import com.drabenex.desktop.ui.Toaster

/** Section: Actions — cache refresh, images, watch history. */
@Composable
internal fun SettingsActions(api: XtreamApi, done: () -> Unit) {
    GhostButton(tr("scr_refresh_content"), {
        // This button shows a toast instead of calling done, unlike the two below.
        api.clearCache()
        Toaster.show(tr("scr_refresh_toast"))
    })
    GhostButton(tr("set_clear_images"), {
        // Coil's shared loader, whose memory and disk caches can each be null, hence the safe
        // calls.
        val loader = SingletonImageLoader.get(PlatformContext.INSTANCE)
        loader.memoryCache?.clear()
        loader.diskCache?.clear()
        done()
    })
    GhostButton(tr("set_clear_history"), {
        Store.clearHistory()
        done()
    })
}
