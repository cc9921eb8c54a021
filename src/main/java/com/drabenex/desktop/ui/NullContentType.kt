/*
 * A lazy-list content-type function that ignores its argument and always returns null.
 */
package com.drabenex.desktop.ui

/**
 * Content type nullo per gli elementi della lista lazy.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
