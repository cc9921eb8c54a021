/*
 * Holds an account's subscription details: status, optional timestamps, connection counts, trial
 * flag and server.
 */
package com.drabenex.desktop.data

data class AccountInfo(
    val username: String,
    val status: String,
    val expDate: Long?,
    val createdAt: Long?,
    val maxConnections: String,
    val activeConnections: String,
    val isTrial: Boolean,
    val serverUrl: String,
    val timezone: String?,
)
