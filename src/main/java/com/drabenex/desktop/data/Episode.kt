/*
 * Immutable episode record; url defaults to null and data-class equality compares every field.
 */
package com.drabenex.desktop.data

data class Episode(
    val id: String,
    val season: Int,
    val num: Int,
    val title: String,
    val ext: String,
    val image: String?,
    val plot: String?,
    val duration: String?,
    val url: String? = null,
)
