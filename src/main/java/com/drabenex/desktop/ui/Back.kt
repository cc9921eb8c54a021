/*
 * Back handling: the window hands Escape and the back key to one BackDispatcher, which runs the newest
 * enabled BackHandler. A BackHandler is registered while it is composed.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/** The window's stack of back handlers, newest last. */
class BackDispatcher {
    class Handler(var enabled: Boolean, val onBack: () -> Unit)

    private val handlers = ArrayList<Handler>()

    fun add(handler: Handler) { handlers += handler }

    fun remove(handler: Handler) { handlers -= handler }

    /** Escape or back: runs the newest enabled handler; false when none took it. */
    fun onBack(): Boolean {
        val h = handlers.lastOrNull { it.enabled } ?: return false
        h.onBack()
        return true
    }
}

val LocalBackDispatcher: ProvidableCompositionLocal<BackDispatcher> = staticCompositionLocalOf { BackDispatcher() }

/** Runs [onBack] on Escape or back while this is composed and [enabled], unless a newer handler takes it. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val dispatcher = LocalBackDispatcher.current
    val current by rememberUpdatedState(onBack)
    val handler = remember { BackDispatcher.Handler(enabled) { current() } }
    SideEffect { handler.enabled = enabled }
    DisposableEffect(dispatcher) {
        dispatcher.add(handler)
        onDispose { dispatcher.remove(handler) }
    }
}
