/*
 * Gathers adult-flagged category ids from the three category lists the API returns.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Category
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi

/** Canlı + VOD + Dizi kategorilerinden yetişkin (adult) kategori id'lerini çıkarır.
 *  Bir kategori isteği başarısız olursa o tür boş sayılır. */
internal suspend fun adultCategoryIds(api: XtreamApi): Set<String> {
    // Each call is wrapped separately, so one failing request never discards the others.
    val cats = runCatching { api.liveCategories() }.getOrElse { emptyList<Category>() } +
        runCatching { api.vodCategories() }.getOrElse { emptyList<Category>() } +
        runCatching { api.seriesCategories() }.getOrElse { emptyList<Category>() }
    // Ids shared across types collapse into one set entry.
    return cats.filter { Store.isAdultName(it.name) }.map { it.id }.toSet()
}
