package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.readStreamBytes
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The LARATV account kind's jobs against the stand-in backend (stubs/backend), through XtreamApi. */
class LaraAccountTest {

    companion object {
        /**
         * Every backend process started, all destroyed together in stopBackends.
         */
        private val backends = mutableListOf<Process>()
        private lateinit var base: String
        private lateinit var legacyBase: String
        /**
         * The account that was active before the tests, restored in stopBackends.
         */
        private var account: String? = null

        /**
         * Starts a backend on port 0 and returns a reader for its address rather than the address
         * itself, so both processes can start before either is waited on. The reader blocks on the
         * first stdout line and keeps the text after " on ".
         */
        private fun start(vararg args: String): () -> String {
            val p = ProcessBuilder("python3", "stubs/backend/backend.py", "--port", "0", *args)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { backends += it }
            return { (p.inputStream.bufferedReader().readLine() ?: error("the backend did not start")).substringAfter(" on ").trim() }
        }

        @JvmStatic
        @BeforeAll
        fun startBackends() {
            val main = start()
            val legacy = start("--legacy-only")
            base = main()
            legacyBase = legacy()
            // Favourites and progress are kept per account: a fresh one for each run.
            account = Store.activeAccountId
            Store.activeAccountId = "lara${System.currentTimeMillis()}"
        }

        @JvmStatic
        @AfterAll
        fun stopBackends() {
            backends.forEach { it.destroy() }
            // The Store-wide sync hooks are cleared along with the processes they were talking to.
            Store.onFavoriteChanged = null
            Store.onProgressSaved = null
            Store.activeAccountId = account
        }
    }

    private val creds get() = Credentials(base, "demo", "demo123", AccountKind.LARATV)
    private val now get() = System.currentTimeMillis()

    /**
     * Every test starts from a cold disk cache, so list calls reach the backend.
     */
    @BeforeEach
    fun dropDiskCache() = XtreamApi(creds).clearCache()

    /**
     * Reads the session JSON that Store keeps for these credentials; the test fails on !! if none
     * is stored.
     */
    private fun session(c: Credentials = creds) = JSONObject(Store.laraSession(c)!!)
    /**
     * Reads a stream URL and returns a byte count, which shows the URL really serves data.
     */
    private fun bytes(url: String) = runBlocking { readStreamBytes(url) }
    /**
     * Asks the backend directly through the api's lara client, to see the server-side state.
     */
    private fun server(api: XtreamApi, path: String) = api.lara!!.getJson(path) as JSONObject
    /**
     * Polls every 100 ms for up to 10 s for effects that happen in the background, then asserts
     * one last time with the given message.
     */
    private fun await(what: String, ok: () -> Boolean) {
        val deadline = now + 10_000
        while (!ok() && now < deadline) Thread.sleep(100)
        assertTrue(ok(), what)
    }

    @Test
    fun `login takes the primary route, else the legacy one, and refuses wrong or inactive accounts`() = runBlocking {
        val api = XtreamApi(creds)
        // On the main backend login takes the primary route and fills the account fields, the
        // server time zone and the screen limit, and the session records the primary api_path.
        val info = api.login()
        assertEquals(listOf("demo", "Active", "4", "Europe/Belgrade"), listOf(info.username, info.status, info.maxConnections, info.timezone))
        assertEquals(listOf("Europe/Belgrade", 4), listOf(api.serverTz.id, api.getMaxScreens()))
        assertTrue(info.expDate!! > now)
        assertEquals("/api/laratv/v1", session().getString("api_path"))
        // The legacy-only backend makes login fall back to the older route, which is then stored
        // as api_path.
        val legacy = Credentials(legacyBase, "demo", "demo123", AccountKind.LARATV)
        assertEquals("Active", XtreamApi(legacy).login().status)
        assertEquals("/api/player/v1", session(legacy).getString("api_path"))
        // A wrong password and an inactive account both raise LoginRejected.
        assertThrows<LoginRejected> { runBlocking { XtreamApi(creds.copy(password = "wrong")).login() } }
        assertThrows<LoginRejected> { runBlocking { XtreamApi(Credentials(base, "expired", "expired123", AccountKind.LARATV)).login() } }
        Unit
    }

