/*
 * Used by Sort.RATING; swapping arguments puts the highest rating first.
 */
package com.drabenex.desktop.ui.screens

internal class RatingDescendingComparator : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem) = compareValues(b.rating, a.rating)
}
