/*
 * Turns a category, its list, a scope and the list state into a one-argument function, so callers
 * supply only the step.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import com.drabenex.desktop.data.Category
import kotlinx.coroutines.CoroutineScope

internal class CategoryMoveAction(private val cat: Category, private val onMove: (String, Int) -> Unit, private val categories: List<Category>, private val scope: CoroutineScope, private val listState: LazyListState) : (Int) -> Unit {
    /**
     * The step and cat.id go to categoryLayoutMove together with the fixed arguments from
     * construction.
     */
    override fun invoke(delta: Int) { categoryLayoutMove(onMove, categories, scope, listState, cat.id, delta) }
}