    @Test
    fun `a saved session is refreshed from the config without a new login`() = runBlocking {
        XtreamApi(creds).login()
        // refreshLogin leaves the stored token unchanged, which shows that no new login took
        // place.
        val token = session().getString("token")
        assertEquals("Active", XtreamApi(creds).refreshLogin().status)
        assertEquals(token, session().getString("token"))
    }

    @Test
    fun `categories keep radio ids apart from live ones, with or without a disk cache`() = runBlocking {
        val api = XtreamApi(creds)
        // Radio category ids carry an r: prefix, so they cannot clash with live ids 1 and 2.
        assertEquals(listOf("1", "2", "3", "4", "5", "r:1", "r:2"), api.liveCategories().map { it.id })
        assertEquals("Pop and Rock", api.liveCategories().first { it.id == "r:1" }.name)
        assertEquals(listOf("Action", "Drama", "Comedy", "Documentaries"), api.vodCategories().map { it.name })
        assertEquals(listOf("1", "2", "3"), api.seriesCategories().map { it.id })
        val dir = AppCache.dir
        try {
            // With no cache folder the categories still load, straight from the backend.
            AppCache.dir = null
            assertEquals(listOf("Action", "Drama", "Comedy", "Documentaries"), XtreamApi(creds).vodCategories().map { it.name })
        } finally {
            AppCache.dir = dir
        }
    }

    @Test
    fun `channels put radio after TV with archive, guide id, categories and order`() = runBlocking {
        val channels = XtreamApi(creds).channels()
        // Numbers run 1 to 10 across TV and then radio, so the two radio channels come last.
        assertEquals((1..10).toList(), channels.map { it.num })
        assertEquals(listOf("201", "202"), channels.filter { it.radio }.map { it.id })
        val byId = channels.associateBy { it.id }
        assertEquals(72, byId.getValue("101").archiveHours)
        assertEquals("harbour.news", byId.getValue("101").epgId)
        assertEquals(listOf("1", "2"), byId.getValue("102").categoryIds)
        // sort holds one number for each category id the channel is in.
        assertEquals(mapOf("1" to 2, "2" to 1), byId.getValue("102").sort)
        assertEquals(listOf("r:1"), byId.getValue("201").categoryIds)
    }

    @Test
    fun `movies and series come with their fields`() = runBlocking {
        val api = XtreamApi(creds)
        val movies = api.movies()
        assertEquals(7, movies.size)
        val m = movies.first { it.id == "302" }
        assertEquals(listOf("mkv", "2021", "1"), listOf(m.ext, m.year, m.categoryId))
        assertEquals(listOf("1", "2"), m.categoryIds)
        assertEquals(8.1, m.rating)
        val series = api.series()
        assertEquals(listOf("Lighthouse Keepers", "Office Plants", "Pebble and Friends"), series.map { it.name })
        assertTrue(series[0].cover!!.startsWith(base))
    }

    @Test
    fun `movie and series info give details and seasons`() = runBlocking {
        val api = XtreamApi(creds)
        val movie = api.movieInfo("301")
        assertEquals(listOf("2019", "1:44:00", "Ireland", "12"), listOf(movie.year, movie.duration, movie.country, movie.age))
        assertTrue(movie.backdrop!!.startsWith(base))
        val info = api.seriesInfo("401")
        assertEquals(listOf(1, 2), info.seasons.keys.toList())
        assertEquals(listOf("4101", "4102", "4103"), info.seasons.getValue(1).map { it.id })
        assertEquals("45 min", info.seasons.getValue(1)[0].duration)
    }

    @Test
    fun `the guide gives what is on now and a channel's full listing with archive marks`() = runBlocking {
        val api = XtreamApi(creds)
        val ch = api.channels().first { it.id == "101" }
        val short = api.shortEpg(ch)
        assertEquals(3, short.size)
        assertTrue(short[0].isNow())
        val full = api.fullEpg(ch)
        // The full guide reaches at least 72 h back, the archive depth, and 36 h ahead. Every
        // programme that ended inside that window is replayable, and none that is still running or
        // still to come is.
        assertTrue(full.first().start <= now - 72 * 3_600_000L && full.last().end >= now + 36 * 3_600_000L)
        assertTrue(full.filter { it.end <= now && it.start >= now - 72 * 3_600_000L }.all { it.hasArchive })
        assertTrue(full.filter { it.end > now }.none { it.hasArchive })
    }

