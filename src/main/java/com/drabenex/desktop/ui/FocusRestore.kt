/*
 * Builds a focus restorer modifier that saves the focused child when focus leaves and tries to
 * bring it back when focus re-enters. Any exception from save or restore falls back to default
 * traversal. Both the requester and the properties lambda are remembered, so they persist across
 * recompositions.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.remember
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

/**
 * A focus restorer that can't throw. It uses its own FocusRequester and wraps the
 * save/restore calls, so a failure falls back to default focus traversal instead of
 * propagating.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.safeFocusRestorer(): Modifier = composed {
    val restorer = remember { FocusRequester() }
    val properties: FocusProperties.() -> Unit = remember {
        {
            // A failed save is ignored; leaving always proceeds with default behavior.
            exit = {
                runCatching { restorer.saveFocusedChild() }
                FocusRequester.Default
            }
            // A successful restore has already moved focus to the saved child, so default entry is
            // cancelled; otherwise default traversal picks the target.
            enter = {
                val restored = runCatching { restorer.restoreFocusedChild() }.getOrDefault(false)
                if (restored) FocusRequester.Cancel else FocusRequester.Default
            }
        }
    }
    focusRequester(restorer).focusProperties(properties)
}
