/*
 * Global slot for a search action, null until some code assigns a callback.
 */
package com.drabenex.desktop.ui

object Shortcuts {
    var search: (() -> Unit)? = null
}