    @Test
    fun `server rails come from both feeds without the progress rail`() = runBlocking {
        val rails = XtreamApi(creds).serverRails()
        val keys = rails.map { it.key }
        assertTrue(keys.containsAll(listOf("top_series", "new_episodes", "popular_live")), keys.toString())
        assertTrue("continue_watching" !in keys)
        assertEquals(listOf("401", "402", "403"), rails.first { it.key == "top_series" }.ids.sorted())
    }

    @Test
    fun `playback templates give working URLs, the slot URL and a fresh key`() = runBlocking {
        val api = XtreamApi(creds)
        api.login()
        val channels = api.channels()
        val tv = channels.first { it.id == "101" }
        val live = api.play(tv).url
        // A live URL carries a 32-hex key in its path, which ties it to the current login.
        assertTrue(Regex("$base/p/[0-9a-f]{32}/live/101.ts").matches(live), live)
        assertTrue(bytes(live) > 0)
        assertTrue(bytes(api.play(channels.first { it.radio }).url) > 0)
        assertTrue(bytes(api.play(api.movies().first { it.id == "302" }).url) > 0)
        val show = api.series().first { it.id == "401" }
        assertTrue(bytes(api.play(show, api.seriesInfo("401").seasons.getValue(1)[0]).url) > 0)
        val past = api.fullEpg(tv).last { tv.canReplay(it) && it.end < now }
        assertTrue(bytes(api.catchup(tv, past).url) > 0)
        // A slot URL is the plain live URL with ?slot=N appended.
        assertEquals("$live?slot=2", api.playInSlot(tv, 2))
        assertTrue(bytes(api.playInSlot(tv, 2)) > 0)
        // A new login changes the key, so the earlier live URL no longer matches, and freshUrl
        // rewrites it to the current one.
        api.login()
        assertNotEquals(live, api.play(tv).url)
        assertEquals(api.play(tv).url, api.freshUrl(live))
    }

    @Test
    fun `checkSession asks the server and logout ends the session there and here`() = runBlocking {
        val api = XtreamApi(creds)
        api.login()
        val token = session().getString("token")
        api.checkSession()
        api.logout()
        assertNull(Store.laraSession(creds))
        // The old token now gets 401 from the server, so it was ended there and not only forgotten
        // locally.
        val code = Http.request("$base/api/laratv/v1/me", headers = mapOf("Authorization" to "Bearer $token")) { c, _, _ -> c }
        assertEquals(401, code)
    }

    @Test
    fun `a revoked session is wiped, reported, and refused from then on`() = runBlocking {
        val api = XtreamApi(creds)
        api.login()
        Http.request("$base/_stub/revoke?user=demo", "POST", body = "") { c, _, _ -> assertEquals(200, c) }
        assertThrows<SessionRevoked> { runBlocking { api.movieInfo("301") } }
        assertNull(Store.laraSession(creds))
        assertEquals(tr("core_err_session_revoked"), Session.loginError)
        // This api keeps refusing, while a new XtreamApi for the same credentials can log in
        // again.
        assertThrows<SessionRevoked> { runBlocking { api.login() } }
        assertEquals("Active", XtreamApi(creds).login().status)
    }

    @Test
    fun `favourites are pulled from the server and changes are pushed to it`() = runBlocking {
        val api = XtreamApi(creds)
        api.login()
        api.attachSync()
        // attachSync pulls favourites in the background, so the test waits for them to land.
        await("the server's favourites are here") { Store.favorites("vod") == setOf("302") }
        assertEquals(setOf("101", "106", "202"), Store.favorites("live"))
        assertEquals(setOf("401"), Store.favorites("series"))
        Store.toggleFavorite("vod", "303")
        // One toggle adds the movie and the next removes it; each change is awaited in the
        // server's movie list.
        await("the new favourite is on the server") { server(api, "me/favorites").getJSONArray("movie").toList() == listOf(302, 303) }
        Store.toggleFavorite("vod", "303")
        await("the removal is on the server") { server(api, "me/favorites").getJSONArray("movie").toList() == listOf(302) }
    }

