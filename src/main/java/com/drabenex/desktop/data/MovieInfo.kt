/*
 * Immutable value holding movie details; only rating is non-null, and trailer, originalTitle, age
 * and country default to null.
 */
package com.drabenex.desktop.data

data class MovieInfo(
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val year: String?,
    val duration: String?,
    val rating: Double,
    val backdrop: String?,
    val poster: String?,
    val trailer: String? = null,
    val originalTitle: String? = null,
    val age: String? = null,
    val country: String? = null,
)
