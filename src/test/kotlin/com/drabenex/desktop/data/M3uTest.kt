/*
 * Checks M3u.parse on M3U, PLS and XSPF input, with a byte-order mark and with gzip. It also
 * checks how entries are split into channels, movies and series episodes, and which defaults fill
 * missing attributes.
 */
package com.drabenex.desktop.data

import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class M3uTest {

    private fun parse(text: String) = M3u.parse(text.byteInputStream())

    @Test
    fun `M3U entries become channels, movies and series episodes`() {
        val p = parse("\uFEFF" + """
            |#EXTM3U url-tvg="http://g/a.xml,http://g/b.xml"
            |#EXTINF:-1 tvg-id="one.tv" tvg-chno="7" tvg-logo="http://l/1.png" group-title="News;Sport" catchup="append" catchup-days="2" catchup-source="?utc={utc}",One TV
            |http://s/live/u/p/101.ts
            |#EXTINF:-1 radio="true" catchup="shift" timeshift="1" tvg-logo="logo.png",Wave FM
            |#EXTGRP:Music
            |http://s/radio/wave
            |#EXTINF:-1 group-title="Films",Big Film (2019)
            |http://s/movie/u/p/301.mkv
            |#EXTINF:-1 group-title="Shows",Harbour S01E02
            |http://s/x/ep2.mp4
            |#EXTINF:-1 group-title="Shows",Harbour S01E01
            |http://s/x/ep1.mp4
            |http://s/bare/stream
            """.trimMargin())
        // Of the comma-separated guide URLs, only the first is kept.
        assertEquals("http://g/a.xml", p.epgUrl)
        val (one, wave, bare) = p.channels
        // tvg-chno sets number 7 and catchup-days 2 become 48 archive hours. The ;-separated
        // groups become categoryIds, with the first as categoryId, and catchup=append turns the
        // source into +?utc={utc}.
        assertEquals(
            Channel("101", 7, "One TV", "http://l/1.png", "News", 48, false, "one.tv", listOf("News", "Sport"),
                catchupSource = "+?utc={utc}", url = "http://s/live/u/p/101.ts"),
            one,
        )
        // Wave FM is the second channel and takes number 2. Its relative logo is dropped, #EXTGRP
        // gives its category, and timeshift=1 gives 24 archive hours.
        assertEquals(listOf("2", "Wave FM", null, "Music", "24", "true", "shift"),
            listOf(wave.num.toString(), wave.name, wave.logo, wave.categoryId, wave.archiveHours.toString(), wave.radio.toString(), wave.catchupSource))
        // With no numeric id in its URL, the channel id is the URL's hash code as unsigned hex.
        assertEquals("http://s/radio/wave".hashCode().toUInt().toString(16), wave.id)
        // A bare URL with no #EXTINF takes its last path segment as its name, falls into category
        // TV and has no archive.
        assertEquals(listOf("stream", "TV", 0), listOf(bare.name, bare.categoryId, bare.archiveHours))
        // Live categories appear in first-seen order, with the fallback TV last.
        assertEquals(listOf("News", "Sport", "Music", "TV"), p.liveCategories.map { it.id })
        val movie = p.movies.single()
        // The id 301 and ext mkv come from the movie URL's file name, and the year comes from the
        // (2019) in the title.
        assertEquals(listOf("301", "mkv", "2019", "Films"), listOf(movie.id, movie.ext, movie.year, movie.categoryId))
        val show = p.series.single()
        assertEquals("Harbour", show.name)
        // The S01E02 and S01E01 lines group under one series named Harbour, and its episodes are
        // sorted by number although they were listed in reverse.
        assertEquals(listOf(1, 2), p.episodes.getValue(show.id).map { it.num })
        assertEquals("http://s/x/ep1.mp4", p.episodes.getValue(show.id)[0].url)
    }

    @Test
    fun `PLS and XSPF playlists, gzipped or not, are read as radio and live entries`() {
        // PLS entries are ordered by their File number, not by line order, and a missing Title
        // falls back to the file name without its extension.
        val pls = parse("[playlist]\nFile2=http://r/two.mp3\nTitle1=First\nFile1=http://r/one\nNumberOfEntries=2\n")
        assertEquals(listOf("First", "two"), pls.channels.map { it.name })
        assertTrue(pls.channels.all { it.radio && it.categoryId == "Radio" })

        val xspf = """<?xml version="1.0"?><playlist><trackList>
            <track><location>http://r/a.mp3</location><title>A &amp; B</title><album>Jazz</album><image>http://i/a.png</image></track>
            <track><title>no location</title></track>
            </trackList></playlist>"""
        // The XSPF is gzipped to show that compressed input is detected. The track without a
        // location is skipped, and album becomes the category.
        val zipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(xspf.toByteArray()) } }
        val x = M3u.parse(zipped.toByteArray().inputStream())
        assertEquals(listOf("A & B|Jazz|http://i/a.png|http://r/a.mp3"), x.channels.map { "${it.name}|${it.categoryId}|${it.logo}|${it.url}" })
    }
}
