/*
 * One shared instance ignores its argument, so every item gets the same content type.
 */
package com.drabenex.desktop.ui.screens

// Default content type for list items: always null.
object NullItemType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
