/*
 * Immutable series catalog entry implementing Categorized; categoryIds defaults to a one-item list
 * of categoryId, and sort defaults to empty.
 */
package com.drabenex.desktop.data

data class Series(
    val id: String,
    val name: String,
    val cover: String?,
    override val categoryId: String,      // principal
    val rating: Double,
    val lastModified: Long,
    val genre: String?,
    val year: String?,
    override val categoryIds: List<String> = listOf(categoryId),
    val sort: Map<String, Int> = emptyMap(),
) : Categorized
