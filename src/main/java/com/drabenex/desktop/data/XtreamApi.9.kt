/*
 * Loads the playlist and per-channel guide data. The playlist comes from one of three sources,
 * tried in order: a local file, a usable copy on disk, or a download. Guide requests are cached
 * under keys with time limits. Network guide fetches wait on semaphores, which cap how many run at
 * once.
 */
package com.drabenex.desktop.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class XtreamApi(
    private val base: String,
    private val localFile: Boolean,
    private val epgLimiter: Semaphore,
    private val fullEpgLimiter: Semaphore,
    internal val diskDir: File?,
    private val background: CoroutineScope,
) {
    /** Playlist load: a usable disk copy is returned at once (refreshed in the background when stale); otherwise it is downloaded. */
    private suspend fun m3u(): M3uPlaylist = cached("m3u") {
        if (localFile) return@cached LocalPlaylist.read(creds.server)

        val disk = diskDir?.let { it.mkdirs(); File(it, "playlist.m3u") }

        if (disk != null && disk.exists()) {
            val valid = runCatching { disk.inputStream().use { M3u.parse(it) } }.getOrNull()
            // A file that parses but holds no channels, movies or series is treated as unusable,
            // so the code falls through to a fresh download.
            if (valid != null && valid.channels.size + valid.movies.size + valid.series.size > 0) {
                // A stale copy is still returned at once, and the refresh runs on the background
                // scope without delaying this call.
                if (System.currentTimeMillis() - disk.lastModified() > catalogTtl())
                    background.launch { refreshM3u(disk) }
                return@cached valid
            }
        }

        // Without a disk directory, the download is parsed as it streams and nothing is saved.
        if (disk == null) {
            return@cached Http.open(m3uUrl()) { M3u.parse(it) }
        }
        Http.download(m3uUrl(), disk)
        disk.inputStream().use { M3u.parse(it) }
    }

    fun m3uUrl(): String {
        val u = base
        // get.php playlist links get the device id appended unless one is already present.
        return if (u.contains("get.php", ignoreCase = true) && !u.contains("uuid=")) {
            // For example, "…/get.php" becomes "…/get.php?uuid=…", while "…/get.php?type=m3u" gets
            // "&uuid=…" appended.
            val sep = if (u.contains('?')) "&" else "?"
            "$u${sep}uuid=${Store.deviceId}"
        } else u
    }

    // ---- EPG --------------------------------------------------------------

    /** Short guide for one channel: entries that have not ended yet. TTL 5 min. */
    suspend fun shortEpg(channel: Channel): List<EpgEntry> = runCatching {
        // Any failure from the three sources yields an empty list, and the filter below then drops
        // entries ending at or before now.
        when {
            isLara -> laraNow()[channel.id].orEmpty()
            isM3u -> epgFromIndex(channel)
            else -> epg("s${channel.id}", 300_000) {
                epgLimiter.withPermit {
                    withContext(Dispatchers.IO) { fetchShortEpg(channel) }
                }
            }
        }
    }.getOrDefault(emptyList())
        .filter { it.end > System.currentTimeMillis() }

    /** Full on-demand guide. TTL 15 min. */
    suspend fun fullEpg(channel: Channel): List<EpgEntry> =
        epg("f${channel.id}", 900_000) {
            fullEpgLimiter.withPermit {
                withContext(Dispatchers.IO) { fetchFullEpg(channel) }
            }
        }
}
