/*
 * Holds catalog filter criteria and tests a CatalogItem against them; a criterion left empty, null
 * or false is skipped.
 */
package com.drabenex.desktop.ui.screens

// Un item aparece si cumple TODOS los criterios activos a la vez.
data class CatalogFilter(
    val genres: Set<String> = emptySet(),
    val minRating: Double? = null,
    val maxRating: Double? = null,
    val yearFrom: Int? = null,
    val yearTo: Int? = null,
    val unwatched: Boolean = false,
) {
    /**
     * Counts active criteria rather than fields: genres plus minRating 7 and maxRating 9 gives 2.
     */
    val count: Int
        get() = listOf(
            genres.isNotEmpty(),
            minRating != null || maxRating != null,
            yearFrom != null || yearTo != null,
            unwatched,
        ).count { it }

    fun matches(item: CatalogItem, watched: Set<String>): Boolean {
        // An item passes if any of its genres is selected, e.g. [Drama] against {Drama, Comedy}.
        if (genres.isNotEmpty() && item.genres.none { it in genres }) return false
        // Bounds are inclusive, so rating 7.0 passes minRating 7.0.
        minRating?.let { if (item.rating < it) return false }
        maxRating?.let { if (item.rating > it) return false }
        if (yearFrom != null || yearTo != null) {
            val y = item.year ?: return false // sin año no encaja en el rango de años
            yearFrom?.let { if (y < it) return false }
            yearTo?.let { if (y > it) return false }
        }
        if (unwatched && item.id in watched) return false
        return true
    }
}
