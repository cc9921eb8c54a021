/*
 * Reads every category list from one cached categories download and returns them keyed by type,
 * giving radio categories a distinct id where it clashes with a live one.
 */
package com.drabenex.desktop.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** 1 request /categories → categorie raggruppate per tipo. */
internal fun XtreamApi.laraCategoriesLoad(): Map<String, List<Category>> {
    val f = diskDir?.let { it.mkdirs(); File(it, "v1_categories.json") }
        ?: File.createTempFile("cat", ".json").apply { delete() }
    // The cached file is reused only if it exists and is no older than catalogTtl().
    val fresh = f.exists() && System.currentTimeMillis() - f.lastModified() <= catalogTtl()
    if (!fresh) {
        // A failed download is tolerated when an older copy exists, which is then parsed instead.
        try { lara!!.downloadList("categories", f) }
        catch (e: Throwable) { if (!f.exists()) throw e }
    }
    val o = JSONObject(f.readText())
    val byType = o.keys().asSequence().associateWith { k ->
        objects(o.optJSONArray(k) ?: JSONArray()).map { Category(it.optString("id"), it.optString("name")) }
    }
    // categorie radio con lo stesso id di una categoria live: chiave distinta.
    val liveIds = byType["live"].orEmpty().map { it.id }.toHashSet()
    // Example: with live ids {5}, radio category 5 gets id radioKey("5"), while radio 7 keeps id
    // 7.
    return byType + ("radio" to byType["radio"].orEmpty().map {
        if (it.id in liveIds) it.copy(id = radioKey(it.id)) else it })
}