    @Test
    fun `progress is pulled from the server and saved positions are pushed in seconds`() = runBlocking {
        val api = XtreamApi(creds)
        api.login()
        api.attachSync()
        await("the server's progress is here") { Store.progress("ep:4102") != null }
        assertEquals(1_820_000L, Store.progress("vod:304")!!.position)
        assertEquals(listOf(600_000L, 2_700_000L), Store.progress("ep:4102")!!.let { listOf(it.position, it.duration) })
        fun remote() = objects(server(api, "me/progress").getJSONArray("items")).firstOrNull { it.getInt("id") == 301 }
        val movie = api.play(api.movies().first { it.id == "301" })
        Store.saveProgress(movie, 60_000, 6_240_000)
        // 60_000 ms is pushed as position_sec 60, and 6_240_000 ms as duration_sec 6240.
        await("the position is on the server") { remote()?.getInt("position_sec") == 60 }
        assertEquals(6240, remote()!!.getInt("duration_sec"))
        // Saving 5 s counts as starting over, and the item disappears from the server.
        Store.saveProgress(movie, 5_000, 6_240_000)
        await("a restart clears the server's position") { remote() == null }
    }

    @Test
    fun `a bare 404 switches the route and keeps the one that answers, an API 404 does not`() = runBlocking {
        val legacy = Credentials(legacyBase, "demo", "demo123", AccountKind.LARATV)
        XtreamApi(legacy).apply { clearCache() }.login()
        // The stored route is forced to the primary path that the legacy backend lacks. The bare
        // 404 this causes makes the call switch routes and save the one that answered.
        Store.setLaraSession(legacy, session(legacy).put("api_path", "/api/laratv/v1").toString())
        assertEquals(10, XtreamApi(legacy).channels().size)
        assertEquals("/api/player/v1", session(legacy).getString("api_path"))
        XtreamApi(creds).login()
        // An unknown movie gets a 404 from the API itself, which surfaces as HttpError and leaves
        // the stored route alone.
        assertThrows<HttpError> { runBlocking { XtreamApi(creds).movieInfo("999") } }
        assertEquals("/api/laratv/v1", session().getString("api_path"))
    }

    @Test
    fun `a refused token leads to one new login and the call goes through`() = runBlocking {
        XtreamApi(creds).login()
        // A stale token is planted; the refused call logs in once, retries, and stores a new
        // token.
        Store.setLaraSession(creds, session().put("token", "stale").toString())
        assertEquals("1:44:00", XtreamApi(creds).movieInfo("301").duration)
        assertNotEquals("stale", session().getString("token"))
    }

    @Test
    fun `a list whose ETag still matches is kept, and is downloaded again without one`() = runBlocking {
        XtreamApi(creds).movies()
        // The movie list is cached on disk as v1_movie.json, with its ETag in a side file.
        val file = File(XtreamApi(creds).diskDir, "v1_movie.json")
        file.writeText("""[{"id":"9","name":"On disk"}]""")
        // Ageing the file by 48 h makes it stale. The old list is still returned at once while
        // revalidation runs in the background, and a matching ETag only refreshes the file's
        // timestamp.
        file.setLastModified(now - 48 * 3_600_000L)
        assertEquals(listOf("On disk"), XtreamApi(creds).movies().map { it.name })
        await("the stale list is revalidated") { file.lastModified() > now - 60_000 }
        assertEquals(listOf("On disk"), XtreamApi(creds).movies().map { it.name })
        // Without the ETag file, revalidation downloads the whole list again and replaces the
        // planted one.
        File(file.path + ".etag").delete()
        file.setLastModified(now - 48 * 3_600_000L)
        XtreamApi(creds).movies()
        await("the list is downloaded again") { file.readText().contains("Iron Valley") }
    }
}
