/*
 * Animates a lazy list to its first item, suspending until done.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
