/*
 * Click callback that passes the captured category's id to onToggleHidden each time it is invoked.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.Category

/** Toggles whether the category is hidden. */
internal class CategoryToggleHidden(
    private val onToggleHidden: (String) -> Unit,
    private val cat: Category
) : () -> Unit {
    override fun invoke() {
        onToggleHidden(cat.id)
    }
}
