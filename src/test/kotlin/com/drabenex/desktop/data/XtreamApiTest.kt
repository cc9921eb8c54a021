/*
 * Runs XtreamApi against the StandInPanel server. It covers login, the category lists, channels,
 * movies and series with their details, the short and full EPG, the XMLTV index, catch-up URLs,
 * M3U accounts and the on-disk catalog cache. Instances built from the same credentials share one
 * disk directory, so the @BeforeEach hook clears it and each test starts by downloading. The time
 * checks compare against now, which reads the clock again on every access.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.readStreamBytes
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The client's jobs against the stand-in panel (stubs/panel), as an Xtream and as an M3U account. */
class XtreamApiTest {

    private val base get() = StandInPanel.base
    private val creds get() = StandInPanel.creds()
    /**
     * A playlist URL in m3u_plus form on the same panel. The M3U test gets all 11 channels, 6
     * movies and 3 series from this one address.
     */
    private val playlistUrl get() = "$base/get.php?username=demo&password=demo123&type=m3u_plus&output=ts"
    /**
     * A getter rather than a stored value, so each EPG assertion compares against the clock at the
     * moment it runs, not at construction.
     */
    private val now get() = System.currentTimeMillis()

    /**
     * Clearing through a new instance works because the cache lives in a directory tied to the
     * credentials, not to the instance.
     */
    @BeforeEach
    fun dropDiskCache() = XtreamApi(creds).clearCache()

    /**
     * Blocks on readStreamBytes. The tests only require a positive result, meaning the URL
     * delivered some data.
     */
    private fun bytes(url: String) = runBlocking { readStreamBytes(url) }

    @Test
    fun `login reads the account and refuses wrong or inactive ones`() = runBlocking {
        val api = XtreamApi(creds)
        val info = api.login()
        // login both returns the account and stores that same object in api.account.
        assertSame(info, api.account)
        assertEquals("Active", info.status)
        assertEquals("4", info.maxConnections)
        // getMaxScreens turns the string "4" from maxConnections into the number 4.
        assertEquals(4, api.getMaxScreens())
        assertTrue(info.expDate!! > now)
        assertEquals("Europe/Berlin", info.timezone)
        // serverTz comes from the timezone reported at login. The catch-up test needs it to format
        // start times.
        assertEquals("Europe/Berlin", api.serverTz.id)
        // A wrong password and an expired account both surface as LoginRejected instead of a
        // returned account.
        assertThrows<LoginRejected> { runBlocking { XtreamApi(Credentials(base, "demo", "wrong")).login() } }
        assertThrows<LoginRejected> { runBlocking { XtreamApi(Credentials(base, "expired", "expired123")).login() } }
        // The last expression of runBlocking is its result. Without Unit the test method would
        // return the exception from assertThrows instead of Unit.
        Unit
    }

    @Test
    fun `category loaders list the panel's categories`() = runBlocking {
        val api = XtreamApi(creds)
        assertEquals(listOf("News", "Documentary", "Kids", "Sports", "For Adults", "Radio"), api.liveCategories().map { it.name })
        assertEquals(Category("10", "Action"), api.vodCategories().first())
        assertEquals(listOf("20", "21", "22"), api.seriesCategories().map { it.id })
    }

    @Test
    fun `channels carry number, archive, radio, guide id and categories, and play`() = runBlocking {
        val api = XtreamApi(creds)
        val channels = api.channels()
        // Channel numbers run 1 to 11 in list order.
        assertEquals((1..11).toList(), channels.map { it.num })
        val byId = channels.associateBy { it.id }
        // The archive depth per channel in hours: 72 for 101, 2 for 102.
        assertEquals(72, byId.getValue("101").archiveHours)
        assertEquals(2, byId.getValue("102").archiveHours)
        // A channel in several categories keeps all their ids.
        assertEquals(listOf("1", "2"), byId.getValue("102").categoryIds)
        assertEquals("harbour.news", byId.getValue("101").epgId)
        // Only channels 201, 202 and 203 are flagged as radio.
        assertEquals(listOf("201", "202", "203"), channels.filter { it.radio }.map { it.id })
        assertTrue(bytes(api.play(byId.getValue("101")).url) > 0)
    }

