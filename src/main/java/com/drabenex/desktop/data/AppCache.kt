/*
 * Holds a reassignable cache directory, initially Store.cacheDir, shared process-wide.
 */
package com.drabenex.desktop.data

import java.io.File

/** Process-wide access to the cache dir. */
object AppCache {
    var dir: File? = Store.cacheDir
}
