/*
 * Wraps a per-item content-type function for index-based use: it applies contentType to
 * items[index] and may return null.
 */
package com.drabenex.desktop.ui

/**
 * Content type dell'elemento all'indice dato della lista lazy.
 */
class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
