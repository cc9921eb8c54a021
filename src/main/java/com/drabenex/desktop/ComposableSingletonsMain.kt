/*
 * Defines the application's main window as shared composable lambdas. The window content restores
 * its saved size, position and maximized state from Store. It installs a per-window crash handler
 * and routes both preview and ordinary key events through one BackDispatcher. The lambdas are
 * created once and held as fields, so every composition reuses the same instances. Closing the
 * window saves its bounds, disposes ReminderWatcher and flushes Store before exiting, so state is
 * written before the application stops.
 */
package com.drabenex.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowExceptionHandlerFactory
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

import com.drabenex.desktop.data.Store
import com.drabenex.desktop.ui.BackDispatcher
import com.drabenex.desktop.ui.ReminderWatcher

@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$MainKt` {
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-462048859, false, `ComposableSingletons$MainKt$1`) as Function2<Composer, Int, Unit>

    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1091723203, false, `ComposableSingletons$MainKt$2`) as Function2<Composer, Int, Unit>

    /**
     * Size and position are restored independently. When bounds exist, the saved size is always
     * used, but the saved position is used only if onScreen accepts it; otherwise the window is
     * centered. So with saved bounds of 1024 by 700 whose origin onScreen rejects, the window
     * still opens at 1024 by 700 but centered. With no saved bounds at all, it opens floating and
     * centered at 1280 by 780.
     */
    private val applicationContent: @Composable ApplicationScope.() -> Unit = {
        // Saved bounds are x, y, width, height and a maximized flag (1 = maximized).
        val size = Store.windowBounds?.let { DpSize(it[2].dp, it[3].dp) } ?: DpSize(1280.dp, 780.dp)
        val position = Store.windowBounds?.takeIf { onScreen(it) }?.let { WindowPosition(it[0].dp, it[1].dp) }
            ?: WindowPosition(Alignment.Center)
        val state = rememberWindowState(
            placement = if (Store.windowBounds?.get(4) == 1) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = position,
            size = size
        )
        val back = remember { BackDispatcher() }
        val exceptionHandler = remember {
            // The factory is remembered so each recomposition provides the same instance. Each
            // window's exceptions are handed, together with that window, to showCrashDialog.
            WindowExceptionHandlerFactory { w ->
                WindowExceptionHandler { e -> showCrashDialog(w, e) }
            }
        }
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides exceptionHandler) {
            // The key handlers are remembered on state and back, so they are rebuilt only when
            // those objects change.
            Window(
                onCloseRequest = {
                    saveWindow(state)
                    ReminderWatcher.dispose()
                    Store.flush()
                    exitApplication()
                },
                state = state,
                title = "LaraTV Player",
                icon = painterResource("icon.png"),
                onPreviewKeyEvent = remember(state, back) { `ComposableSingletons$MainKt$3$1$2$1`(state, back) },
                onKeyEvent = remember(back) { `ComposableSingletons$MainKt$3$1$3$1`(back) },
                content = rememberComposableLambda(1018027139, true, `ComposableSingletons$MainKt$3$1$4`(state, back))
                    as @Composable FrameWindowScope.() -> Unit
            )
        }
    }

    /**
     * This holds the full application content, window setup included, for the application entry
     * point to invoke.
     */
    internal val lambda_3: Function3<ApplicationScope, Composer, Int, Unit> =
        composableLambdaInstance(1544530773, false, applicationContent) as Function3<ApplicationScope, Composer, Int, Unit>
}
