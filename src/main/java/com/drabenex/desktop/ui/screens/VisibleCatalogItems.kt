/*
 * Builds the catalog list to display. A name search overrides the selected category, then the
 * active filter applies, then the chosen sort. Recents skip the sort and keep their own order.
 * Items whose categories are all hidden are dropped, as are items with any locked category.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.MutableState
import com.drabenex.desktop.data.Store
import java.text.Collator

internal fun visibleCatalogItems(q: String, all: List<CatalogItem>,
    hidden: Set<String>, locked: Set<String>, selected: MutableState<String>, fav: Set<String>, favKind: String,
    filter: MutableState<CatalogFilter>, sort: MutableState<Sort>): List<CatalogItem> {
    val hasHidden = hidden.isNotEmpty()
    val hasLocked = locked.isNotEmpty()
    // Search ignores the selected category, and matching is case-insensitive.
    val filtered = if (q.isNotEmpty())
        all.filter { it.name.contains(q, true) && !it.allCategoriesIn(hidden) && !it.anyCategoryIn(locked) }
    else when (selected.value) {
        "__all__" -> if (!hasHidden && !hasLocked) all
                     else all.filter { !it.allCategoriesIn(hidden) && !it.anyCategoryIn(locked) }
        "__fav__" -> all.filter { it.id in fav && !it.anyCategoryIn(locked) }
        "__recent__" -> {
            // Walks recent ids in their stored order and skips ids no longer in the catalog before
            // the cap of 20.
            val byId = all.associateBy { it.id }
            Store.recentIds(favKind).mapNotNull { byId[it] }
                .filter { !it.anyCategoryIn(locked) }.take(Store.RECENT_MAX)
        }
        // A locked category shows no streams.
        in locked -> emptyList()
        else -> all.filter { it.inCategory(selected.value) && !it.anyCategoryIn(locked) }
    }
    val watched = if (filter.value.unwatched)
        Store.watchHistory().filter { it.kind == favKind }.map { it.id }.toSet() else emptySet()
    val matching = if (filter.value.count == 0) filtered else filtered.filter { filter.value.matches(it, watched) }
    // Recents keep recency order unless a search is active.
    if (selected.value == "__recent__" && q.isEmpty()) return matching
    return when (sort.value) {
        Sort.NEW -> matching.sortedWith(DateDescendingComparator())
        Sort.AZ -> {
            // Each name gets its collation key once, so the sort doesn't re-collate names on every
            // comparison. The keys follow the default locale.
            val c = Collator.getInstance()
            matching.map { it to c.getCollationKey(it.name) }
                .sortedWith(CollationKeyComparator()).map { it.first }
        }
        Sort.RATING -> matching.sortedWith(RatingDescendingComparator())
    }
}
