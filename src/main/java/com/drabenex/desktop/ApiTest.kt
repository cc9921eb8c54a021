/*
 * Runs a headless end-to-end test of the Xtream client against the server named in LARATV_TEST_*
 * environment variables. It saves and activates a test account, then calls login, catalogue, EPG,
 * stream, catchup and detail endpoints in order. Each result is printed as an OK or FAIL line, and
 * every failure bumps a shared counter that sets the exit code. Later steps reuse earlier results,
 * such as the first channel or first movie, and fall back to empty lists when a step threw.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.data.Credentials
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.ui.screens.radioCategoryIds
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking

/** Headless end-to-end check against a real server. */
fun apiTest(): Unit = runBlocking {
    // Shared by check and step; decides the final exit code.
    var fails = 0
    fun check(name: String, ok: Boolean, info: Any? = "") {
        println((if (ok) "OK   " else "FAIL ") + "$name $info")
        if (!ok) fails++
    }
    // Any thrown error becomes a FAIL line and a null result, so the run keeps going with empty
    // defaults instead of aborting.
    suspend fun <T> step(name: String, block: suspend () -> T): T? = try { block() }
        catch (e: Throwable) { check(name, false, "${e::class.simpleName}: ${e.message}"); null }

    val server = System.getenv("LARATV_TEST_SERVER") ?: run {
        println("LARATV_TEST_SERVER is not set")
        exitProcess(1)
    }
    // Defaults to LARATV; an unknown kind makes valueOf throw before any request is made.
    val kind = AccountKind.valueOf((System.getenv("LARATV_TEST_KIND") ?: "laratv").uppercase())
    val user = System.getenv("LARATV_TEST_USER") ?: ""
    val pass = System.getenv("LARATV_TEST_PASS") ?: ""
    val epg = System.getenv("LARATV_TEST_EPG")?.takeIf { it.isNotBlank() }
    val creds = Credentials(server, user, pass, kind, epg)
    // Registers and activates the account and publishes the client on Session, so code reading
    // that shared state sees this test connection.
    val acc = Store.saveAccount(null, "test", creds)
    Store.activeAccountId = acc.id
    val api = XtreamApi(creds, Store.liveFormat)
    Session.api = api

    val t0 = System.currentTimeMillis()
    val info = step("login") { api.login() }
    // The reported time covers the info call only.
    check("login", info != null, "kind=${api.kind} status=${info?.status} tz=${info?.timezone} screens=${api.getMaxScreens()} (${System.currentTimeMillis() - t0} ms)")

    val cats = step("liveCategories") { api.liveCategories() } ?: emptyList()
    check("liveCategories", cats.isNotEmpty(), cats.size)
    val channels = step("channels") { api.channels() } ?: emptyList()
    val radio = channels.count { it.radio }
    val withArchive = channels.count { it.hasArchive }
    val multiCat = channels.count { it.categoryIds.size > 1 }
    check("channels", channels.isNotEmpty(), "${channels.size} (radio $radio, archive $withArchive, multi-cat $multiCat)")
    val catIds = cats.map { it.id }.toSet()
    // Lists category ids that channels reference but the category list lacks; blank ids are
    // ignored here and counted on the next lines.
    val orphans = channels.flatMap { it.categoryIds }.filter { it.isNotEmpty() && it !in catIds }.toSet()
    check("channel categories known", orphans.isEmpty(), orphans.take(5))
    val noCategory = channels.count { if (it.categoryIds.isEmpty()) true else it.categoryIds.all { id -> id.isBlank() } }
    // Passes while under 10% of channels lack a category: with 1000 channels, 99 pass (990 < 1000)
    // but 100 fail (1000 < 1000 is false); with no channels, coerceAtLeast(1) makes 0 < 1 pass.
    check("channels have a category", noCategory * 10 < channels.size.coerceAtLeast(1), "$noCategory without category")
    val radioCategories = radioCategoryIds(cats, channels)
    // A channel counts as TV unless it is flagged radio or all of its categories are radio
    // categories.
    val tvChannels = channels.filter { !it.radio && !it.allCategoriesIn(radioCategories) }
    check(
        "tv channels (not radio)",
        tvChannels.isNotEmpty(),
        "tv=${tvChannels.size} radioCats=${radioCategories.size} sample=${channels.firstOrNull()?.let { "${it.categoryId}|${it.categoryIds}" }}",
    )

    val movies = step("movies") { api.movies() } ?: emptyList()
    // Always OK; an empty catalogue is accepted and only the count is shown.
    check("movies", true, movies.size)
    val series = step("series") { api.series() } ?: emptyList()
    check("series", true, series.size)
    // The results are discarded, so only a thrown error registers here.
    step("vod/series categories") { api.vodCategories(); api.seriesCategories() }

    val ch = channels.firstOrNull { !it.radio }
    if (ch != null) {
        val short = step("shortEpg") { api.shortEpg(ch) } ?: emptyList()
        check("shortEpg ${ch.name}", true, "${short.size} ${short.firstOrNull()?.title ?: ""}")
        val full = step("fullEpg") { api.fullEpg(ch) }
        check("fullEpg ${ch.name}", full != null, full?.size)
        val url = api.play(ch).url
        val bytes = step("live stream") { readStreamBytes(url) } ?: 0
        // The 32-character alphanumeric path segment and the password are masked so the printed
        // URL does not expose credentials.
        check("live stream ${ch.name}", bytes > 0, "${bytes} B ${url.replace(Regex("/[A-Za-z0-9]{32}/"), "/<key>/").replace(creds.password.ifEmpty { "\u0000" }, "***")}")
        if (ch.hasArchive) {
            // Picks the latest programme that has already ended and can be replayed; the catchup
            // check is skipped if there is none.
            val past = (full ?: emptyList()).lastOrNull { ch.canReplay(it) && it.end < System.currentTimeMillis() }
            if (past != null) check("catchup url", api.catchup(ch, past).url.isNotBlank())
        }
    }
    val rch = channels.firstOrNull { it.radio }
    if (rch != null) {
        val rbytes = step("radio stream") { readPlayBytes(api, rch) } ?: 0
        check("radio stream ${rch.name}", rbytes > 0, rbytes)
    }
    movies.firstOrNull()?.let { m ->
        val mi = step("movieInfo") { api.movieInfo(m.id) }
        check("movieInfo ${m.name}", mi != null, "plot=${mi?.plot?.take(40)}")
    }
    series.firstOrNull()?.let { s ->
        val si = step("seriesInfo") { api.seriesInfo(s.id) }
        val eps = si?.seasons?.values?.flatten() ?: emptyList()
        check("seriesInfo ${s.name}", si != null && eps.isNotEmpty(), "seasons=${si?.seasons?.keys} eps=${eps.size}")
        eps.firstOrNull()?.let { e ->
            val u = api.play(s, e).url
            check("episode url", u.startsWith("http"))
        }
    }
    if (api.isLaraTv) {
        val r = step("serverRails") { api.serverRails() }
        check("serverRails", r != null, r?.joinToString { "${it.key}:${it.ids.size}" })
        // Logs OK only when the call returned without throwing.
        step("checkSession") { api.checkSession() }?.let { check("checkSession", true) }
        // fresh client re-login using the saved session
        val probe = XtreamApi(creds, Store.liveFormat)
        val after = step("refreshLogin (saved session)") { probe.refreshLogin() }
        check("refreshLogin (saved session)", after != null, after?.status)
    }
    // Flushed first because exitProcess ends the JVM right away; exit code 2 means failed checks,
    // while code 1 is used only when the server variable is missing.
    Store.flush()
    val msg = if (fails == 0) "ALL OK" else "FAILURES: $fails"
    println(msg)
    exitProcess(if (fails == 0) 0 else 2)
}