    @Test
    fun `movies come with their fields and play`() = runBlocking {
        val api = XtreamApi(creds)
        val movies = api.movies()
        assertEquals(6, movies.size)
        val m = movies.first { it.id == "302" }
        // ext, year and the primary categoryId stay strings as the panel sends them.
        assertEquals(listOf("mkv", "2021", "10"), listOf(m.ext, m.year, m.categoryId))
        // categoryIds holds every category of the movie, and the primary one is among them.
        assertEquals(listOf("10", "11"), m.categoryIds)
        assertEquals(8.1, m.rating)
        assertTrue(bytes(api.play(m).url) > 0)
    }

    @Test
    fun `series come with their fields`() = runBlocking {
        val series = XtreamApi(creds).series()
        assertEquals(listOf("Lighthouse Keepers", "Office Plants", "Pebble and Friends"), series.map { it.name })
        assertEquals(listOf("2020", "20"), series[0].let { listOf(it.year, it.categoryId) })
        assertTrue(series[0].cover!!.startsWith("http"))
    }

    @Test
    fun `movie and series info give details, seasons and playable episodes`() = runBlocking {
        val api = XtreamApi(creds)
        val movie = api.movieInfo("301")
        assertEquals("A harbour master keeps the lights on through one long winter.", movie.plot)
        assertEquals(listOf("2019", "01:44:00", "Ireland", "12"), listOf(movie.year, movie.duration, movie.country, movie.age))
        assertTrue(movie.backdrop!!.startsWith("http"))
        val info = api.seriesInfo("401")
        // Seasons are keyed by number, in ascending order.
        assertEquals(listOf(1, 2), info.seasons.keys.toList())
        assertEquals(listOf("The First Light", "Fog", "Supply Boat"), info.seasons.getValue(1).map { it.title })
        assertEquals(listOf(1, 2, 3), info.seasons.getValue(1).map { it.num })
        val show = api.series().first { it.id == "401" }
        // Playing an episode takes both the show and the episode.
        assertTrue(bytes(api.play(show, info.seasons.getValue(2).first()).url) > 0)
    }

    @Test
    fun `short and full EPG decode the listings, the full one with archive marks`() = runBlocking {
        val api = XtreamApi(creds)
        val ch = api.channels().first { it.id == "101" }
        val short = api.shortEpg(ch)
        assertEquals(6, short.size)
        // The first entry of the short guide is the programme airing now.
        assertTrue(short[0].isNow())
        assertTrue(short[0].description.endsWith("on Harbour News."), short[0].description)
        val full = api.fullEpg(ch)
        // The full guide reaches more than 70 hours back and more than 30 hours ahead, which
        // covers channel 101's 72-hour archive.
        assertTrue(full.first().start < now - 70 * 3_600_000L && full.last().end > now + 30 * 3_600_000L)
        // Programmes that have ended no more than archiveHours back. For 101 that is 72 ×
        // 3,600,000 = 259,200,000 ms before now.
        val replayable = full.filter { it.end <= now && it.start >= now - ch.archiveHours * 3_600_000L }
        assertTrue(replayable.size > 60 && replayable.all { it.hasArchive })
        // Nothing that has not started yet can be marked as in the archive.
        assertTrue(full.filter { it.start > now }.none { it.hasArchive })
    }

    @Test
    fun `the XMLTV index serves a channel's guide and the search, and is kept on disk`() = runBlocking {
        val api = XtreamApi(creds)
        val channels = api.channels()
        // The index is keyed by the XMLTV channel id, not by the stream id.
        val guide = api.epgIndex.forChannel("nature.world")
        assertTrue(guide.size > 100 && guide.all { it.epgId == "nature.world" })
        // The lowercase query still finds "Deep Blue", so the search ignores case.
        val hits = api.epgIndex.search("deep blue", channels)
        assertTrue(hits.isNotEmpty() && hits.all { it.program.title == "Deep Blue" })
        // Past programmes only on channels whose archive can replay them.
        assertTrue(hits.filter { it.program.end <= now }.all { it.channel.hasArchive })
        // Building the index writes epg_index.tsv into the account's disk directory.
        assertTrue(File(api.diskDir, "epg_index.tsv").isFile)
        // This instance's base is not the panel, so an index built over api.diskDir can only load
        // its entries from the file written above.
        val offline = XtreamApi(Credentials("http://127.0.0.1:9", "demo", "demo123"))
        assertEquals(api.epgIndex.load().size, EpgIndex(offline, api.diskDir).load().size)
    }

