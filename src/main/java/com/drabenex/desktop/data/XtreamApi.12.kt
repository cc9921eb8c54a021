/*
 * Pulls the account's favorites and playback progress from the optional Lara client into Store,
 * and sends back favorites the server lacks. Progress entries are turned into Playable items by
 * looking them up in the movie and series catalogs. The lateinit kind must be assigned before it
 * is read.
 */
package com.drabenex.desktop.data

import org.json.JSONArray
import org.json.JSONObject

class XtreamApi(private var ac: Account, private val lara: LaraApi?) {

    @Volatile
    internal lateinit var kind: AccountKind

    /** Recharge les favoris (union) et l'avancement depuis le serveur sur ce compte,
     *  puis pousse vers `lara` ce qui n'y est pas encore.
     *
     *  L'avancement est une simple liste {type,id,series_id,position_sec,duration_sec,updated_at} :
     *  on récupère les objets via les catalogues (VOD / séries). Limité aux 20 premiers,
     *  fusionnés dans [Store.mergeProgress]. */
    suspend fun pullLibrary() {
        // Calling this without a Lara client throws immediately.
        val l = lara!!
        val fav = l.getJson("me/favorites") as JSONObject
        val push = JSONObject()
        // A null array yields an empty list.
        fun ids(a: org.json.JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
        // local kind -> favorite type on the server
        for ((k, type) in listOf("live" to "live", "vod" to "movie", "series" to "series")) {
            // Server radio favorites are counted as local live favorites.
            val theirs = ids(fav.optJSONArray(type)) + if (type == "live") ids(fav.optJSONArray("radio")) else emptyList()
            val merged = Store.mergeFavorites(k, theirs)
            // Sends only when the merge changed the count. For example, 3 server ids that merge to
            // 4 send all 4. Ids that are not numbers are left out of the payload.
            if (merged.size != theirs.size) push.put(type, org.json.JSONArray(merged.mapNotNull { it.toLongOrNull() }))
        }
        if (push.length() > 0) l.send("PUT", "me/favorites", push)

        val items = (l.getJson("me/progress") as JSONObject).optJSONArray("items") ?: org.json.JSONArray()
        val recent = items.objects().take(20)
        if (recent.isEmpty()) return
        // If a catalog fails to load, the lookup map is empty, and entries it cannot resolve are
        // skipped.
        val movies = runCatching { movies() }.getOrDefault(emptyList()).associateBy { it.id }
        val series = runCatching { series() }.getOrDefault(emptyList()).associateBy { it.id }
        val remote = buildList {
            for (j in recent) {
                // Seconds become milliseconds, so a position_sec of 90 gives 90000.
                val id = j.optString("id"); val p = j.optLong("position_sec") * 1000; val d = j.optLong("duration_sec") * 1000; val t = j.optLong("updated_at") * 1000
                when (j.optString("type")) {
                    "movie" -> movies[id]?.let { add(Store.Progress(play(it), p, d, t)) }
                    "episode" -> series[j.optString("series_id")]?.let { s ->
                        val ep = runCatching { seriesInfo(s.id) }.getOrNull()?.seasons?.values?.flatten()?.firstOrNull { it.id == id }
                        // The episode is found by searching every season's info. An entry is
                        // skipped when that fetch fails or no episode matches.
                        if (ep != null) add(Store.Progress(play(s, ep), p, d, t))
                    }
                }
            }
        }
        Store.mergeProgress(remote)
    }

    /** Mappe le type de catégorie des favoris vers le nom attendu par Lara. */
    internal fun favoriteType(kind: String): String = when (kind) {
        "vod" -> "movie"; "series" -> "series"; else -> "live"
    }

    /**
     * Live playables get a "live:"-prefixed id and use the channel's category as their group.
     */
    fun play(c: Channel) = Playable("live:${c.id}", c.name, null, c.logo, liveUrl(c), c, groupTitle = c.categoryId)
}
