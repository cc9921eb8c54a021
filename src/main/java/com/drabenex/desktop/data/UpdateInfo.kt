/*
 * Describes an available update; the checksum is optional and both flags default to false.
 */
package com.drabenex.desktop.data

data class UpdateInfo(
    val version: String,
    val url: String,
    val notes: String,
    val sha256: String? = null,
    val important: Boolean = false,
    val mandatory: Boolean = false
)