    @Test
    fun `catch-up of a past programme plays from the panel's timeshift`() = runBlocking {
        val api = XtreamApi(creds)
        // Log in first so serverTz holds the panel's zone. The start time in the catch-up URL is
        // written in that zone.
        api.login()
        val ch = api.channels().first { it.id == "101" }
        // The most recent ended programme that the channel can replay.
        val past = api.fullEpg(ch).last { ch.canReplay(it) && it.end < now }
        val url = api.catchup(ch, past).url
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm").apply { timeZone = TimeZone.getTimeZone("Europe/Berlin") }
        // The start is written as yyyy-MM-dd:HH-mm in Europe/Berlin. For example, a winter start
        // at 13:30 UTC is written as 14-30.
        assertEquals("$base/timeshift/demo/demo123/60/${start.format(Date(past.start))}/101.ts", url)
        assertTrue(bytes(url) > 0)
    }

    @Test
    fun `an M3U account loads the playlist by URL or from an imported file`() = runBlocking {
        // An M3U account carries the playlist URL where the base goes, with an empty username and
        // password.
        val api = XtreamApi(Credentials(playlistUrl, "", "", AccountKind.M3U))
        api.login()
        // m3uUrl appends the device id as the uuid parameter.
        assertTrue(api.m3uUrl().endsWith("&uuid=${Store.deviceId}"))
        assertEquals(listOf(11, 6, 3), listOf(api.channels().size, api.movies().size, api.series().size))
        val show = api.series().first { it.name == "Lighthouse Keepers" }
        // The playlist groups Lighthouse Keepers into two seasons of 3 and 2 episodes, the same as
        // the Xtream seriesInfo above.
        assertEquals(listOf(3, 2), api.seriesInfo(show.id).seasons.values.map { it.size })
        // The XMLTV address is derived from the playlist's panel.
        assertTrue(api.xmltvUrl().startsWith("$base/xmltv.php?"))
        assertTrue(bytes(api.play(api.channels().first()).url) > 0)

        val file = File.createTempFile("panel", ".m3u").apply { deleteOnExit() }
        Http.download(playlistUrl, file)
        // LocalPlaylist.import turns the downloaded file into something that can stand where the
        // playlist URL goes.
        val local = XtreamApi(Credentials(LocalPlaylist.import(file), "", "", AccountKind.M3U))
        // For an imported file, the account's username is the file name without ".m3u".
        assertEquals(file.name.removeSuffix(".m3u"), local.login().username)
        assertEquals(api.channels(), local.channels())
    }

    @Test
    fun `catalogs come from disk, stale ones are refreshed and empty ones refetched`() = runBlocking {
        // Fills the disk cache with the panel's channel list.
        XtreamApi(creds).channels()
        val file = File(XtreamApi(creds).diskDir, "get_live_streams.json")
        file.writeText("""[{"stream_id":"9","name":"On disk"}]""")
        // A fresh cache file is served from disk without asking the panel, so the hand-written
        // single channel comes back.
        assertEquals(listOf("On disk"), XtreamApi(creds).channels().map { it.name })
        // Backdating by 48 hours makes the copy stale.
        file.setLastModified(now - 48 * 3_600_000L)
        // A stale copy is still returned at once. The download runs in the background.
        assertEquals(listOf("On disk"), XtreamApi(creds).channels().map { it.name })
        val deadline = now + 10_000
        // Polls for up to 10 seconds until the background refresh has rewritten the file.
        while (!file.readText().contains("Harbour News") && now < deadline) Thread.sleep(100)
        assertTrue(file.readText().contains("Harbour News"), "the stale copy is downloaded again")
        // A caller that resumes after the background refresh keeps the refreshed list.
        file.writeText("""[{"stream_id":"9","name":"On disk"}]""")
        file.setLastModified(now - 48 * 3_600_000L)
        val api = XtreamApi(creds)
        // Runs each resumption on a new thread after 2 seconds. The caller therefore resumes only
        // after the background refresh has finished.
        val late = object : CoroutineDispatcher() {
            override fun dispatch(context: CoroutineContext, block: Runnable) = thread { Thread.sleep(2_000); block.run() }.let {}
        }
        withContext(late) { api.channels() }
        // The list the caller returned with must not overwrite the refreshed 11 channels.
        StandInPanel.await("the refreshed list is kept") { runBlocking { api.channels().size } == 11 }
        // An empty list on disk counts as missing and is fetched again, which gives 11 channels.
        file.writeText("[]")
        assertEquals(11, XtreamApi(creds).channels().size)
    }
}
