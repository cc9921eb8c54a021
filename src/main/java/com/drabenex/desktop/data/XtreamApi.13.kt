/*
 * Builds playback URLs and Playable descriptors for live channels, movies, episodes and catchup
 * programmes. Each method picks one of three URL schemes: a LaraApi URL when isLara holds, the
 * entry's own URL for M3U sources, and otherwise an Xtream path built from base, user and pass.
 * catchup turns an EPG entry into a whole-minute duration and a start time, and for M3U channels
 * m3uCatchup renders these into a timeshift path or a catchup-source template. playInSlot builds
 * its live URL through liveUrl and formatFor.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class XtreamApi(
    private val base: String,
    private val user: String,
    private val pass: String,
    internal val lara: LaraApi? = null
) {

    private var liveFormat: String = "ts"

    /**
     * Starts as the JVM default zone and is used to format Xtream timeshift start times.
     */
    private var serverTz: TimeZone = TimeZone.getDefault()

    private fun liveUrl(c: Channel) = when {
        // lara is force-unwrapped here and in the other Lara branches, so isLara must be true only
        // when lara is non-null.
        isLara -> withDelay(lara!!.url(if (c.radio) "radio" else "live", "id" to c.id, "ext" to formatFor(c)), c.id)
        isM3u -> c.url.orEmpty()
        else -> withDelay("$base/live/$user/$pass/${c.id}.${formatFor(c)}", c.id)
    }

    /**
     * Radio channels always use "ts", and other channels use liveFormat.
     */
    private fun formatFor(c: Channel): String = if (c.radio) "ts" else liveFormat

    private fun withDelay(url: String, channelId: String): String = url

    fun playInSlot(c: Channel, slot: Int): String {
        val url = liveUrl(c)
        // The slot parameter is added only for Lara URLs with a slot above zero, joined with "&"
        // when a query exists, so ".../x?id=5" becomes ".../x?id=5&slot=2".
        return if (isLara && slot > 0) url + (if ('?' in url) "&" else "?") + "slot=$slot" else url
    }

    fun play(m: Movie): Playable = Playable(
        id = "vod:${m.id}", title = m.name, poster = m.poster,
        url = when {
            isLara -> lara!!.url("movie", "id" to m.id, "ext" to m.ext)
            isM3u -> m.url.orEmpty()
            else -> "$base/movie/$user/$pass/${m.id}.${m.ext}"
        },
        canSeek = true,
        categoryId = m.categoryId
    )

    fun play(s: Series, e: Episode): Playable = Playable(
        id = "ep:${e.id}", title = s.name,
        subtitle = "S${e.season} E${e.num}" + if (e.title.isBlank() || isM3u) "" else " · ${e.title}",
        poster = e.image ?: s.cover,
        url = when {
            isLara -> lara!!.url("episode", "id" to e.id, "ext" to e.ext)
            isM3u -> e.url.orEmpty()
            else -> "$base/series/$user/$pass/${e.id}.${e.ext}"
        },
        canSeek = true,
        categoryId = s.categoryId, seriesId = s.id, season = e.season, episode = e.num
    )

    fun catchup(c: Channel, e: EpgEntry): Playable {
        // The duration is floored to whole minutes with a minimum of one: a 45-minute entry is
        // 2,700,000 ms and gives 45, while a 30-second entry gives 0 and is raised to 1.
        val minutes = ((e.end - e.start) / 60000).coerceAtLeast(1)
        val url = when {
            isLara -> lara!!.url(
                "catchup", "id" to c.id, "start" to (e.start / 1000).toString(),
                "duration" to minutes.toString(), "ext" to "ts"
            )
            isM3u -> m3uCatchup(c, e, minutes)
            else -> {
                // The start is written as "yyyy-MM-dd:HH-mm" in serverTz, so its fields follow
                // that zone rather than UTC.
                val sdf = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = serverTz }
                "$base/timeshift/$user/$pass/$minutes/${sdf.format(Date(e.start))}/${c.id}.ts"
            }
        }
        // The id joins the channel id and the start millis, so each programme's catchup gets its
        // own id.
        return Playable(
            id = "cu:${c.id}:${e.start}", title = e.title,
            subtitle = "${c.name} · ${Fmt.dayTime(e.start)}", poster = c.logo,
            url = url
        )
    }

    /**
     * رابط timeshift لقناة M3U: من catchup-source
     * عند وجوده (+N، شكل {utc}/{start}/{duration}…، flussonic)، أو تخمين
     * مسار Xtream من رابط الـ live عند ضبط catchup="xc".
     */
    private fun m3uCatchup(c: Channel, e: EpgEntry, minutes: Long): String {
        val src = c.catchupSource
        val live = c.url.orEmpty()
        val startSec = e.start / 1000
        val endSec = e.end / 1000
        if (src.isNullOrEmpty() || src == "xc") {
            val m = Regex("""^(https?://[^/]+)/(?:live/)?([^/]+)/([^/]+)/(\d+)(?:\.\w+)?""")
                .find(live.substringBefore('?'))
                ?: throw IOException(tr("lara_err_no_catchup"))
            val (host, u, p, id) = m.destructured
            val sdf = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).apply { timeZone = serverTz }
            return "$host/timeshift/$u/$p/$minutes/${sdf.format(Date(e.start))}/$id.ts"
        }
        if (src == "shift" || src == "flussonic") {
            // utc is the programme start in seconds and lutc is the current time in seconds.
            return live + (if ('?' in live) "&" else "?") +
                "utc=$startSec&lutc=${System.currentTimeMillis() / 1000}"
        }

        // نمط catchup-source الكامل: استبدال المتغيّرات.
        val cal = Calendar.getInstance(
            TimeZone.getTimeZone("UTC")
        ).apply { timeInMillis = e.start }
        // A source that begins with "+" is a suffix for the live URL, so "+?utc={utc}" yields the
        // live URL followed by "?utc=" and the start seconds.
        var result = if (src.startsWith("+")) live + src.drop(1) else src
        fun two(v: Int) = "%02d".format(v)
        // Each "${x}" key comes before its "{x}" form because it contains that form, and replacing
        // "{start}" first would leave a stray "$". Date fields come from a UTC calendar, and MONTH
        // is shifted up from its zero-based value.
        val map = listOf(
            "{utc}" to startSec.toString(), "\${start}" to startSec.toString(),
            "{start}" to startSec.toString(), "{utcend}" to endSec.toString(),
            "\${end}" to endSec.toString(), "{end}" to endSec.toString(),
            "{lutc}" to (System.currentTimeMillis() / 1000).toString(),
            "\${timestamp}" to (System.currentTimeMillis() / 1000).toString(),
            "{duration}" to (minutes * 60).toString(), "\${duration}" to (minutes * 60).toString(),
            "{duration:60}" to minutes.toString(), "{offset}" to ((System.currentTimeMillis() - e.start) / 1000).toString(),
            "{Y}" to cal.get(Calendar.YEAR).toString(),
            "{m}" to two(cal.get(Calendar.MONTH) + 1),
            "{d}" to two(cal.get(Calendar.DAY_OF_MONTH)),
            "{H}" to two(cal.get(Calendar.HOUR_OF_DAY)),
            "{M}" to two(cal.get(Calendar.MINUTE)),
            "{S}" to two(cal.get(Calendar.SECOND))
        )
        // Replacements run in list order on the growing string, and placeholders not in the list
        // stay as they are.
        map.forEach { (k, v) -> result = result.replace(k, v) }
        return result
    }

    /**
     * A radio id that is also in sharedRadioIds goes through radioKey, and every other id is
     * returned unchanged.
     */
    private fun laraChannelKey(radio: Boolean, sharedRadioIds: Set<String>, id: String): String =
        if (radio && id in sharedRadioIds) radioKey(id) else id

    private fun parseEpgTime(fmt: SimpleDateFormat, o: JSONObject, ts: String, text: String): Long {
        // A numeric field, read as seconds, wins over the text field; a text field that fails to
        // parse yields 0.
        o.optString(ts).toLongOrNull()?.let { return it * 1000 }
        return runCatching { fmt.parse(o.optString(text))!!.time }.getOrDefault(0L)
    }

    /**
     * Holds a rail's key, title and type together with its ordered ids and an optional seedTitle.
     */
    class ServerRail(
        val key: String, val title: String, val type: String,
        val ids: List<String>, val seedTitle: String?
    )
}
