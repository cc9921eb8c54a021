/*
 * Used by Sort.NEW; swapping arguments reverses natural date order.
 */
package com.drabenex.desktop.ui.screens

// Newest first.
internal class DateDescendingComparator : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem) = compareValues(b.date, a.date)
}
