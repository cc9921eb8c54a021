/*
 * Turns a category and its list context into a one-argument function for drag moves, so callers
 * supply only the step.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import com.drabenex.desktop.data.Category
import kotlinx.coroutines.CoroutineScope

internal class CategoryDragMoveAction(private val cat: Category, private val onMove: (String, Int) -> Unit, private val categories: List<Category>, private val scope: CoroutineScope, private val listState: LazyListState) : (Int) -> Unit {
    /**
     * The body is the same as CategoryMoveAction's: it forwards to categoryLayoutMove with the
     * category's id.
     */
    override fun invoke(delta: Int) { categoryLayoutMove(onMove, categories, scope, listState, cat.id, delta) }
}
