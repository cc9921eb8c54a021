/*
 * Schedules a catalog refresh through fetchCatalog, passing the caller's download and parse steps
 * straight through.
 */
package com.drabenex.desktop.data

import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Riscarica in background il catalogo e aggiorna la voce `key` della cache di
 * sessione in memoria. Eventuali errori vengono ignorati.
 */
fun <T> XtreamApi.catalogRefresh(
    key: String,
    file: File,
    download: (File) -> Unit,
    parse: (List<Map<String, String>>) -> List<T>,
) {
    GlobalScope.launch {
        // The entry is replaced only after fetchCatalog succeeds, so a failure leaves the old
        // value in place.
        runCatching { cache[key] = fetchCatalog(file, download, parse) }
    }
}
