/*
 * Click handler for one category row. It passes the select and move callbacks, the shared
 * picked-id state and the row's id to categoryLayoutClick.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.MutableState

import com.drabenex.desktop.data.Category

/** Handles a click on the category row. */
internal class CategoryRowClick(
    private val cat: Category,
    private val onSelect: ((String) -> Unit)?,
    private val onMove: ((String, Int) -> Unit)?,
    private val pickedState: MutableState<String?>
) : () -> Unit {
    /**
     * pickedState is a reference to one MutableState, so every row built with it reads and writes
     * the same picked id.
     */
    override fun invoke() {
        categoryLayoutClick(
            onSelect,
            onMove,
            pickedState,
            cat.id
        )
    }
}
