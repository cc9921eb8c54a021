/*
 * Counts catalog items per category after the active filter, using the same watch-history and
 * filter steps as visibleCatalogItems. History is read only when the unwatched filter is on.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.MutableState
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.categoryCounts

internal fun catalogCategoryCounts(all: List<CatalogItem>, fav: Set<String>,
    recent: List<String>, hidden: Set<String>, locked: Set<String>,
    filter: MutableState<CatalogFilter>, favKind: String): Map<String, Int> {
    val watched = if (filter.value.unwatched) {
        Store.watchHistory().filter { it.kind == favKind }.map { it.id }.toSet()
    } else emptySet()
    // With a zero count the full list is counted without calling matches.
    val base = if (filter.value.count == 0) all else all.filter { filter.value.matches(it, watched) }
    return categoryCounts(base, CatalogItem::id, fav, recent, Store.RECENT_MAX, hidden, locked)
}
