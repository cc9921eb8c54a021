/*
 * Reads a playlist stream and turns it into live channels, movies and series episodes, each
 * grouped into categories. The stream is unzipped if it is gzip, and PLS or XSPF content is
 * rewritten as M3U text first, so every format goes through the same line parser. That parser
 * keeps the attributes and title from each #EXTINF line and applies them to the next URL line. The
 * result is one M3uPlaylist with categories in first-seen order and each show's episodes sorted.
 */
package com.drabenex.desktop.data

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * M3U parser. [parse] sniffs the stream header (gzip, PLS, XSPF, M3U); PLS and XSPF
 * are converted to M3U text before parsing.
 */
object M3u {

    fun parse(input: InputStream): M3uPlaylist {
        // The 64 KiB buffer lets mark/reset rewind over the magic bytes without touching the
        // underlying stream.
        val buffered = BufferedInputStream(input, 65536)
        // gzip (magic 1f 8b): decompress transparently.
        buffered.mark(4); val b0 = buffered.read(); val b1 = buffered.read(); buffered.reset()
        // The decompressed stream gets its own buffer, so the later mark/reset and the format
        // probe see decompressed bytes.
        val stream = if (b0 == 0x1f && b1 == 0x8b) BufferedInputStream(GZIPInputStream(buffered), 65536) else buffered

        // The mark limit is larger than the 4096-byte probe, so reset always rewinds to the first
        // byte for the chosen parser.
        stream.mark(65536)
        val probe = ByteArray(4096)
        // On empty input read returns -1, which becomes 0 here; the empty head then falls through
        // to the plain M3U branch.
        val n = stream.read(probe).coerceAtLeast(0)
        // A leading BOM or blank lines would otherwise hide a "[playlist]" or "<?xml" start.
        val head = String(probe, 0, n, Charsets.UTF_8).trimStart('\ufeff', ' ', '\t', '\r', '\n')
        stream.reset()
        return when {
            head.startsWith("[playlist]", ignoreCase = true) ->
                parseM3u(ByteArrayInputStream(fromPls(BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).readText()).toByteArray(Charsets.UTF_8)))
            (head.startsWith("<?xml", true) && head.contains("<playlist", true)) || head.startsWith("<playlist", true) ->
                parseM3u(ByteArrayInputStream(fromXspf(BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192).readText()).toByteArray(Charsets.UTF_8)))
            else -> parseM3u(stream)
        }
    }

    /** .pls -> M3U text (one station per FileN entry). */
    private fun fromPls(text: String): String {
        // Entries are keyed by their number, so Title2 pairs with File2 whatever their order; a
        // repeated number keeps the last value.
        val files = HashMap<Int, String>(); val titles = HashMap<Int, String>()
        text.lineSequence().map { it.trim() }.forEach { line ->
            val m = Regex("^(File|Title)(\\d+)\\s*=\\s*(.*)$", RegexOption.IGNORE_CASE).find(line) ?: return@forEach
            // Numbers too large for Int are skipped instead of throwing.
            val i = m.groupValues[2].toIntOrNull() ?: return@forEach
            if (m.groupValues[1].equals("File", true)) files[i] = m.groupValues[3] else titles[i] = m.groupValues[3]
        }
        return buildString {
            append("#EXTM3U\n")
            // Numeric sorting keeps File10 after File2, and a TitleN without a matching FileN is
            // never written.
            for (i in files.keys.sorted()) {
                val title = titles[i].orEmpty().ifBlank { nameFromUrl(files[i]!!) }
                append("#EXTINF:-1 radio=\"true\" group-title=\"Radio\",").append(title.replace('\n', ' ')).append('\n')
                append(files[i]).append('\n')
            }
        }
    }

    /** .xspf -> M3U text (one track per location). */
    private fun fromXspf(xml: String): String {
        val out = StringBuilder("#EXTM3U\n")
        // The lazy match with DOT_MATCHES_ALL takes each track block on its own, even when a block
        // spans several lines.
        Regex("<track>(.*?)</track>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)).findAll(xml).forEach { m ->
            val block = m.groupValues[1]
            // Tracks without a location produce no entry.
            val url = xspfTag(block, "location") ?: return@forEach
            val title = xspfTag(block, "title") ?: nameFromUrl(url)
            out.append("#EXTINF:-1")
            // Quotes are removed because the attribute pattern ends a value at the first quote.
            xspfTag(block, "image")?.let { out.append(" tvg-logo=\"").append(it.replace("\"", "")).append('"') }
            xspfTag(block, "album")?.let { out.append(" group-title=\"").append(it.replace("\"", "")).append('"') }
            out.append(',').append(title.replace('\n', ' ')).append('\n').append(url).append('\n')
        }
        return out.toString()
    }

    /**
     * Matches only the first bare opening tag of that name, trims the inner text and decodes the
     * five predefined XML entities.
     */
    private fun xspfTag(block: String, name: String): String? =
        Regex("<$name>\\s*(.*?)\\s*</$name>", setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE))
            .find(block)?.groupValues?.get(1)
            ?.replace("&lt;", "<")?.replace("&gt;", ">")
            ?.replace("&quot;", "\"")?.replace("&apos;", "'")?.replace("&amp;", "&")?.trim()

    /** Last non-empty path segment, extension stripped — a friendly stream title. */
    private fun nameFromUrl(url: String): String =
        url.substringBefore('?').trimEnd('/').substringAfterLast('/').substringBeforeLast('.').ifBlank { url }

    /**
     * Matches key="value" pairs; a value cannot contain a double quote.
     */
    private val ATTR = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")
    /**
     * For "Show Name S01E05 Pilot", group 1 is "Show Name", group 2 is "01" and group 3 is "05";
     * the lazy prefix leaves the separator characters out of the show name.
     */
    private val EPISODE = Regex("""^(.*?)[\s._\-:|]*[Ss](\d{1,2})\s*[Ee](\d{1,3})\b.*$""")
    private val TRAILING_EPISODE = Regex("""\([Ss]\d{1,2}\s*[Ee]\d{1,3}\)\s*$""")
    /**
     * For a path ending in "/movie/u/p/12345.mkv", this captures "12345".
     */
    private val XTREAM_ID = Regex("""/(\d+)\.[A-Za-z0-9]{2,4}$""")
    private val VOD_EXT = setOf("mp4", "mkv", "avi", "mov", "flv", "wmv", "m4v", "webm")

    /** Parses M3U text into live channels, movies and series with their categories. */
    private fun parseM3u(input: InputStream): M3uPlaylist {
        var epgUrl: String? = null
        val channels = ArrayList<Channel>()
        val movies = ArrayList<Movie>()
        val seriesByName = LinkedHashMap<String, Series>()
        val episodes = HashMap<String, MutableList<Episode>>()
        val liveCats = LinkedHashMap<String, Category>()
        val vodCats = LinkedHashMap<String, Category>()
        val seriesCats = LinkedHashMap<String, Category>()

        // These values carry state from an #EXTINF line to the URL line that follows it.
        var attrs = emptyMap<String, String>()
        var title = ""
        var extGroup: String? = null
        var pending = false
        var index = 0

        BufferedReader(InputStreamReader(input, Charsets.UTF_8), 8192).use { reader ->
            for (raw in reader.lineSequence()) {
                // Removes a BOM at the start of the first line, which would otherwise stop #EXTM3U
                // from matching.
                val line = raw.trim().removePrefix("\uFEFF")
                if (line.isEmpty()) continue
                when {
                    line.startsWith("#EXTM3U", true) -> {
                        val header = attributes(line)
                        // Only the first address is kept when the header lists several,
                        // comma-separated.
                        epgUrl = (header["url-tvg"] ?: header["x-tvg-url"])?.split(',')?.firstOrNull()?.trim()?.ifEmpty { null }
                    }
                    line.startsWith("#EXTINF", true) -> {
                        // Clearing extGroup here means an #EXTGRP only applies if it comes after
                        // this #EXTINF.
                        attrs = attributes(line); title = displayName(line); extGroup = null; pending = true
                    }
                    line.startsWith("#EXTGRP:", true) -> extGroup = line.substringAfter(':').trim()
                    // Any other directive or comment line is ignored.
                    line.startsWith("#") -> {}
                    // After an #EXTINF, the next non-comment line is taken as the URL even without
                    // a scheme; without an #EXTINF, only lines containing "://" become entries.
                    pending || line.contains("://") -> {
                        if (!pending) { attrs = emptyMap(); title = nameFromUrl(line); extGroup = null }
                        pending = false; index++
                        val url = line
                        // A group-title of "News;Sport" gives two categories; no group gives [""],
                        // which category() turns into the type's default name, and the first entry
                        // is the primary category.
                        val groups = (attrs["group-title"] ?: extGroup ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty { listOf("") }
                        val name = title.ifBlank { attrs["tvg-name"] ?: "" }.trim()
                        val logo = attrs["tvg-logo"]?.takeIf { it.startsWith("http") }
                        val path = url.substringBefore('?').substringBefore('#')
                        val ext = path.substringAfterLast('.', "").lowercase().let { if (it.length in 2..4) it else "" }
                        val xtreamId = XTREAM_ID.find(path)?.groupValues?.get(1)
                        // Without a numeric file name, the id is the URL's hash in hex, so the
                        // same URL always gets the same id.
                        val id = xtreamId ?: url.hashCode().toUInt().toString(16)

                        // The series check runs before the movie check because episode files also
                        // carry VOD extensions.
                        val isSeries = path.contains("/series/") || (ext in VOD_EXT && EPISODE.matches(name))
                        val isMovie = path.contains("/movie/") || ext in VOD_EXT
                        if (isSeries) {
                            val m = EPISODE.find(name)
                            val showName = showName(name, m)
                            val cats = groups.map { category(seriesCats, it, "Series") }
                            // Shows are merged case-insensitively; the first episode seen sets the
                            // show's name, logo, categories and order index.
                            val show = seriesByName.getOrPut(showName.lowercase()) {
                                // The year comes from a "(2019)"-style part of the show name.
                                Series("s" + showName.lowercase().hashCode().toUInt().toString(16), showName, logo,
                                    cats.first(), 0.0, index.toLong(), null, Regex("""\((\d{4})\)""").find(showName)?.groupValues?.get(1), cats)
                            }
                            val list = episodes.getOrPut(show.id) { ArrayList() }
                            list.add(
                                Episode(
                                    id,
                                    m?.groupValues?.get(2)?.toIntOrNull() ?: 1,
                                    m?.groupValues?.get(3)?.toIntOrNull() ?: (list.size + 1),
                                    name,
                                    ext.ifEmpty { "mp4" },
                                    logo,
                                    null,
                                    null,
                                    url,
                                ),
                            )
                        } else if (isMovie) {
                            val cats = groups.map { category(vodCats, it, "Movies") }
                            movies.add(
                                Movie(id, name, logo, cats.first(), 0.0, index.toLong(), ext.ifEmpty { "mp4" }, cats,
                                    url = url, year = yearFromName(name)),
                            )
                        } else {
                            val cats = groups.map { category(liveCats, it, "TV") }
                            // Catch-up days are converted to hours, so catchup-days="7" gives
                            // archiveHours 168.
                            val days = (attrs["catchup-days"] ?: attrs["timeshift"] ?: attrs["tvg-rec"])?.toIntOrNull() ?: 0
                            val catchupType = (attrs["catchup"] ?: attrs["catchup-type"])?.lowercase()
                            val hasCatchup = days > 0 && catchupType != "disabled"
                            channels.add(
                                Channel(
                                    id = id,
                                    num = attrs["tvg-chno"]?.toIntOrNull() ?: (channels.size + 1),
                                    name = name,
                                    logo = logo,
                                    categoryId = cats.first(),
                                    archiveHours = if (hasCatchup) days * 24 else 0,
                                    radio = attrs["radio"].equals("true", true),
                                    epgId = attrs["tvg-id"]?.trim()?.ifEmpty { null },
                                    categoryIds = cats,
                                    catchupSource = if (hasCatchup) catchupTemplate(catchupType, attrs["catchup-source"]) else null,
                                    url = url,
                                ),
                            )
                        }
                    }
                }
            }
        }

        return M3uPlaylist(
            epgUrl = epgUrl,
            channels = channels,
            movies = movies,
            series = seriesByName.values.toList(),
            episodes = episodes.mapValues { it.value.sortedWith(compareBy({ e -> e.season }, { e -> e.num })) },
            liveCategories = liveCats.values.toList(),
            vodCategories = vodCats.values.toList(),
            seriesCategories = seriesCats.values.toList(),
        )
    }

    /** Normalizes the catchup attributes to a single template string. */
    private fun catchupTemplate(type: String?, source: String?): String? = when {
        // With no source, "shift" and "flussonic" keep their type name and any other type,
        // including none, gives "".
        source.isNullOrBlank() -> if (type == "shift" || type == "flussonic") type else ""
        // For the append type, the source is marked with a leading "+".
        type == "append" -> "+$source"
        else -> source
    }

    private fun showName(name: String, m: MatchResult?): String {
        if (m == null) return name
        // For "Show - Pilot (S01E02)", the episode pattern's prefix would be "Show - Pilot (";
        // taking the text before " - " gives "Show".
        if (TRAILING_EPISODE.containsMatchIn(name) && name.contains(" - ")) return name.substringBefore(" - ").trim()
        // Strips separators and an opening bracket left at the end of the lazy prefix, falling
        // back to the full name if nothing remains.
        val base = m.groupValues[1].trim().trimEnd('-', ':', '|', '.', '(').trim()
        return base.ifEmpty { name }
    }

    /**
     * The category id and name are both the group text, or the fallback for an empty group; each
     * is registered once per map.
     */
    private fun category(map: MutableMap<String, Category>, group: String, fallback: String): String {
        val key = group.ifEmpty { fallback }
        map.getOrPut(key) { Category(key, key) }
        return key
    }

    private fun attributes(line: String): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        // Keys are lowercased so lookups ignore case; if a key appears twice, the later value
        // wins.
        ATTR.findAll(line).forEach { out[it.groupValues[1].lowercase()] = it.groupValues[2] }
        return out
    }

    /**
     * The display name is the text after the first comma outside quotes, so a value like
     * group-title="A,B" does not split it; a line with no such comma gives "".
     */
    private fun displayName(line: String): String {
        var quoted = false
        for (i in line.indices) {
            when (line[i]) {
                '"' -> quoted = !quoted
                ',' -> if (!quoted) return line.substring(i + 1).trim()
            }
        }
        return ""
    }
}
