package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.categoryCounts

/**
 * Compteurs de catégorie en tenant compte des favoris, récents, chaînes
 * cachées et verrouillées. Le vrai calcul vit dans
 * `com.drabenex.desktop.data.categoryCounts`.
 */
internal fun categoryCountsFor(
    all: List<Channel>, fav: Set<String>, recent: List<String>,
    hidden: Set<String>, locked: Set<String>,
): Map<String, Int> = categoryCounts(
    all,
    { it.id },
    fav,
    recent,
    Store.RECENT_MAX,
    hidden,
    locked,
)
