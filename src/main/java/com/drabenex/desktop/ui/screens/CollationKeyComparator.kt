/*
 * Orders item-key pairs by their precomputed collation key only, giving locale-aware A-Z order for
 * Sort.AZ.
 */
package com.drabenex.desktop.ui.screens

import java.text.CollationKey

internal class CollationKeyComparator : Comparator<Pair<CatalogItem, CollationKey>> {
    override fun compare(a: Pair<CatalogItem, CollationKey>, b: Pair<CatalogItem, CollationKey>) =
        compareValues(a.second, b.second)
}
