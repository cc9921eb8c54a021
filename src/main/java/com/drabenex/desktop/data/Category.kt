/*
 * A category of live channels, movies or series as the provider lists it.
 */
package com.drabenex.desktop.data

/** One provider category: its id and its display name. */
data class Category(val id: String, val name: String)
