/*
 * Loads one account's catalogs and session data for Xtream, M3U and Lara accounts, sending
 * Lara-only calls through a LaraApi that exists only for LARATV credentials. catalog() serves a
 * per-account JSON file from disk and relaunches a download in the background once it is older
 * than catalogTtl(); otherwise fetchCatalog() downloads and parses it. Results go through
 * cached(), whose "m3u" entry m3uLogin clears from the shared concurrent map. Network and file
 * work runs on the IO dispatcher, and the SupervisorJob keeps one failed background refresh from
 * cancelling the others.
 */
package com.drabenex.desktop.data

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class XtreamApi(private val creds: Credentials, cacheRoot: File? = null) {

    private val base = Url.normalizeHost(creds.server)

    @Volatile private var kind: AccountKind = creds.kind
    private val lara: LaraApi? =
        if (creds.kind == AccountKind.LARATV) LaraApi(base, creds.saved?.get("laraToken")) else null
    private var account: AccountInfo? = null

    private val cache = ConcurrentHashMap<String, Any>()
    /**
     * Null when no cacheRoot is given, in which case catalogs are never kept on disk.
     */
    private val diskDir = cacheRoot?.let { File(it, "catalog/${creds.id}") }
    private val background = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** M3U login: only "logged in" if the playlist actually has channels/movies/series. */
    private suspend fun m3uLogin(): AccountInfo {
        // Dropping both the memory entry and the saved playlist makes m3u() below produce the
        // playlist afresh.
        cache.remove("m3u")
        diskDir?.let { File(it, "playlist.m3u").delete() }
        val p = m3u()
        // When all three lists are empty the login fails and no account is set.
        if (p.channels.isEmpty() && p.movies.isEmpty() && p.series.isEmpty())
            throw EmptyPlaylist()
        return AccountInfo(
            Account("", null, creds).title, "Active", null, null, "?", "0",
            false, base, null,
        ).also { setAccount(it) }
    }

    suspend fun checkSession() = withContext(Dispatchers.IO) {
        // Only a Lara account with a loaded config makes the "me" request; other accounts return
        // without a call.
        if (isLara() && lara!!.config != null) lara.getJson("me")
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            if (isLara()) lara!!.logout()
        }
    }

    /** Lara accounts without a config yet: resolve the mode once (cached under "mode"). */
    private suspend fun resolveMode() {
        if (kind == AccountKind.LARATV && lara != null && lara.config == null)
            cached("mode") {
                withContext(Dispatchers.IO) { modeProbe() }
                true
            }
    }

    /** Replace the stream key in [url] with the key from the current live template. */
    fun freshUrl(url: String): String {
        if (!isLara()) return url
        // If the live template has no key, the URL is returned unchanged; otherwise every key
        // match in the URL is replaced.
        val key = STREAM_KEY.find(lara!!.config?.template("live").orEmpty())?.value ?: return url
        return STREAM_KEY.replace(url) { key }
    }

    /** Connections allowed on this account (Lara maxScreens / XC max_connections), capped 4. */
    fun getMaxScreens(): Int = (if (isLara()) lara!!.config?.maxScreens ?: 4
        else account?.maxConnections?.toIntOrNull()?.takeIf { it > 0 } ?: 4).coerceIn(1, 4)

    fun isLaraTv(): Boolean = isLara()

    // ── Catalog: persistent disk cache + stale-while-revalidate ─────────────

    private suspend fun <T> catalog(
        key: String,
        name: String,
        download: (File) -> Unit,
        parse: (List<Map<String, String>>) -> List<T>,
    ): List<T> = cached(key) {
        val file = diskDir?.let {
            it.mkdirs()
            File(it, "$name.json")
        }
        val disk = file?.takeIf { it.exists() }
            ?.let { f -> runCatching { f.inputStream().use { parse(JsonRows.read(it)) } }.getOrNull() }
            // An empty catalog on disk is only served in Lara mode.
            ?.takeIf { it.isNotEmpty() || isLara() }

        if (disk != null) {
            // Stale → revalidate in background, serve disk now.
            if (file != null && System.currentTimeMillis() - file.lastModified() > catalogTtl())
                background.launch { catalogRefresh(key, file, download, parse) }
            return@cached disk
        }
        // Reached when the file is missing, unreadable, or empty outside Lara mode, so any bad
        // copy is removed before downloading.
        file?.delete()

        fetchCatalog(file, download, parse)
    }

    private fun <T> fetchCatalog(
        file: File?,
        download: (File) -> Unit,
        parse: (List<Map<String, String>>) -> List<T>,
    ): List<T> {
        // With no disk directory, a temp file holds the download and is deleted after parsing.
        val target = file ?: File.createTempFile("catalog", ".json")
        download(target)
        val rows = target.inputStream().use { parse(JsonRows.read(it)) }
        // Keep the file only for a non-empty catalog (or any reply in Lara mode).
        if (file == null || (rows.isEmpty() && !isLara())) target.delete()
        return rows
    }

    private fun xtream(action: String): (File) -> Unit = { Http.download(api(action), it) }
    private fun laraList(path: String): (File) -> Unit = { lara!!.downloadList(path, it) }

    // ── Categories ──────────────────────────────────────────────────────────

    private fun categoryRows(rows: List<Map<String, String>>): List<Category> =
        rows.map { Category(it["category_id"] ?: "", it["category_name"] ?: "") }

    private suspend fun laraCategories(): Map<String, List<Category>> =
        cached("cat_v1") { laraCategoriesLoad() }

}
