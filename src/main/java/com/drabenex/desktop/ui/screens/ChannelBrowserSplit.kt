/*
 * Splits categories and channels into the TV side or the radio side, computing the radio category
 * ids once and reusing them for both filters.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Category
import com.drabenex.desktop.data.Channel

/**
 * Filtre catégories et chaînes selon CHAÎNES vs RADIO :
 *  - `radio = false` : catégories et chaînes TV, dans l'ordre d'origine,
 *  - `radio = true`  : catégories et chaînes Radio, les chaînes étant triées
 *    puis renumérotées selon leur position.
 */
internal fun splitChannelsForBrowser(
    cats: List<Category>,
    channels: List<Channel>,
    radio: Boolean,
): Pair<List<Category>, List<Channel>> {
    val radioCats = radioCategoryIds(cats, channels)
    // Each category matches exactly one mode, since membership is compared against the flag.
    val filteredCats = cats.filter { (it.id in radioCats) == radio }
    val filteredChannels = channels.filter { isRadio(it, radioCats) == radio }
    val result = if (radio) {
        // Radio channels are sorted by name, then numbered from 1, e.g. three channels become 1,
        // 2, 3 whatever their old numbers.
        filteredChannels
            .sortedBy { it.name }
            .mapIndexed { i, ch -> ch.copy(num = i + 1) }
    } else {
        // TV channels keep their original order and numbers.
        filteredChannels
    }
    return filteredCats to result
}

/** Ids of the categories whose channels are all radio channels; a category without channels is not one. */
internal fun radioCategoryIds(cats: List<Category>, channels: List<Channel>): Set<String> {
    val tv = HashSet<String>()
    val radio = HashSet<String>()
    for (ch in channels) for (id in ch.categoryIds) (if (ch.radio) radio else tv).add(id)
    return cats.mapNotNullTo(HashSet()) { c -> c.id.takeIf { it in radio && it !in tv } }
}

/** A channel is radio when it is flagged so, or when every one of its categories is a radio category. */
internal fun isRadio(ch: Channel, radioCats: Set<String>): Boolean = ch.radio || ch.allCategoriesIn(radioCats)
