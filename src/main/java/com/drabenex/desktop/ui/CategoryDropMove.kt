/*
 * Move callback for one category. Invoking it with a step passes onMove, the captured
 * list, scope and list state, the category's id and that step to categoryLayoutMove.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

import com.drabenex.desktop.data.Category

import kotlinx.coroutines.CoroutineScope

/** Moves the category by the given step. */
internal class CategoryDropMove(
    private val cat: Category,
    private val onMove: ((String, Int) -> Unit)?,
    private val categories: List<Category>,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Int) -> Unit {
    /**
     * delta is passed through unchanged. The list it goes with is the one captured at
     * construction, so a stale instance passes an old list.
     */
    override fun invoke(delta: Int) {
        categoryLayoutMove(
            onMove,
            categories,
            scope,
            listState,
            cat.id,
            delta
        )
    }
}
