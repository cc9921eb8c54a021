/*
 * Fetches and caches programme guide data for channels. Per-key lists sit in an LRU cache with a
 * caller-chosen TTL, while one shared "now" map is refreshed at most every two minutes under a
 * mutex. On load failure, both caches fall back to the stale value and rethrow only when nothing
 * is cached. The parsers turn JSON listings into millisecond-based EpgEntry lists sorted by start,
 * dropping entries whose end is not after a positive start.
 */
package com.drabenex.desktop.data

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class XtreamApi {

    /**
     * parseEpg reads its date strings in this zone; it starts as the JVM default.
     */
    private var serverTz: TimeZone = TimeZone.getDefault()

    /**
     * Each value pairs its load time in milliseconds with the entries, for up to 512 keys.
     */
    private val epgCache = LruCache<String, Pair<Long, List<EpgEntry>>>(512)

    @Volatile private var nowEpg: Pair<Long, Map<String, List<EpgEntry>>>? = null
    private val nowLock = Mutex()

    private suspend fun epg(key: String, ttlMs: Long, load: suspend () -> List<EpgEntry>): List<EpgEntry> {
        val hit = epgCache[key]
        // For example, with ttlMs 60_000 and an entry cached 30 s ago, load is not called.
        if (hit != null && System.currentTimeMillis() - hit.first < ttlMs) return hit.second
        return try {
            load().also { epgCache[key] = System.currentTimeMillis() to it }
        } catch (e: Exception) {
            // An expired entry is still returned here, so the exception only surfaces for a key
            // that was never loaded or was evicted.
            epgCache[key]?.second ?: throw e
        }
    }

    private suspend fun laraNow(): Map<String, List<EpgEntry>> {
        val hit = nowEpg
        // This lock-free fast path relies on @Volatile to see the write made under the lock.
        if (hit != null && System.currentTimeMillis() - hit.first < 120_000L) return hit.second
        return nowLock.withLock {
            // Re-check after acquiring the lock; another caller may have refreshed it.
            val again = nowEpg
            if (again != null && System.currentTimeMillis() - again.first < 120_000L) return@withLock again.second
            val map = try {
                withContext(Dispatchers.IO) { laraNowMap(this@XtreamApi) }
            } catch (e: Exception) {
                // A stale fallback is stored with a fresh timestamp, so no reload is tried for
                // another 120 s.
                nowEpg?.second ?: throw e
            }
            nowEpg = System.currentTimeMillis() to map
            map
        }
    }

    internal fun laraPrograms(arr: JSONArray?): List<EpgEntry> =
        objects(arr ?: JSONArray())
            .map {
                EpgEntry(
                    title = it.optString("title").trim(),
                    description = cleanText(it.optString("description")).orEmpty(),
                    start = it.optLong("start") * 1000,
                    end = it.optLong("end") * 1000,
                    hasArchive = it.optBoolean("has_archive"),
                )
            }
            .filter { it.start > 0 && it.end > it.start }
            .sortedBy { it.start }

    /** EPG for a channel taken from the EPG index, optionally including already aired programmes. */
    internal suspend fun epgFromIndex(channel: Channel, includePast: Boolean = false): List<EpgEntry> {
        val epgId = channel.epgId ?: return emptyList()
        val now = System.currentTimeMillis()
        return withContext(Dispatchers.IO) { getEpgIndex().forChannel(epgId) }
            .filter { includePast || it.end > now }
            .map { it.toEntry(false) }
    }

    /** Xtream encodes epg_listings title/description as base64. */
    internal fun parseEpg(json: JSONObject): List<EpgEntry> {
        // SimpleDateFormat is not thread-safe, so a new one is built on each call.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = serverTz }
        return objects(json.optJSONArray("epg_listings") ?: JSONArray())
            .map {
                EpgEntry(
                    title = b64(it.optString("title")),
                    description = b64(it.optString("description")),
                    start = parseEpgTime(fmt, it, "start_timestamp", "start"),
                    end = parseEpgTime(fmt, it, "stop_timestamp", "end"),
                    hasArchive = it.optString("has_archive") == "1",
                )
            }
            .filter { it.start > 0 && it.end > it.start }
            .sortedBy { it.start }
    }

}
