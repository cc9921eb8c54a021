/*
 * Lists the account kinds; ActivityPing reports the lowercased name as the type.
 */
package com.drabenex.desktop.data

enum class AccountKind { LARATV, XTREAM, M3U }
