/*
 * Tests whether an item belongs to categories by checking both its main category id and its list
 * of extra ids.
 */
package com.drabenex.desktop.data

/**
 * Something that belongs to one main category and optionally to
 * several more categories.
 */
interface Categorized {
    val categoryId: String
    val categoryIds: List<String>

    fun inCategory(id: String): Boolean = id == categoryId || id in categoryIds

    /**
     * An empty set always yields false, even before any id is checked.
     */
    fun anyCategoryIn(set: Set<String>): Boolean =
        set.isNotEmpty() && (categoryId in set || categoryIds.any { it in set })

    /**
     * Requires the main id and every extra id to be in the set; an empty set returns false instead
     * of the vacuous true.
     */
    fun allCategoriesIn(set: Set<String>): Boolean =
        set.isNotEmpty() && (categoryId in set && categoryIds.all { it in set })
}
