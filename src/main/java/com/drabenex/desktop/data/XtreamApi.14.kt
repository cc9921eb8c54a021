/*
 * Shared helpers for the API layer: a per-account cache directory, catalog cache lifetime, archive
 * retention conversion, YouTube id extraction, and JSON and string cleanup that turns blanks and
 * "null" into null.
 */
package com.drabenex.desktop.data

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal fun diskDirFor(creds: Credentials): File? {
    var s = creds.server.trim().trimEnd('/')
    if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
    return AppCache.dir?.let { File(it, "api_" + "$s|${creds.username.trim()}".hashCode().toUInt().toString(16)) }
}

internal val STREAM_KEY = Regex("/(?:laratv/v1|p)/[A-Za-z0-9]{32}/")
private const val RADIO_KEY = "r:"

private const val EPG_TIMEOUT = 15000

// How long cached catalogs are trusted before being re-fetched.
// -1 = trust forever, 0 = always fetch fresh.
internal fun catalogTtl(): Long = when (val h = Store.refreshHours) {
    -1 -> Long.MAX_VALUE
    0 -> 0L
    else -> h * 3_600_000L
}

/** Archive retention in hours: values above 60 are taken as minutes, smaller ones as days. */
internal fun archiveHours(duration: Int): Int = when {
    duration <= 0 -> 0
    // Minutes are rounded up to whole hours, so 90 gives 2; small values are days, so 3 gives 72.
    duration > 60 -> (duration + 59) / 60
    else -> duration * 24
}

/** YouTube video id from a bare id or a YouTube URL. */
internal fun youtubeId(raw: String?): String? {
    val s = raw.cleanText() ?: return null
    // A match after v=, youtu.be/, embed/ or shorts/ wins; otherwise the whole text must itself
    // look like an id.
    Regex("(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{6,})").find(s)?.let { return it.groupValues[1] }
    return if (s.matches(Regex("[A-Za-z0-9_-]{6,}"))) s else null
}

internal fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }

internal fun String?.cleanText(): String? = this?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

internal fun String?.cleanUrl(): String? = cleanText()?.takeIf { it.startsWith("http") }

internal fun JSONObject.firstUrl(key: String): String? {
    // An array yields its first element that starts with http; other value types yield null.
    when (val v = opt(key)) {
        is JSONArray -> for (i in 0 until v.length()) v.optString(i).cleanUrl()?.let { return it }
        is String -> return v.cleanUrl()
    }
    return null
}
