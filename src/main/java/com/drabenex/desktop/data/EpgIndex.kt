/*
 * Builds and caches an in-memory list of programme listings from the provider's XMLTV feed, and
 * answers per-channel and text-search queries from it. load parses the feed once and keeps only
 * programmes that end within the replay window. It also writes a tab-separated index file that
 * later loads reuse for twelve hours. forChannel and search both start from load, so the first
 * call to either may block on the network. clear drops both in-memory views and the index file, so
 * the next load downloads again.
 */
package com.drabenex.desktop.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Locale
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

class EpgIndex(private val api: XtreamApi, private val dir: File?) {

    @Volatile private var programs: List<EpgProgram>? = null
    @Volatile private var byChannel: Map<String, List<EpgProgram>>? = null

    fun load(): List<EpgProgram> {
        // Double-checked locking: the volatile read skips the lock once the list is loaded, and
        // the second check inside stops two threads from both downloading.
        programs?.let { return it }
        synchronized(this) {
            programs?.let { return it }
            val cache = dir?.let { it.mkdirs(); File(it, "epg_index.tsv") }
            val fresh = cache?.exists() == true &&
                System.currentTimeMillis() - cache.lastModified() < EPG_TTL
            // A stale, unreadable or malformed cache file falls through to download, since a bad
            // number makes readIndex throw. With no dir, cache is null and every first load
            // downloads.
            val data = (if (fresh) runCatching { readIndex(cache!!) }.getOrNull() else null)
                ?: download(cache)
            programs = data
            return data
        }
    }

    fun forChannel(epgId: String): List<EpgProgram> {
        // Built lazily from the loaded list, grouping programmes by epgId with each group sorted
        // by start time.
        val map = byChannel ?: load()
            .groupBy { it.epgId }
            .mapValues { (_, v) -> v.sortedBy { it.start } }
            .also { byChannel = it }
        return map[epgId] ?: emptyList()
    }

    fun clear() {
        byChannel = null
        programs = null
        dir?.let { File(it, "epg_index.tsv").delete() }
    }

    fun search(query: String, channels: List<Channel>, limit: Int = 200): List<EpgHit> {
        val q = query.trim()
        // Queries under two characters return nothing. Descriptions are matched only from four
        // characters up, so shorter queries hit titles alone.
        if (q.length < 2) return emptyList()
        val byEpg = channels.filter { !it.epgId.isNullOrEmpty() }.groupBy { it.epgId!! }
        val now = System.currentTimeMillis()
        return load()
            .filter { p ->
                p.title.contains(q, true) ||
                    (q.length >= 4 && p.description.contains(q, true))
            }
            .mapNotNull { p ->
                // one hit per programme, on the lowest-numbered channel carrying it
                val ch = byEpg[p.epgId]?.minByOrNull { it.num } ?: return@mapNotNull null
                // A programme that has already ended is kept only if the chosen channel can still
                // replay it.
                if (p.end <= now && !ch.canReplay(p.toEntry(false), now)) null else EpgHit(ch, p)
            }
            .sortedWith(
                // airing now first, then upcoming, then past
                compareBy<EpgHit> {
                    when {
                        it.program.start <= now && it.program.end > now -> 0
                        it.program.start > now -> 1
                        else -> 2
                    }
                }.thenBy { if (it.program.start > now) it.program.start else -it.program.start }
            )
            .take(limit)
    }

    private fun download(cache: File?): List<EpgProgram> {
        val list = Http.open(api.xmltvUrl()) { parse(it) }
        if (cache != null && list.isNotEmpty()) runCatching { writeIndex(cache, list) }
        return list
    }

    private fun parse(input: InputStream): List<EpgProgram> {
        val fmt = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        // Programmes ending before this cutoff are dropped, as are ones missing a channel or
        // title, or whose stop is not after their start.
        val from = System.currentTimeMillis() - REPLAY_WINDOW
        val parser = XmlPullParserFactory.newInstance().newPullParser()
        parser.setInput(input, null)
        val out = ArrayList<EpgProgram>(40000)

        var epgId = ""
        var start = 0L
        var end = 0L
        var title = ""
        var desc = ""
        var field = ""
        while (true) {
            when (parser.next()) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "programme" -> {
                        epgId = parser.getAttributeValue(null, "channel") ?: ""
                        start = parseTime(fmt, parser.getAttributeValue(null, "start"))
                        end = parseTime(fmt, parser.getAttributeValue(null, "stop"))
                        // Resets the text so a programme without a title or desc does not inherit
                        // the previous one's.
                        title = ""; desc = ""
                    }
                    "title", "desc" -> field = parser.name
                }
                // Text is appended because the parser may split one element's text across several
                // TEXT events. Clearing field on the closing tag keeps text from other elements
                // out.
                XmlPullParser.TEXT -> when (field) {
                    "title" -> title += parser.text
                    "desc" -> desc += parser.text
                }
                XmlPullParser.END_TAG -> when (parser.name) {
                    "title", "desc" -> field = ""
                    "programme" -> {
                        if (epgId.isNotEmpty() && end > from && end > start && title.isNotBlank()) {
                            out.add(EpgProgram(epgId, start, end, title.trim(), cleanDesc(desc)))
                        }
                    }
                }
                XmlPullParser.END_DOCUMENT -> break
            }
        }
        return out
    }

    private fun cleanDesc(d: String): String {
        val t = d.trim()
        if (t.isEmpty() || t.equals("No Description Info", true)) return ""
        // Collapses whitespace runs to one space and caps the result at 300 characters.
        return t.replace(Regex("\\s+"), " ").take(300)
    }

    private fun writeIndex(cache: File, list: List<EpgProgram>) {
        // Writing to a temporary file and then replacing the cache keeps a half-written index from
        // ever being read. On failure the temp file is removed and the error goes to download's
        // runCatching.
        val tmp = File(cache.parentFile, cache.name + ".tmp")
        tmp.bufferedWriter().use { w ->
            list.forEach { p ->
                w.append(clean(p.epgId)).append('\t')
                    .append(p.start.toString()).append('\t')
                    .append(p.end.toString()).append('\t')
                    .append(clean(p.title)).append('\t')
                    .append(clean(p.description)).append('\n')
            }
        }
        try {
            replaceFile(tmp, cache)
        } catch (e: IOException) {
            tmp.delete()
            throw e
        }
    }

    private fun readIndex(cache: File): List<EpgProgram> {
        val out = ArrayList<EpgProgram>(40000)
        cache.bufferedReader().useLines { lines ->
            lines.forEach { line ->
                val f = line.split('\t')
                if (f.size >= 5) {
                    out.add(EpgProgram(f[0], f[1].toLong(), f[2].toLong(), f[3], f[4]))
                }
            }
        }
        return out
    }

    /**
     * Tabs and newlines separate fields and records in the index, so they become spaces.
     */
    private fun clean(s: String) = s.replace('\t', ' ').replace('\n', ' ')

    private fun parseTime(fmt: SimpleDateFormat, s: String?): Long {
        if (s == null) return 0L
        // Missing or unparsable timestamps become 0, which then fails the end checks in parse.
        return runCatching { fmt.parse(s.trim())!!.time }.getOrDefault(0L)
    }

    companion object {
        /**
         * Twelve hours in milliseconds, the age limit of the index file.
         */
        private const val EPG_TTL = 12 * 60 * 60 * 1000L
        /**
         * Eight days in milliseconds, how far back ended programmes are kept.
         */
        private const val REPLAY_WINDOW = 8 * 24 * 60 * 60 * 1000L
    }
}
