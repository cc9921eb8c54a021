/*
 * Pushes a favorite add or removal to the Lara backend without blocking the caller.
 */
package com.drabenex.desktop.data

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Sincronizza un preferito lato Lara. Fire-and-forget: il chiamante non attende la
 * risposta. Se `lara` e` null il runCatching ingoia l'errore senza effetto.
 */
fun XtreamApi.attachFavoriteSync(
    added: Boolean,
    kind: String,
    id: String,
) {
    GlobalScope.launch {
        runCatching {
            // Adding sends PUT and removing sends DELETE, both on the same favorite path.
            lara!!.send(if (added) "PUT" else "DELETE", "me/favorites/${favoriteType(kind)}/$id")
        }
    }
}

/** attachSync's name for [attachFavoriteSync]. */
internal fun XtreamApi.syncFavorite(kind: String, id: String, added: Boolean) = attachFavoriteSync(added, kind, id)
