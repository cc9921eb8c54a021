/*
 * Talks to an IPTV account of one of three kinds. Lara accounts go through a LaraApi client, M3U
 * accounts read their cached playlist, and all other accounts get Xtream-style URLs built from
 * base, user and password. Results are memoized in a shared concurrent map, which the EPG index
 * also reads. For Lara accounts, attachSync installs Store callbacks that push favorite and
 * progress changes on a background IO scope, and starts a library pull.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import java.io.IOException
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class XtreamApi(private val creds: Credentials) {

    private val base: String = creds.baseUrl
    private val user: String = creds.username
    private val pass: String = creds.password
    val cache = ConcurrentHashMap<String, Any>()
    @Volatile private var kind: AccountKind = creds.kind
    private val lara: LaraApi? = creds.laraClient()

    /** Decodes base64 text as UTF-8; text that does not decode is returned as is. Trimmed either way. */
    private fun b64(s: String): String = runCatching {
        // The MIME decoder tolerates line breaks inside the text. Invalid base64 throws, so the
        // original string is returned instead.
        String(Base64.getMimeDecoder().decode(s), Charsets.UTF_8)
    }.getOrDefault(s).trim()

    /** XMLTV URL for the TV guide. */
    fun xmltvUrl(): String = when {
        isLara() -> lara!!.url("xmltv")
        // A guide URL from the credentials wins. Otherwise a playlist must already be cached under
        // "m3u" and carry its own EPG URL, or an IOException is thrown.
        isM3u() -> creds.epgUrl ?: (cache["m3u"] as? M3uPlaylist)?.epgUrl
            ?: throw IOException(tr("lara_err_no_epg"))
        else -> "$base/xmltv.php?username=${enc(user)}&password=${enc(pass)}"
    }

    /** Cross-channel EPG index. */
    val epgIndex by lazy { EpgIndex(cache) }

    // Long-lived scope for background account sync.
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private suspend fun syncProgress(type: String, id: String, posSec: Long, durSec: Long, p: WatchProgress) {
        // Without a Lara session nothing is sent to the server.
        val s = creds.laraSession() ?: return
        try {
            // The position arrives in seconds but isResumable takes milliseconds, so 90 s is
            // checked as 90000. Resumable progress is saved; anything else clears the server
            // entry.
            if (p.isResumable(posSec * 1000, Store.favoriteKeys)) {
                lara!!.saveProgress(s, type, id, posSec, durSec)
            } else {
                lara!!.clearProgress(s, type, id)
            }
        } catch (e: Exception) { /* ignored */ }
    }

    // --- Lara server rails ---
    // Server-driven rows; rails of type "progress" are skipped.

    /** Rails from the "recommended" and "home" feeds, cached under "rails". A feed that fails adds none. */
    suspend fun serverRails(): List<ServerRail> {
        if (!isLara()) return emptyList()
        return cached("rails") {
            listOf("recommended", "home").flatMap { endpoint ->
                val json = runCatching { lara!!.getJson(endpoint) as JSONObject }.getOrNull()
                    ?: return@flatMap emptyList<ServerRail>()
                (json.optJSONArray("rails") ?: JSONArray()).objects().mapNotNull { r ->
                    if (r.optString("type") == "progress") return@mapNotNull null
                    // A rail with no items array yields an empty id list rather than being
                    // dropped.
                    val items = r.optJSONArray("items") ?: JSONArray()
                    ServerRail(r.optString("key"), r.optString("title"), r.optString("type"),
                        (0 until items.length()).map { items.optString(it) },
                        r.optJSONObject("seed")?.optString("title")?.let(::cleanText))
                }
            }
        }
    }

    /** Hooks local favorite and progress changes into the Lara account and pulls the library. */
    fun attachSync() {
        // Non-Lara accounts get both hooks reset to null, so no later Store change triggers a
        // sync.
        if (!isLara()) {
            Store.onFavoriteChanged = null
            Store.onProgressSaved = null
            return
        }
        Store.onFavoriteChanged = { kind, id, added ->
            background.launch { syncFavorite(kind, id, added) }
        }
        Store.onProgressSaved = { p, pos, dur ->
            val (type, id) = when {
                // A key "vod:123" becomes ("movie", "123") and "ep:7" becomes ("episode", "7").
                // Any other key, or an empty id, is not synced.
                p.key.startsWith("vod:") -> "movie" to p.key.removePrefix("vod:")
                p.key.startsWith("ep:") -> "episode" to p.key.removePrefix("ep:")
                else -> null to ""
            }
            if (type != null && id.isNotEmpty()) background.launch { syncProgress(type, id, pos, dur, p) }
        }
        // The SupervisorJob keeps a failed pull from cancelling the favorite and progress jobs on
        // the same scope.
        background.launch { runCatching { pullLibrary() } /* failures are ignored */ }
    }

}
