/*
 * Cache-or-load helper for suspend loaders.
 */
package com.drabenex.desktop.data

// Restituisce il valore gia` in cache oppure lo carica con `load` e lo salva con `cache`.
suspend fun <T> loadCached(
    cached: T?,
    load: suspend () -> T?,
    cache: (T) -> Unit,
): T? {
    // A null load result skips cache, so the next call loads again.
    return cached ?: load()?.also(cache)
}
