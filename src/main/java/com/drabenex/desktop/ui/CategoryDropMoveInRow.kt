/*
 * Move callback for the move buttons of a picked row. It captures the same values as
 * CategoryDropMove and forwards them to categoryLayoutMove in the same order.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

import com.drabenex.desktop.data.Category

import kotlinx.coroutines.CoroutineScope

/** Move callback for the move buttons shown inside a picked row. */
internal class CategoryDropMoveInRow(
    private val cat: Category,
    private val onMove: ((String, Int) -> Unit)?,
    private val categories: List<Category>,
    private val scope: CoroutineScope,
    private val listState: LazyListState
) : (Int) -> Unit {
    /**
     * Only delta varies per call. The categories list, scope and list state are fixed when the
     * instance is built, so an instance that is kept too long forwards outdated values.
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
