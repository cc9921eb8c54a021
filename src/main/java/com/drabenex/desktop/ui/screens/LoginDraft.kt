/*
 * Keeps every login form input as Compose state, seeded from an existing account's credentials or
 * from defaults for a new one. The companion's forAccount caches one draft and replaces it only
 * when a different account id is requested, so typed values survive leaving and re-entering the
 * screen.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.drabenex.desktop.data.Account
import com.drabenex.desktop.data.AccountKind

/** Login form state, kept in a shared slot so that the LoginScreen reuses the
 *  in-progress form for the same account instead of allocating a fresh one. */
internal class LoginDraft(from: Account?) {
    /**
     * An empty id means a new account, so forAccount(null) and any account with an empty id share
     * one draft.
     */
    val accountId: String = from?.id ?: ""
    var kind by mutableStateOf(from?.creds?.kind ?: AccountKind.LARATV)
    /**
     * Starts true when editing a saved account or when a server is already filled in, and false
     * for a fresh form.
     */
    var methodChosen by mutableStateOf(accountId.isNotEmpty() || !from?.creds?.server.isNullOrEmpty())
    var name by mutableStateOf(from?.name ?: "")
    var server by mutableStateOf(from?.creds?.server ?: "")
    var username by mutableStateOf(from?.creds?.username ?: "")
    var password by mutableStateOf(from?.creds?.password ?: "")
    var epgUrl by mutableStateOf(from?.creds?.epgUrl ?: "")
    var showPassword by mutableStateOf(false)
    var consent by mutableStateOf(false)
    /**
     * A plain Int, not Compose state, so changing it never triggers recomposition.
     */
    var focusedErrorTick = 0

    companion object {
        var current: LoginDraft? = null
        fun forAccount(a: Account?): LoginDraft {
            val id = a?.id ?: ""
            val existing = current
            // Example: a draft for id "a1" is returned again for "a1" but replaced for "b2".
            if (existing != null && existing.accountId == id) return existing
            val d = LoginDraft(a)
            current = d
            return d
        }
    }
}
