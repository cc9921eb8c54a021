/*
 * Binds a category to a lock-toggle callback, like CategoryLockAction; invoking it passes that
 * category's id.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.Category

internal class CategoryLockMenuAction(private val lockToggle: (String) -> Unit, private val cat: Category) : () -> Unit {
    override fun invoke() { lockToggle(cat.id) }
}
