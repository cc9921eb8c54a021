/*
 * Holds the client state for one account: it normalizes the server address, tracks the account
 * kind, account info and server time zone, and keeps in-memory, per-channel EPG and on-disk
 * caches. LaraTV accounts also get a LaraApi built from the same base and credentials, and panel
 * connection calls are forwarded to it. Shared state sits in concurrent maps, an LRU cache and
 * per-key mutexes, and two semaphores hold 6 and 4 permits for EPG work. clearCache empties all of
 * these stores together.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class XtreamApi(
    val creds: Credentials,
    var liveFormat: String = "ts",
    initialTz: String? = null,
) {
    // Local playlists keep their path as is; any other value without a scheme gets http://.
    val base: String = creds.server.trim().trimEnd('/').let {
        when {
            it.startsWith("http://") || it.startsWith("https://") -> it
            LocalPlaylist.isLocal(it) -> it
            else -> "http://$it"
        }
    }

    /**
     * Checks the raw creds.server rather than base, and is true only for M3U accounts whose server
     * value is a local path.
     */
    private val localFile: Boolean =
        creds.kind == AccountKind.M3U && LocalPlaylist.isLocal(creds.server)

    private val user = creds.username.trim()
    private val pass = creds.password.trim()

    /** Which backend this client talks to; [login] falls back to Xtream when the server isn't a Lara app. */
    @Volatile
    var kind: AccountKind = creds.kind
        internal set

    /** Non-null for LaraTV accounts. */
    internal val lara: LaraApi? =
        if (creds.kind == AccountKind.LARATV) {
            LaraApi(base, creds)
        } else null

    /** Account info; setting a non-null value notifies [ActivityPing]. */
    var account: AccountInfo? = null
        private set(value) {
            field = value
            value?.let { ActivityPing.accountChanged() }
        }

    /** The server's time zone; the device default when none is given. */
    var serverTz: TimeZone = initialTz?.let { TimeZone.getTimeZone(it) } ?: TimeZone.getDefault()
        private set

    /**
     * Values keyed by the caller; a failed load stores nothing, so the next call for that key
     * retries.
     */
    internal val cache = ConcurrentHashMap<String, Any>()
    /**
     * One Mutex per cache key, created on first miss and kept afterwards.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    /** Per-channel EPG cache, up to 300 entries. */
    private val epgCache = LruCache<String, Pair<Long, List<EpgEntry>>>(300)

    internal val diskDir = diskDirFor(creds)

    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val epgLimiter = Semaphore(6)

    /** EPG index backed by [diskDir], created on first use. */
    val epgIndex: EpgIndex by lazy { EpgIndex(this, diskDir) }
    private val fullEpgLimiter = Semaphore(4)

    /** Shared "Now" EPG cache for every channel. */
    @Volatile
    private var nowEpg: Pair<Long, Map<String, List<EpgEntry>>>? = null
    private val nowLock = Mutex()

    /** Forwards to [LaraApi.applyPanelConnection]; no-op for other account kinds. */
    fun applyPanelConnection() { lara?.applyPanelConnection() }

    /**
     * Both checks are needed because lara is built only when the initial kind is LARATV, while
     * kind is a var that can change later.
     */
    internal fun isLara() = kind == AccountKind.LARATV && lara != null

    internal fun isM3u(): Boolean =
        kind == AccountKind.M3U

    fun clearCache() {
        cache.clear()
        epgCache.evictAll()
        // Also wipe the on-disk files and the EPG index.
        diskDir?.let { dir ->
            dir.listFiles()?.forEach { it.delete() }
        }
        // Touching the lazy epgIndex here creates it if it was never used, so clearing always
        // constructs the index.
        epgIndex.clear()
    }

    /*
     * Rebuilds the catalog in a fixed sequence, calling onStep between stages so a caller can track
     * progress.
     */
    /** Clear cache + redownload + repopulate. Reports progress by stage 0..4. Returns
     *  (channels, movies, series) counts. */
    suspend fun refreshAll(onStep: suspend (stage: Int) -> Unit = {}): Triple<Int, Int, Int> {
        clearCache()
        onStep(0)
        // Login and category failures are swallowed so the later stages still run.
        runCatching { refreshLogin() }
        onStep(1)
        runCatching { liveCategories() }
        // Unlike the other loads, a channel failure propagates and aborts the refresh before stage
        // 2 is reported.
        val ch = channels()
        onStep(2)
        runCatching { vodCategories() }
        // A failed movie or series load counts as zero rather than stopping the refresh.
        val mv = runCatching { movies() }.getOrElse { emptyList() }
        onStep(3)
        runCatching { seriesCategories() }
        val sr = runCatching { series() }.getOrElse { emptyList() }
        onStep(4)
        // Warm the EPG index on the IO dispatcher (best-effort)
        runCatching { withContext(Dispatchers.IO) { epgIndex.load() } }
        return Triple(ch.size, mv.size, sr.size)
    }

    /*
     * Wraps an account's player_api.php endpoint, plus an optional Lara session, in one client that
     * logs in and turns each backend's account JSON into AccountInfo. login and refreshLogin choose a
     * backend from kind; a NotLaraServer failure switches kind to XTREAM, so later calls go straight
     * to Xtream. Both login paths update serverTz and hand the result to account. api and obj build
     * and fetch request URLs, while cached loads each key at most once at a time and keeps the result.
     */
    /** Builds a player_api.php URL with the account credentials, an optional action and extra query parameters. */
    internal fun api(action: String? = null, vararg params: Pair<String, String>): String {
        // Only username, password and parameter values are encoded; action and keys go in as
        // given, e.g. api("get_live_streams", "category_id" to "5") ends in
        // "&action=get_live_streams&category_id=5".
        val sb = StringBuilder("$base/player_api.php?username=${enc(user)}&password=${enc(pass)}")
        if (action != null) sb.append("&action=").append(action)
        params.forEach { (k, v) -> sb.append('&').append(k).append('=').append(enc(v)) }
        return sb.toString()
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    internal fun obj(url: String, readTimeoutMs: Int = 60_000): JSONObject {
        val s = Http.get(url, readTimeoutMs).trim()
        // Any body not starting with '{' (an array, HTML, empty) gives an empty object instead of
        // throwing; a broken body that does start with '{' still throws JSONException.
        return if (s.startsWith("{")) JSONObject(s) else JSONObject()
    }

    /**
     * Fast path reads without locking; only misses serialize on the per-key mutex.
     */
    private suspend fun <T : Any> cached(key: String, load: suspend () -> T): T {
        @Suppress("UNCHECKED_CAST")
        cache[key]?.let { return it as T }
        val mutex = locks.getOrPut(key) { Mutex() }
        mutex.withLock {
            @Suppress("UNCHECKED_CAST")
            cache[key]?.let { return it as T }
            val v = withContext(Dispatchers.IO) { load() }
            // A background refresh that load started may have stored a fresher value already.
            @Suppress("UNCHECKED_CAST")
            return (cache.putIfAbsent(key, v) ?: v) as T
        }
    }

    /**
     * Logs in through the Lara, M3U or Xtream backend according to [kind].
     */
    suspend fun login(): AccountInfo = withContext(Dispatchers.IO) {
        if (isLara()) try {
            return@withContext laraAccount(lara!!.login())
        } catch (e: NotLaraServer) {
            kind = AccountKind.XTREAM   // a URL-only activation that isn't a Lara app -> treat it as Xtream
            return@withContext xtreamLogin()
        } else if (isM3u()) {
            return@withContext m3uLogin()
        } else {
            xtreamLogin()
        }
    }

    suspend fun refreshLogin(): AccountInfo = withContext(Dispatchers.IO) {
        // Refresh needs an existing Lara config; otherwise this falls through to a full login.
        if (isLara() && lara!!.config != null) try {
            return@withContext laraAccount(lara!!.refresh())
        } catch (e: NotLaraServer) {
            kind = AccountKind.XTREAM
            return@withContext xtreamLogin()
        }
        login()
    }

    internal fun laraAccount(c: LaraApi.Config): AccountInfo {
        val a = c.account
        // Any status other than "expired" or "disabled", including a missing one, counts as
        // Active.
        val status = when (a.optString("status")) {
            "expired" -> "Expired"; "disabled" -> "Disabled"; else -> "Active"
        }
        if (status != "Active") {
            throw LoginRejected(tr("core_err_account_inactive", status))
        }
        // Use the subscription's timezone when it sends one.
        c.timezone?.let { serverTz = TimeZone.getTimeZone(it) }
        // Lara times arrive in seconds and are stored in milliseconds (1700000000 becomes
        // 1700000000000); zero or absent means no date, and a null or absent max_connections shows
        // as "∞".
        return AccountInfo(
            username = a.optString("username", user),
            status = status,
            expDate = a.optLong("expires_at").takeIf { it > 0 }?.times(1000),
            createdAt = a.optLong("created_at").takeIf { it > 0 }?.times(1000),
            maxConnections = if (a.isNull("max_connections")) "∞" else a.optInt("max_connections").toString(),
            activeConnections = a.optInt("active_connections").toString(),
            isTrial = a.optBoolean("is_trial"),
            serverUrl = base,
            timezone = c.timezone,
        ).also { account = it }
    }

    private fun xtreamLogin(): AccountInfo {
        val json = try {
            JSONObject(Http.get(api()))
        } catch (e: JSONException) {
            // A non-JSON answer means the host isn't an Xtream API.
            throw IOException(tr("core_err_not_xtream"))
        }
        val ui = json.optJSONObject("user_info") ?: throw IOException(tr("core_err_bad_response"))
        // A missing auth reads as 0, so it is rejected like wrong credentials.
        if (ui.optInt("auth") != 1) throw LoginRejected(tr("core_err_bad_credentials"))
        val status = ui.optString("status")
        // An empty status is accepted and later reported as "Active".
        if (status.isNotEmpty() && !status.equals("Active", true))
            throw LoginRejected(tr("core_err_account_inactive", status))
        // Use the panel's timezone when it reports one.
        val tz = json.optJSONObject("server_info")?.optString("timezone")?.takeIf { it.isNotBlank() && it != "null" }
        // The string "null" is filtered above because some panels send it literally instead of a
        // JSON null.
        tz?.let { serverTz = TimeZone.getTimeZone(it) }
        // Xtream sends dates as numeric strings in seconds; a non-numeric value such as "null"
        // becomes no date.
        return AccountInfo(
            username = ui.optString("username", user),
            status = status.ifBlank { "Active" },
            expDate = ui.optString("exp_date").toLongOrNull()?.times(1000),
            createdAt = ui.optString("created_at").toLongOrNull()?.times(1000),
            maxConnections = ui.optString("max_connections", "?"),
            activeConnections = ui.optString("active_cons", "0"),
            isTrial = ui.optString("is_trial") == "1",
            serverUrl = base,
            timezone = tz,
        ).also { account = it }
    }

    /*
     * Loads one account's catalogs and session data for Xtream, M3U and Lara accounts, sending
     * Lara-only calls through a LaraApi that exists only for LARATV credentials. catalog() serves a
     * per-account JSON file from disk and relaunches a download in the background once it is older
     * than catalogTtl(); otherwise fetchCatalog() downloads and parses it. Results go through
     * cached(), whose "m3u" entry m3uLogin clears from the shared concurrent map. Network and file
     * work runs on the IO dispatcher, and the SupervisorJob keeps one failed background refresh from
     * cancelling the others.
     */
    /** M3U login: only "logged in" if the playlist actually has channels/movies/series. */
    private suspend fun m3uLogin(): AccountInfo {
        // Dropping both the memory entry and the saved playlist makes m3u() below produce the
        // playlist afresh.
        cache.remove("m3u")
        diskDir?.let { File(it, "playlist.m3u").delete() }
        val p = m3u()
        // When all three lists are empty the login fails and no account is set.
        if (p.channels.isEmpty() && p.movies.isEmpty() && p.series.isEmpty())
            throw EmptyPlaylist()
        return AccountInfo(
            Account("", null, creds).title, "Active", null, null, "?", "0",
            false, base, null,
        ).also { account = it }
    }

    suspend fun checkSession() = withContext(Dispatchers.IO) {
        // Only a Lara account with a loaded config makes the "me" request; other accounts return
        // without a call.
        if (isLara() && lara!!.config != null) lara.getJson("me")
    }

    suspend fun logout() {
        withContext(Dispatchers.IO) {
            if (isLara()) lara!!.logout()
        }
    }

    /** Lara accounts without a config yet: resolve the mode once (cached under "mode"). */
    private suspend fun resolveMode() {
        if (kind == AccountKind.LARATV && lara != null && lara.config == null)
            cached("mode") {
                withContext(Dispatchers.IO) { modeProbe() }
                true
            }
    }

    /** Replace the stream key in [url] with the key from the current live template. */
    fun freshUrl(url: String): String {
        if (!isLara()) return url
        // If the live template has no key, the URL is returned unchanged; otherwise every key
        // match in the URL is replaced.
        val key = STREAM_KEY.find(lara!!.config?.template("live").orEmpty())?.value ?: return url
        return STREAM_KEY.replace(url) { key }
    }

    /** Connections allowed on this account (Lara maxScreens / XC max_connections), capped 4. */
    fun getMaxScreens(): Int = (if (isLara()) lara!!.config?.maxScreens ?: 4
        else account?.maxConnections?.toIntOrNull()?.takeIf { it > 0 } ?: 4).coerceIn(1, 4)

    val isLaraTv: Boolean get() = isLara()

    // ── Catalog: persistent disk cache + stale-while-revalidate ─────────────

    private suspend fun <T> catalog(
        key: String,
        name: String,
        download: (File) -> Unit,
        parse: (List<Map<String, String>>) -> List<T>,
    ): List<T> = cached(key) {
        val file = diskDir?.let {
            it.mkdirs()
            File(it, "$name.json")
        }
        val disk = file?.takeIf { it.exists() }
            ?.let { f -> runCatching { f.inputStream().use { parse(JsonRows.read(it)) } }.getOrNull() }
            // An empty catalog on disk is only served in Lara mode.
            ?.takeIf { it.isNotEmpty() || isLara() }

        if (disk != null) {
            // Stale → revalidate in background, serve disk now.
            if (file != null && System.currentTimeMillis() - file.lastModified() > catalogTtl())
                background.launch { catalogRefresh(key, file, download, parse) }
            return@cached disk
        }
        // Reached when the file is missing, unreadable, or empty outside Lara mode, so any bad
        // copy is removed before downloading.
        file?.delete()

        fetchCatalog(file, download, parse)
    }

    internal fun <T> fetchCatalog(
        file: File?,
        download: (File) -> Unit,
        parse: (List<Map<String, String>>) -> List<T>,
    ): List<T> {
        // With no disk directory, a temp file holds the download and is deleted after parsing.
        val target = file ?: File.createTempFile("catalog", ".json")
        download(target)
        val rows = target.inputStream().use { parse(JsonRows.read(it)) }
        // Keep the file only for a non-empty catalog (or any reply in Lara mode).
        if (file == null || (rows.isEmpty() && !isLara())) target.delete()
        return rows
    }

    private fun xtream(action: String): (File) -> Unit = { Http.download(api(action), it) }
    private fun laraList(path: String): (File) -> Unit = { lara!!.downloadList(path, it) }

    // ── Categories ──────────────────────────────────────────────────────────

    internal fun categoryRows(rows: List<Map<String, String>>): List<Category> =
        rows.map { Category(it["category_id"] ?: "", it["category_name"] ?: "") }

    private suspend fun laraCategories(): Map<String, List<Category>> =
        cached("cat_v1") { laraCategoriesLoad() }

    /*
     * Loads category and channel lists from one of three backends: the Lara service, an M3U playlist,
     * or an Xtream-style API. Each public loader calls resolveMode before checking isLara and isM3u,
     * so those checks see the resolved mode. The Xtream branches go through catalog, which takes a
     * cache key, an action name, a downloader built by xtream, and a parser that turns raw string rows
     * into model objects. Radio ids round-trip through the "r:" prefix, which radioKey adds and
     * laraSharedRadioIds strips.
     */
    // Ids of the Lara radio categories, without their "r:" prefix.
    internal suspend fun laraSharedRadioIds(): Set<String> =
        laraCategories()["radio"].orEmpty().mapNotNullTo(HashSet<String>()) { c ->
            c.id.removePrefix(RADIO_KEY).takeIf { c.id.startsWith(RADIO_KEY) }
        }

    /**
     * Adds the prefix that laraSharedRadioIds removes, so "7" becomes "r:7".
     */
    internal fun radioKey(id: String): String = RADIO_KEY + id

    // ================= CATEGORIES =================

    suspend fun liveCategories(): List<Category> {
        resolveMode()
        // Live and radio categories are merged, and distinctBy keeps the first entry for each id,
        // so a live category wins over a radio one with the same id.
        if (isLara()) return laraCategories().let { (it["live"].orEmpty() + it["radio"].orEmpty()).distinctBy { c -> c.id } }
        if (isM3u()) return m3u().liveCategories
        // Missing category_id or category_name fields become empty strings rather than dropping
        // the row.
        return catalog("cat_live", "get_live_categories", xtream("get_live_categories")) { it.map { c -> Category(c["category_id"].orEmpty(), c["category_name"].orEmpty()) } }
    }

    suspend fun vodCategories(): List<Category> {
        resolveMode()
        if (isLara()) return laraCategories()["movie"].orEmpty()
        if (isM3u()) return m3u().vodCategories
        return catalog("cat_vod", "get_vod_categories", xtream("get_vod_categories")) { it.map { c -> Category(c["category_id"].orEmpty(), c["category_name"].orEmpty()) } }
    }

    suspend fun seriesCategories(): List<Category> {
        resolveMode()
        if (isLara()) return laraCategories()["series"].orEmpty()
        if (isM3u()) return m3u().seriesCategories
        return catalog("cat_series", "get_series_categories", xtream("get_series_categories")) { it.map { c -> Category(c["category_id"].orEmpty(), c["category_name"].orEmpty()) } }
    }

    // ================= STREAMS =================

    /**
     * Lista canali di un account in formato provider-neutral.
     *
     * Su Lara unisce i canali `live` e `radio`: le radio seguono la TV, con la
     * numerazione spostata dopo il numero piu` alto dei canali TV.
     */
    suspend fun channels(): List<Channel> {
        resolveMode()
        if (isLara()) {
            val live = catalog("v1_live", "v1_live", laraList("live")) { rows ->
                rows.map { laraChannel(it, false) }
            }
            // The shared radio ids are passed only when building radio rows through laraChannel.
            val shared = laraSharedRadioIds()
            val radio = catalog("v1_radio", "v1_radio", laraList("radio")) { rows ->
                rows.map { laraChannel(it, true, shared) }
            }
            // If the highest TV number is 250, radio 1 becomes 251; with no TV channels the offset is
            // 0.
            val offset = live.maxOfOrNull { it.num } ?: 0
            // Each list is sorted by its own numbering before concatenation, so radio always follows
            // TV.
            val mergedTv = live.sortedBy { it.num }
            val mergedRadio = radio.sortedBy { it.num }.map { it.copy(num = it.num + offset) }
            return mergedTv + mergedRadio
        }
        if (isM3u()) return m3u().channels
        // A row without a usable num gets its 1-based position, so the third row becomes 3.
        // sortedBy is stable, so rows with equal numbers keep their source order.
        return catalog("live", "get_live_streams", xtream("get_live_streams")) { rows ->
            rows.mapIndexed { i, m ->
                val cat = m["category_id"].orEmpty()
                Channel(
                    id = m["stream_id"].orEmpty(),
                    num = m["num"]?.toIntOrNull() ?: (i + 1),
                    name = m["name"].orEmpty().trim(),
                    logo = cleanUrl(m["stream_icon"]),
                    categoryId = cat,
                    archiveHours = if (m["tv_archive"] == "1") archiveHours(m["tv_archive_duration"]?.toIntOrNull() ?: 0) else 0,
                    radio = m["stream_type"]?.startsWith("radio") == true,
                    epgId = cleanText(m["epg_channel_id"]),
                    categoryIds = categoryList(cat, m["category_ids"])
                )
            }.sortedBy { it.num }
        }
    }

    /*
     * Builds Channel and Movie models from raw string maps supplied by a catalog source. movies()
     * resolves the source mode first, then takes one of three paths: Lara records from laraList, an
     * M3U playlist, or Xtream get_vod_streams records, with catalog feeding chunks to a mapping
     * lambda. Missing or unparsable fields fall back to empty strings, zero or "mp4".
     */
    /**
     * Category ids and sort keys both pass through laraChannelKey, so sort keys match
     * categoryIds; with no categories, categoryId is "" and categoryIds is listOf("").
     */
    fun laraChannel(o: Map<String, String>, radio: Boolean, sharedRadioIds: Set<String> = emptySet()): Channel {
        val cats = categoryList("", o["category_ids"]).map { laraChannelKey(radio, sharedRadioIds, it) }
        return Channel(
            id = o["id"] ?: "",
            num = o["num"]?.toIntOrNull() ?: 0,
            name = (o["name"] ?: "").trim(),
            logo = cleanUrl(o["logo"]),
            categoryId = cats.firstOrNull() ?: "",
            // archive_days converted to hours
            archiveHours = (o["archive_days"]?.toIntOrNull() ?: 0) * 24,
            radio = radio,
            epgId = cleanText(o["epg_id"]),
            categoryIds = cats.ifEmpty { listOf("") },
            sort = sortMap(o["sort"]).mapKeys { laraChannelKey(radio, sharedRadioIds, it.key) },
        )
    }

    suspend fun movies(): List<Movie> {
        // Runs before the isLara and isM3u checks, which pick the branch.
        resolveMode()
        if (isLara()) return catalog("v1_movie", "v1_movie", download = laraList("movie")) { chunk -> chunk.map { o ->
            val cats = categoryList("", o["category_ids"])
            // Year keeps the first four characters, so "2019-05-01" gives "2019"; with no year
            // field it falls back to yearFromName.
            Movie(
                id = o["id"] ?: "",
                name = (o["name"] ?: "").trim(),
                poster = cleanUrl(o["poster"]),
                categoryId = cats.firstOrNull() ?: "",
                rating = o["rating"]?.toDoubleOrNull() ?: 0.0,
                added = o["added"]?.toLongOrNull() ?: 0L,
                ext = cleanText(o["ext"]) ?: "mp4",
                categoryIds = cats.ifEmpty { listOf("") },
                sort = sortMap(o["sort"]),
                genre = cleanText(o["genre"]),
                year = cleanText(o["year"])?.take(4) ?: yearFromName(o["name"] ?: ""),
            )
        } }
        // The M3U path returns the playlist's movies directly, without catalog.
        if (isM3u()) return m3u().movies
        // The single category_id is passed to categoryList along with category_ids.
        return catalog("vod", "get_vod_streams", download = xtream("get_vod_streams")) { chunk -> chunk.map { o ->
            val cat = o["category_id"] ?: ""
            // Year comes from year, then releasedate, then release_date, whichever is first
            // present.
            Movie(
                id = o["stream_id"] ?: "",
                name = (o["name"] ?: "").trim(),
                poster = cleanUrl(o["stream_icon"]),
                categoryId = cat,
                rating = o["rating"]?.toDoubleOrNull() ?: 0.0,
                added = o["added"]?.toLongOrNull() ?: 0L,
                ext = cleanText(o["container_extension"]) ?: "mp4",
                categoryIds = categoryList(cat, o["category_ids"]),
                genre = cleanText(o["genre"]),
                year = (cleanText(o["year"]) ?: cleanText(o["releasedate"]) ?: cleanText(o["release_date"]))?.take(4) ?: yearFromName(o["name"] ?: ""),
            )
        } }
    }

    /*
     * Builds catalogue data from one of three sources: Lara, an M3U playlist or an Xtream Codes panel.
     * Each method checks isLara first, then isM3u, and otherwise falls back to Xtream API calls, so
     * all three sources end up in the same Series, MovieInfo and SeriesInfo models. List loading goes
     * through catalog, which takes two string keys, a row source and a mapper from raw rows to models.
     * Detail sheets go through cached, keyed by id, except seriesInfoFresh, which bypasses it and runs
     * on the IO dispatcher.
     */
    /**
     * Client du catalogue : selon le mode résolu, les données viennent de Lara,
     * d'une playlist M3U ou d'un panel Xtream Codes.
     */

    // ── Listes complètes ──

    suspend fun series(): List<Series> {
        // The mode is resolved before the isLara and isM3u checks below read it.
        resolveMode()
        if (isLara()) {
            return catalog("v1_series", "v1_series", laraList("series")) { rows ->
                rows.map { o ->
                    val cats = categoryList("", o["category_ids"])
                    // The arguments are positional and must follow the Series constructor's order.
                    // A missing id or name becomes an empty string, and an unparsable rating or
                    // timestamp becomes 0.0 or 0L.
                    Series(
                        o["id"] ?: "",
                        (o["name"] ?: "").trim(),
                        cleanUrl(o["cover"]),
                        // la première catégorie sert de catégorie principale
                        cats.firstOrNull() ?: "",
                        o["rating"]?.toDoubleOrNull() ?: 0.0,
                        o["updated"]?.toLongOrNull() ?: 0L,
                        cleanText(o["genre"]),
                        cleanText(o["year"]),
                        cats.ifEmpty { listOf("") },
                        sortMap(o["sort"]),
                    )
                }
            }
        }
        // Playlist series are returned as already parsed, with no row mapping.
        if (isM3u()) return m3u().series
        // The year is taken from releaseDate, or from release_date when that is blank, and cut to
        // four characters: "2019-05-03" gives "2019". Here category_id is passed to categoryList
        // as the primary category, while the Lara branch passes an empty one.
        return catalog("series", "get_series", xtream("get_series")) { rows ->
            rows.map { o ->
                val cat = o["category_id"] ?: ""
                Series(
                    o["series_id"] ?: "",
                    (o["name"] ?: "").trim(),
                    cleanUrl(o["cover"]),
                    cat,
                    o["rating"]?.toDoubleOrNull() ?: 0.0,
                    o["last_modified"]?.toLongOrNull() ?: 0L,
                    cleanText(o["genre"]),
                    (cleanText(o["releaseDate"]) ?: cleanText(o["release_date"]))?.take(4),
                    categoryList(cat, o["category_ids"]),
                )
            }
        }
    }

    // ── Fiches détaillées ──

    suspend fun movieInfo(id: String): MovieInfo = cached("vodinfo_$id") {
        // The duration is built from seconds: 5400 gives 5400/3600 = 1 and 5400/60 % 60 = 30, so
        // "1:30:00". Zero or a missing value gives null.
        if (isLara()) {
            val o = lara!!.getJson("movie/$id") as JSONObject
            return@cached MovieInfo(
                cleanText(o.optString("plot")),
                cleanText(o.optString("cast")),
                cleanText(o.optString("director")),
                cleanText(o.optString("genre")),
                cleanText(o.optString("year")),
                // durée en secondes affichée en h:mm:00
                o.optInt("duration_sec").takeIf { it > 0 }
                    ?.let { s -> "%d:%02d:00".format(s / 3600, s / 60 % 60) },
                o.optDouble("rating", 0.0),
                firstUrl(o, "backdrops"),
                cleanUrl(o.optString("poster")),
                youtubeId(o.optString("trailer")),
                cleanText(o.optString("original_name")),
                cleanText(o.optString("age_rating")),
                cleanText(o.optString("country")),
            )
        }
        if (isM3u()) {
            // une playlist M3U n'a pas de fiche : seule l'affiche est connue
            val movie = m3u().movies.firstOrNull { it.id == id }
            // The poster is null when no playlist movie has this id.
            return@cached MovieInfo(null, null, null, null, null, null, 0.0, null, movie?.poster)
        }
        // A missing "info" object becomes an empty JSONObject, so every lookup below falls back to
        // its default instead of failing.
        val info = obj(api("get_vod_info", "vod_id" to id)).optJSONObject("info") ?: JSONObject()
        // Several fields try a second key when the first is blank, for example plot then
        // description. The rating arrives as a string and becomes 0.0 when it is not numeric.
        MovieInfo(
            cleanText(info.optString("plot")) ?: cleanText(info.optString("description")),
            cleanText(info.optString("cast")) ?: cleanText(info.optString("actors")),
            cleanText(info.optString("director")),
            cleanText(info.optString("genre")),
            cleanText(info.optString("releasedate"))?.take(4),
            cleanText(info.optString("duration")),
            info.optString("rating").toDoubleOrNull() ?: 0.0,
            firstUrl(info, "backdrop_path"),
            cleanUrl(info.optString("movie_image")),
            youtubeId(info.optString("youtube_trailer")),
            cleanText(info.optString("o_name")),
            cleanText(info.optString("age")) ?: cleanText(info.optString("mpaa_rating")),
            cleanText(info.optString("country")),
        )
    }

    /** Fiche série rechargée depuis la source, sans passer par le cache. */
    suspend fun seriesInfoFresh(id: String): SeriesInfo = withContext(Dispatchers.IO) {
        // The source is chosen in the same order as elsewhere: Lara first, then M3U, otherwise
        // Xtream.
        when {
            isLara() -> laraSeriesInfo(lara!!.getJson("series/$id") as JSONObject)
            isM3u() -> seriesInfo(id)
            else -> xtreamSeriesInfo(id)
        }
    }

    /*
     * Builds a SeriesInfo for a series id from one of three sources: the lara backend when isLara()
     * holds, M3U playlist entries when isM3u() holds, and otherwise an Xtream get_series_info request.
     * Each branch turns its raw data into Episode objects grouped by season number in an ascending
     * sorted map. The whole result passes through cached under a key built from the id. The branches
     * are tested in order, so lara takes precedence over M3U.
     */

    // ---- Fiche série ----
    suspend fun seriesInfo(id: String): SeriesInfo =
        cached("seriesinfo_$id") {
            when {
                isLara() -> laraSeriesInfo(lara!!.getJson("series/$id") as JSONObject)
                isM3u() -> {
                    // An id with no entries in the playlist gives an empty list, so the series
                    // comes back with no seasons rather than failing.
                    val eps = m3u().episodes[id].orEmpty()
                    SeriesInfo(
                        plot = null,
                        cast = null,
                        director = null,
                        genre = null,
                        year = null,
                        rating = 0.0,
                        backdrop = null,
                        seasons = eps.groupBy { it.season }.toSortedMap(),
                    )
                }
                else -> xtreamSeriesInfo(id)
            }
        }

    private fun laraSeriesInfo(o: JSONObject): SeriesInfo {
        // associate keeps the last entry for a repeated season number, so two seasons both
        // numbered 2 collapse into one. A season without a number counts as season 1.
        val seasons = objects(o.optJSONArray("seasons") ?: JSONArray()).associate { s ->
            val num = s.optInt("number", 1)
            val eps = objects(s.optJSONArray("episodes") ?: JSONArray()).map { e ->
                val dur = e.optInt("duration_sec")
                Episode(
                    id = e.optString("id"),
                    season = num,
                    num = e.optInt("number"),
                    title = cleanText(e.optString("title")).orEmpty(),
                    ext = cleanText(e.optString("ext")) ?: "mp4",
                    image = cleanUrl(e.optString("image")),
                    plot = cleanText(e.optString("plot")),
                    duration = if (dur > 0) "${dur / 60} min" else null,
                )
            }
            num to eps
        }
        return SeriesInfo(
            plot = cleanText(o.optString("plot")),
            cast = cleanText(o.optString("cast")),
            director = cleanText(o.optString("director")),
            genre = cleanText(o.optString("genre")),
            year = cleanText(o.optString("year")),
            rating = o.optDouble("rating", 0.0),
            backdrop = firstUrl(o, "backdrops"),
            seasons = seasons.toSortedMap(),
            trailer = youtubeId(o.optString("trailer")),
            originalTitle = cleanText(o.optString("original_name")),
            age = cleanText(o.optString("age_rating")),
        )
    }

    private fun xtreamSeriesInfo(id: String): SeriesInfo {
        val o = obj(api("get_series_info", "series_id" to id))
        val info = o.optJSONObject("info") ?: JSONObject()
        // Les épisodes peuvent être indexés soit par clé (objet),
        // soit par position (tableau). On gère les deux.
        val eps = mutableListOf<JSONObject>()
        val raw = o.opt("episodes")
        when (raw) {
            is JSONObject -> raw.keys().forEach { k ->
                raw.optJSONArray(k)?.let { eps += objects(it) }
            }
            is JSONArray -> for (i in 0 until raw.length()) {
                raw.optJSONArray(i)?.let { eps += objects(it) }
            }
        }
        // A missing or non-numeric season falls back to 1, and a bad episode_num falls back to 0.
        // Episodes without an info object get null cover, plot and duration.
        val episodes = eps.map { e ->
            val ei = e.optJSONObject("info")
            Episode(
                id = e.optString("id"),
                season = e.optString("season").toIntOrNull() ?: 1,
                num = e.optString("episode_num").toIntOrNull() ?: 0,
                title = e.optString("title").trim(),
                ext = e.optString("container_extension").ifBlank { "mp4" },
                image = cleanUrl(ei?.optString("movie_image")),
                plot = cleanText(ei?.optString("plot")),
                duration = cleanText(ei?.optString("duration")),
            )
        }
        return SeriesInfo(
            plot = cleanText(info.optString("plot")),
            cast = cleanText(info.optString("cast")),
            director = cleanText(info.optString("director")),
            genre = cleanText(info.optString("genre")),
            year = cleanText(info.optString("releaseDate"))?.take(4),
            rating = info.optString("rating").toDoubleOrNull() ?: 0.0,
            backdrop = firstUrl(info, "backdrop_path"),
            seasons = episodes.groupBy { it.season }.toSortedMap().mapValues { it.value.sortedBy { e -> e.num } },
            trailer = youtubeId(info.optString("youtube_trailer")),
            originalTitle = cleanText(info.optString("o_name")),
            age = cleanText(info.optString("age")),
        )
    }

    /*
     * Loads the playlist and per-channel guide data. The playlist comes from one of three sources,
     * tried in order: a local file, a usable copy on disk, or a download. Guide requests are cached
     * under keys with time limits. Network guide fetches wait on semaphores, which cap how many run at
     * once.
     */
    /** Playlist load: a usable disk copy is returned at once (refreshed in the background when stale); otherwise it is downloaded. */
    private suspend fun m3u(): M3uPlaylist = cached("m3u") {
        if (localFile) return@cached LocalPlaylist.read(creds.server)

        val disk = diskDir?.let { it.mkdirs(); File(it, "playlist.m3u") }

        if (disk != null && disk.exists()) {
            val valid = runCatching { disk.inputStream().use { M3u.parse(it) } }.getOrNull()
            // A file that parses but holds no channels, movies or series is treated as unusable,
            // so the code falls through to a fresh download.
            if (valid != null && valid.channels.size + valid.movies.size + valid.series.size > 0) {
                // A stale copy is still returned at once, and the refresh runs on the background
                // scope without delaying this call.
                if (System.currentTimeMillis() - disk.lastModified() > catalogTtl())
                    background.launch { refreshM3u(disk) }
                return@cached valid
            }
        }

        // Without a disk directory, the download is parsed as it streams and nothing is saved.
        if (disk == null) {
            return@cached Http.open(m3uUrl()) { M3u.parse(it) }
        }
        Http.download(m3uUrl(), disk)
        disk.inputStream().use { M3u.parse(it) }
    }

    fun m3uUrl(): String {
        val u = base
        // get.php playlist links get the device id appended unless one is already present.
        return if (u.contains("get.php", ignoreCase = true) && !u.contains("uuid=")) {
            // For example, "…/get.php" becomes "…/get.php?uuid=…", while "…/get.php?type=m3u" gets
            // "&uuid=…" appended.
            val sep = if (u.contains('?')) "&" else "?"
            "$u${sep}uuid=${Store.deviceId}"
        } else u
    }

    // ---- EPG --------------------------------------------------------------

    /** Short guide for one channel: entries that have not ended yet. TTL 5 min. */
    suspend fun shortEpg(channel: Channel): List<EpgEntry> = runCatching {
        // Any failure from the three sources yields an empty list, and the filter below then drops
        // entries ending at or before now.
        when {
            isLara() -> laraNow()[channel.id].orEmpty()
            isM3u() -> epgFromIndex(channel)
            else -> epg("s${channel.id}", 300_000) {
                epgLimiter.withPermit {
                    withContext(Dispatchers.IO) { fetchShortEpg(channel) }
                }
            }
        }
    }.getOrDefault(emptyList())
        .filter { it.end > System.currentTimeMillis() }

    /** Full on-demand guide. TTL 15 min. */
    suspend fun fullEpg(channel: Channel): List<EpgEntry> =
        epg("f${channel.id}", 900_000) {
            fullEpgLimiter.withPermit {
                withContext(Dispatchers.IO) { fetchFullEpg(channel) }
            }
        }

    /*
     * Fetches and caches programme guide data for channels. Per-key lists sit in an LRU cache with a
     * caller-chosen TTL, while one shared "now" map is refreshed at most every two minutes under a
     * mutex. On load failure, both caches fall back to the stale value and rethrow only when nothing
     * is cached. The parsers turn JSON listings into millisecond-based EpgEntry lists sorted by start,
     * dropping entries whose end is not after a positive start.
     */
    private suspend fun epg(key: String, ttlMs: Long, load: suspend () -> List<EpgEntry>): List<EpgEntry> {
        val hit = epgCache[key]
        // For example, with ttlMs 60_000 and an entry cached 30 s ago, load is not called.
        if (hit != null && System.currentTimeMillis() - hit.first < ttlMs) return hit.second
        return try {
            load().also { epgCache[key] = System.currentTimeMillis() to it }
        } catch (e: Exception) {
            // An expired entry is still returned here, so the exception only surfaces for a key
            // that was never loaded or was evicted.
            epgCache[key]?.second ?: throw e
        }
    }

    private suspend fun laraNow(): Map<String, List<EpgEntry>> {
        val hit = nowEpg
        // This lock-free fast path relies on @Volatile to see the write made under the lock.
        if (hit != null && System.currentTimeMillis() - hit.first < 120_000L) return hit.second
        return nowLock.withLock {
            // Re-check after acquiring the lock; another caller may have refreshed it.
            val again = nowEpg
            if (again != null && System.currentTimeMillis() - again.first < 120_000L) return@withLock again.second
            val map = try {
                withContext(Dispatchers.IO) { laraNowByChannel() }
            } catch (e: Exception) {
                // A stale fallback is stored with a fresh timestamp, so no reload is tried for
                // another 120 s.
                nowEpg?.second ?: throw e
            }
            nowEpg = System.currentTimeMillis() to map
            map
        }
    }

    internal fun laraPrograms(arr: JSONArray?): List<EpgEntry> =
        objects(arr ?: JSONArray())
            .map {
                EpgEntry(
                    title = it.optString("title").trim(),
                    description = cleanText(it.optString("description")).orEmpty(),
                    start = it.optLong("start") * 1000,
                    end = it.optLong("end") * 1000,
                    hasArchive = it.optBoolean("has_archive"),
                )
            }
            .filter { it.start > 0 && it.end > it.start }
            .sortedBy { it.start }

    /** EPG for a channel taken from the EPG index, optionally including already aired programmes. */
    internal suspend fun epgFromIndex(channel: Channel, includePast: Boolean = false): List<EpgEntry> {
        val epgId = channel.epgId ?: return emptyList()
        val now = System.currentTimeMillis()
        return withContext(Dispatchers.IO) { epgIndex.forChannel(epgId) }
            .filter { includePast || it.end > now }
            .map { it.toEntry(false) }
    }

    /** Xtream encodes epg_listings title/description as base64. */
    internal fun parseEpg(json: JSONObject): List<EpgEntry> {
        // SimpleDateFormat is not thread-safe, so a new one is built on each call.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = serverTz }
        return objects(json.optJSONArray("epg_listings") ?: JSONArray())
            .map {
                EpgEntry(
                    title = b64(it.optString("title")),
                    description = b64(it.optString("description")),
                    start = parseEpgTime(fmt, it, "start_timestamp", "start"),
                    end = parseEpgTime(fmt, it, "stop_timestamp", "end"),
                    hasArchive = it.optString("has_archive") == "1",
                )
            }
            .filter { it.start > 0 && it.end > it.start }
            .sortedBy { it.start }
    }

    /*
     * Talks to an IPTV account of one of three kinds. Lara accounts go through a LaraApi client, M3U
     * accounts read their cached playlist, and all other accounts get Xtream-style URLs built from
     * base, user and password. Results are memoized in a shared concurrent map, which the EPG index
     * also reads. For Lara accounts, attachSync installs Store callbacks that push favorite and
     * progress changes on a background IO scope, and starts a library pull.
     */
    /** Decodes base64 text as UTF-8; text that does not decode is returned as is. Trimmed either way. */
    private fun b64(s: String): String = runCatching {
        // The MIME decoder tolerates line breaks inside the text. Invalid base64 throws, so the
        // original string is returned instead.
        String(Base64.getMimeDecoder().decode(s), Charsets.UTF_8)
    }.getOrDefault(s).trim()

    /** XMLTV URL for the TV guide. */
    fun xmltvUrl(): String = when {
        isLara() -> lara!!.url("xmltv")
        // A guide URL from the credentials wins. Otherwise a playlist must already be cached under
        // "m3u" and carry its own EPG URL, or an IOException is thrown.
        isM3u() -> creds.epgUrl ?: (cache["m3u"] as? M3uPlaylist)?.epgUrl
            ?: throw IOException(tr("lara_err_no_epg"))
        else -> "$base/xmltv.php?username=${enc(user)}&password=${enc(pass)}"
    }

    private suspend fun syncProgress(type: String, id: String, posSec: Long, durSec: Long, p: WatchProgress) {
        // Without a Lara session nothing is sent to the server.
        val s = Store.laraSession(creds) ?: return
        try {
            // The position arrives in seconds but isResumable takes milliseconds, so 90 s is
            // checked as 90000. Resumable progress is saved; anything else clears the server
            // entry.
            if (p.isResumable(posSec * 1000, Store.favoriteKeys)) {
                lara!!.saveProgress(s, type, id, posSec, durSec)
            } else {
                lara!!.clearProgress(s, type, id)
            }
        } catch (e: Exception) { /* ignored */ }
    }

    // --- Lara server rails ---
    // Server-driven rows; rails of type "progress" are skipped.

    /** Rails from the "recommended" and "home" feeds, cached under "rails". A feed that fails adds none. */
    suspend fun serverRails(): List<ServerRail> {
        if (!isLara()) return emptyList()
        return cached("rails") {
            listOf("recommended", "home").flatMap { endpoint ->
                val json = runCatching { lara!!.getJson(endpoint) as JSONObject }.getOrNull()
                    ?: return@flatMap emptyList<ServerRail>()
                objects(json.optJSONArray("rails") ?: JSONArray()).mapNotNull { r ->
                    if (r.optString("type") == "progress") return@mapNotNull null
                    // A rail with no items array yields an empty id list rather than being
                    // dropped.
                    val items = r.optJSONArray("items") ?: JSONArray()
                    ServerRail(r.optString("key"), r.optString("title"), r.optString("type"),
                        (0 until items.length()).map { items.optString(it) },
                        r.optJSONObject("seed")?.optString("title")?.let(::cleanText))
                }
            }
        }
    }

    /** Hooks local favorite and progress changes into the Lara account and pulls the library. */
    fun attachSync() {
        // Non-Lara accounts get both hooks reset to null, so no later Store change triggers a
        // sync.
        if (!isLara()) {
            Store.onFavoriteChanged = null
            Store.onProgressSaved = null
            return
        }
        Store.onFavoriteChanged = { kind, id, added ->
            background.launch { syncFavorite(kind, id, added) }
        }
        Store.onProgressSaved = { p, pos, dur ->
            val (type, id) = when {
                // A key "vod:123" becomes ("movie", "123") and "ep:7" becomes ("episode", "7").
                // Any other key, or an empty id, is not synced.
                p.key.startsWith("vod:") -> "movie" to p.key.removePrefix("vod:")
                p.key.startsWith("ep:") -> "episode" to p.key.removePrefix("ep:")
                else -> null to ""
            }
            // Store hands over milliseconds; syncProgress takes seconds.
            if (type != null && id.isNotEmpty()) background.launch { syncProgress(type, id, pos / 1000, dur / 1000, p) }
        }
        // The SupervisorJob keeps a failed pull from cancelling the favorite and progress jobs on
        // the same scope.
        background.launch { runCatching { pullLibrary() } /* failures are ignored */ }
    }

    /*
     * Pulls the account's favorites and playback progress from the optional Lara client into Store,
     * and sends back favorites the server lacks. Progress entries are turned into Playable items by
     * looking them up in the movie and series catalogs. The lateinit kind must be assigned before it
     * is read.
     */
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
        fun ids(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
        // local kind -> favorite type on the server
        for ((k, type) in listOf("live" to "live", "vod" to "movie", "series" to "series")) {
            // Server radio favorites are counted as local live favorites.
            val theirs = ids(fav.optJSONArray(type)) + if (type == "live") ids(fav.optJSONArray("radio")) else emptyList()
            val merged = Store.mergeFavorites(k, theirs)
            // Sends only when the merge changed the count. For example, 3 server ids that merge to
            // 4 send all 4. Ids that are not numbers are left out of the payload.
            if (merged.size != theirs.size) push.put(type, JSONArray(merged.mapNotNull { it.toLongOrNull() }))
        }
        if (push.length() > 0) l.send("PUT", "me/favorites", push)

        val items = (l.getJson("me/progress") as JSONObject).optJSONArray("items") ?: JSONArray()
        val recent = objects(items).take(20)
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
    fun play(c: Channel) = Playable("live:${c.id}", c.name, null, c.logo, liveUrl(c), c, categoryId = c.categoryId)

    /*
     * Builds playback URLs and Playable descriptors for live channels, movies, episodes and catchup
     * programmes. Each method picks one of three URL schemes: a LaraApi URL when isLara holds, the
     * entry's own URL for M3U sources, and otherwise an Xtream path built from base, user and pass.
     * catchup turns an EPG entry into a whole-minute duration and a start time, and for M3U channels
     * m3uCatchup renders these into a timeshift path or a catchup-source template. playInSlot builds
     * its live URL through liveUrl and formatFor.
     */

    private fun liveUrl(c: Channel) = when {
        // lara is force-unwrapped here and in the other Lara branches, so isLara must be true only
        // when lara is non-null.
        isLara() -> withDelay(lara!!.url(if (c.radio) "radio" else "live", "id" to c.id, "ext" to formatFor(c)), c.id)
        isM3u() -> c.url.orEmpty()
        else -> withDelay("$base/live/$user/$pass/${c.id}.${formatFor(c)}", c.id)
    }

    /**
     * Radio channels always use "ts", and other channels use their override in Store, else liveFormat.
     */
    private fun formatFor(c: Channel): String = if (c.radio) "ts" else Store.formatFor(c.id) ?: liveFormat

    private fun withDelay(url: String, channelId: String): String = url

    fun playInSlot(c: Channel, slot: Int): String {
        val url = liveUrl(c)
        // The slot parameter is added only for Lara URLs with a slot above zero, joined with "&"
        // when a query exists, so ".../x?id=5" becomes ".../x?id=5&slot=2".
        return if (isLara() && slot > 0) url + (if ('?' in url) "&" else "?") + "slot=$slot" else url
    }

    fun play(m: Movie): Playable = Playable(
        key = "vod:${m.id}", title = m.name, image = m.poster,
        url = when {
            isLara() -> lara!!.url("movie", "id" to m.id, "ext" to m.ext)
            isM3u() -> m.url.orEmpty()
            else -> "$base/movie/$user/$pass/${m.id}.${m.ext}"
        },
        resumable = true,
        categoryId = m.categoryId
    )

    fun play(s: Series, e: Episode): Playable = Playable(
        key = "ep:${e.id}", title = s.name,
        subtitle = "S${e.season} E${e.num}" + if (e.title.isBlank() || isM3u()) "" else " · ${e.title}",
        image = e.image ?: s.cover,
        url = when {
            isLara() -> lara!!.url("episode", "id" to e.id, "ext" to e.ext)
            isM3u() -> e.url.orEmpty()
            else -> "$base/series/$user/$pass/${e.id}.${e.ext}"
        },
        resumable = true,
        categoryId = s.categoryId, seriesId = s.id, season = e.season, episode = e.num
    )

    fun catchup(c: Channel, e: EpgEntry): Playable {
        // The duration is floored to whole minutes with a minimum of one: a 45-minute entry is
        // 2,700,000 ms and gives 45, while a 30-second entry gives 0 and is raised to 1.
        val minutes = ((e.end - e.start) / 60000).coerceAtLeast(1)
        val url = when {
            isLara() -> lara!!.url(
                "catchup", "id" to c.id, "start" to (e.start / 1000).toString(),
                "duration" to minutes.toString(), "ext" to "ts"
            )
            isM3u() -> m3uCatchup(c, e, minutes)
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
            key = "cu:${c.id}:${e.start}", title = e.title,
            subtitle = "${c.name} · ${Fmt.dayTime(e.start)}", image = c.logo,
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
            "\${duration}" to (minutes * 60).toString(), "{duration}" to (minutes * 60).toString(),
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

/*
 * Shared helpers for the API layer: a per-account cache directory, catalog cache lifetime, archive
 * retention conversion, YouTube id extraction, and JSON and string cleanup that turns blanks and
 * "null" into null.
 */

internal fun diskDirFor(creds: Credentials): File? {
    var s = creds.server.trim().trimEnd('/')
    if (!s.startsWith("http://") && !s.startsWith("https://")) s = "http://$s"
    return AppCache.dir?.let { File(it, "api_" + "$s|${creds.username.trim()}".hashCode().toUInt().toString(16)) }
}

internal val STREAM_KEY = Regex("/(?:laratv/v1|p)/[A-Za-z0-9]{32}/")
private const val RADIO_KEY = "r:"

internal const val EPG_TIMEOUT = 15000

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
    val s = cleanText(raw) ?: return null
    // A match after v=, youtu.be/, embed/ or shorts/ wins; otherwise the whole text must itself
    // look like an id.
    Regex("(?:v=|youtu\\.be/|embed/|shorts/)([A-Za-z0-9_-]{6,})").find(s)?.let { return it.groupValues[1] }
    return if (s.matches(Regex("[A-Za-z0-9_-]{6,}"))) s else null
}

internal fun objects(arr: JSONArray): List<JSONObject> =
    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }

internal fun cleanText(s: String?): String? = s?.trim()?.takeIf { it.isNotEmpty() && it != "null" }

internal fun cleanUrl(s: String?): String? = cleanText(s)?.takeIf { it.startsWith("http") }

internal fun firstUrl(o: JSONObject, key: String): String? {
    // An array yields its first element that starts with http; other value types yield null.
    when (val v = o.opt(key)) {
        is JSONArray -> for (i in 0 until v.length()) cleanUrl(v.optString(i))?.let { return it }
        is String -> return cleanUrl(v)
    }
    return null
}
