package com.drabenex.desktop.data

/** Login data for a configured account. */
data class Credentials(
    val server: String,
    val username: String,
    val password: String,
    val kind: AccountKind = AccountKind.XTREAM,
    /** Optional extra EPG URL. */
    val epgUrl: String? = null,
)
