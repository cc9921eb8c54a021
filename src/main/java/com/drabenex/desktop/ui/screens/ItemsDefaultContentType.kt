/*
 * A shared function object that returns null for any item it is given.
 */
package com.drabenex.desktop.ui.screens

/** Default item content type of a lazy `items` call: always null. */
internal object ItemsDefaultContentType : (Any?) -> Any? {
override operator fun invoke(it: Any?): Any? = null
}
