/*
 * Downloads the M3U playlist into the file and caches its parsed result under "m3u"; any failure
 * is swallowed, leaving the cache unchanged.
 */
package com.drabenex.desktop.data

import java.io.File
import java.io.FileInputStream

private fun XtreamApi.downloadM3u(f:File) { runCatching { Http.download(m3uUrl(), f); cache["m3u"] = FileInputStream(f).use { M3u.parse(it) } } }

internal fun XtreamApi.refreshM3u(f:File){downloadM3u(f)}
