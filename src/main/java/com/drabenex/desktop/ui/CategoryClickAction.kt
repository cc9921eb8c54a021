/*
 * Binds a category to a click handler; invoking it runs categoryLayoutClick with both callbacks,
 * the shared picked state and that category's id.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.MutableState
import com.drabenex.desktop.data.Category

internal class CategoryClickAction(private val cat: Category, private val onSelect: (String) -> Unit, private val onMove: (String, Int) -> Unit, private val pickedState: MutableState<String?>) : () -> Unit {
    override fun invoke() { categoryLayoutClick(onSelect, onMove, pickedState, cat.id) }
}
