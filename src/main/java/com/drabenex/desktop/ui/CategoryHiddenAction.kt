/*
 * Binds a category to a hidden-state toggle; invoking it passes that category's id to
 * onToggleHidden.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.Category

internal class CategoryHiddenAction(private val onToggleHidden: (String) -> Unit, private val cat: Category) : () -> Unit {
    override fun invoke() { onToggleHidden(cat.id) }
}
