package com.drabenex.desktop.data

// الأفلام
data class Movie(
    val id: String, val name: String, val poster: String?,
    override val categoryId: String,
    val rating: Double, val added: Long, val ext: String,
    override val categoryIds: List<String> = listOf(categoryId),
    /** ترتيب داخل كل تصنيف (catId → order). */
    val sort: Map<String, Int> = emptyMap(),
    /** رابط كامل اختياري. */
    val url: String? = null,
    val genre: String? = null,
    val year: String? = null
) : Categorized
