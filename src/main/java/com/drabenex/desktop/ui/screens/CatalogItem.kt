package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Categorized

/**
 * Vista unificada de Movie/Series. Lleva [year] y [genres] para el filtrado del catálogo.
 */
data class CatalogItem(
    val id: String,
    val name: String,
    val image: String?,
    override val categoryId: String,
    val rating: Double,
    val date: Long,
    override val categoryIds: List<String>,
    val genres: List<String> = emptyList(),
    val year: Int? = null,
    val open: () -> Unit,
) : Categorized
