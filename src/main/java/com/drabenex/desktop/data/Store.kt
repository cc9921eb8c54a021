/*
 * Keeps the app's settings, accounts, favourites, watch progress and history in one in-memory
 * JSONObject, loaded at startup from a JSON file with a backup copy as fallback. Every mutation
 * goes through put() or edits data directly under the Store monitor and then calls save(), which
 * marks the data dirty and schedules one coalesced disk write on a background thread. writeNow()
 * snapshots the JSON under the monitor and writes it under a separate file lock, so disk I/O never
 * blocks readers. Most per-user keys are prefixed with the active account id ("a17:fav_live", or
 * "none:" without an account), so switching accounts switches data. Compose state counters
 * (version, progressVersion, unlocked) let the UI recompose after changes.
 */
package com.drabenex.desktop.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * JSON settings store. Kept in %APPDATA% so it roams with the user profile.
 */
object Store {
    /**
     * Kind identifiers; the kind parameters below fold them into keys, so LIVE with favorites()
     * reads "fav_live" under the account prefix.
     */
    const val LIVE = "live"; const val VOD = "vod"; const val SERIES = "series"
    const val RADIO = "radio"
    const val RECENT_MAX = 20

    // Dev/test override (LARATV_HOME) so test runs never touch the live data.
    val testHome: String? = System.getenv("LARATV_HOME")?.takeIf { it.isNotBlank() }

    // LARATV_SERVICES (e.g. http://127.0.0.1:8790) points the app's fixed service addresses at
    // another base address, the stand-ins on this machine; unset, the addresses stay as written.
    @Volatile
    var services: String? = System.getenv("LARATV_SERVICES")?.takeIf { it.isNotBlank() }?.trimEnd('/')

    /** [url] with its scheme and host replaced by [services], its path kept. */
    fun service(url: String): String = services?.let { it + url.replaceFirst(Regex("^\\w+://[^/]*"), "") } ?: url

    // User settings live in %APPDATA%\LaraTV, the cache in %LOCALAPPDATA%\LaraTV\cache;
    // LARATV_HOME overrides both, and the home folder is the fallback.
    val dir = (
        testHome?.let { java.io.File(it, "roaming") }
        ?: System.getenv("APPDATA")?.let { java.io.File(it, "LaraTV") }
        ?: java.io.File(System.getProperty("user.home"), ".laratv")
    ).also { it.mkdirs() }
    /**
     * LOCALAPPDATA is tried before the fallback, which nests the cache inside the settings folder;
     * mkdirs() runs once here so later writers can assume the folder exists.
     */
    val cacheDir = ((testHome?.let { java.io.File(it, "cache") })
        ?: System.getenv("LOCALAPPDATA")?.let { java.io.File(java.io.File(it, "LaraTV"), "cache") }
        ?: java.io.File(dir, "cache")).also { it.mkdirs() }

    /**
     * The single live settings file that writeFile() replaces and load() reads first.
     */
    private val settingsFile = java.io.File(dir, "settings.json")
    /**
     * Last known-good copy, refreshed from settings.json only while fileValid is true.
     */
    private val backupFile = java.io.File(dir, "settings.json.bak")

    // True once this run has read the on-disk file as valid JSON. The backup
    // is only replaced with the live file after this flips - so a file that
    // failed to parse can never overwrite the last good backup.
    @Volatile
    private var fileValid = false
    /**
     * Declared after fileValid on purpose: object properties initialise in order, so if fileValid
     * came later its "= false" initialiser would run after load() and wipe the true that load()
     * set.
     */
    private val data: JSONObject = load()

    // Bumped whenever persisted data changes, so the UI can refresh reactively.
    var version by mutableIntStateOf(0)
        private set

    // Bumped whenever watch progress or history changes.
    var progressVersion by mutableIntStateOf(0)
        private set

    // ---- Debounced, off-thread persistence ----
    // The JSON mutation stays synchronous, but the disk write is coalesced:
    // at most one write per 500 ms burst, always on a single background
    // writer thread, writing the latest snapshot. flush() writes at once.
    private val writer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "store-writer").apply { isDaemon = true }
    }
    /**
     * Non-null while a debounced write is scheduled; read and cleared only under the Store
     * monitor, by save(), flush() and writeNow().
     */
    private var pending: java.util.concurrent.ScheduledFuture<*>? = null
    /**
     * True when data has changed since the last snapshot was taken; writeNow() clears it and sets
     * it again if the write fails.
     */
    private var dirty = false

    // Serializes the file write between the writer thread and flush().
    private val fileLock = Any()

    // LaraTV Cloud hooks.
    @Volatile
    var onFavoriteChanged: ((kind: String, id: String, added: Boolean) -> Unit)? = null

    /**
     * Fired by saveProgress() before the local write, and only while continueWatchingOn is true.
     */
    @Volatile
    var onProgressSaved: ((Playable, positionMs: Long, durationMs: Long) -> Unit)? = null

    /**
     * Runs after writer, pending and dirty are initialised above, which removeTestAccount() needs
     * because it can reach save() and schedule a write.
     */
    init {
        // Flush a debounced save on exit so a pending write is not lost.
        Runtime.getRuntime().addShutdownHook(Thread({ flush() }, "store-flush"))
        // One-time: remove the "test" account and its data.
        removeTestAccount()
    }

    /** UI refresh trigger (PIN lock state is reactive in the UI). */
    var unlocked by mutableStateOf(false)

    /** Whether the Kids Mode settings were confirmed for this session. */
    var kidsSettingsOk: Boolean = false

    /** Name-based fallback for adult categories when the server doesn't flag them. */
    private val ADULT_WORDS = listOf("xxx", "adult", "18+", "+18", "porn", "erotic", "erotik",
        "for adults", "za odrasle")

    /**
     * Bumps the UI counter without storing anything, for callers that changed state that lives
     * elsewhere.
     */
    fun notifyChanged() {
        version++
    }

    /**
     * Falls through main file, then backup, then an empty object, so startup always gets usable
     * data; with no files at all it starts blank.
     */
    private fun load(): JSONObject {
        if (settingsFile.exists()) {
            val main = runCatching { JSONObject(settingsFile.readText()) }
            main.getOrNull()?.let {
                // Only a successful parse of the main file marks it valid; loading from the backup
                // leaves fileValid false, so the broken main file is never copied over the backup.
                fileValid = true
                return it
            }
            // The fallback Exception only keeps the log call's signature when no cause is
            // available.
            CrashLog.log("settings.json is invalid, loading the backup copy", main.exceptionOrNull() ?: Exception())
        }
        if (backupFile.exists()) {
            // A readable backup is returned as-is; the next save then replaces the broken main
            // file with this data.
            val result = runCatching { JSONObject(backupFile.readText()) }
            result.onSuccess {
                CrashLog.log("Settings loaded from settings.json.bak")
                return it
            }
            result.exceptionOrNull()?.let { CrashLog.log("settings.json.bak is invalid", it) }
        }
        // Reached when neither file exists or both fail to parse; defaults then come from the
        // getters' default values.
        return JSONObject()
    }

    @Synchronized
    private fun save(notify: Boolean = true) {
        // Set before scheduling, so a write already running for an older snapshot leaves this flag
        // true and a later write picks the change up.
        dirty = true
        // Only the first save of a burst schedules; later saves within the 500 ms only set dirty,
        // so ten quick puts give one write of the final state.
        if (pending == null) {
            // schedule() throws if the executor refuses the task; the failure leaves pending null
            // and dirty true, so the next save() or flush() tries again.
            pending = runCatching {
                writer.schedule(Runnable { writeNow() }, 500, TimeUnit.MILLISECONDS)
            }.getOrNull()
        }
        // notify = false is used for values the UI does not render, such as window bounds or
        // volume, to avoid needless recomposition.
        if (notify) version++
    }

    fun flush() {
        synchronized(this) {
            // cancel(false) never interrupts a write in progress; such a write is waited for by
            // the fileLock in writeNow().
            pending?.cancel(false)
            pending = null
        }
        // Runs on the caller's thread, which is how the shutdown hook gets the final state out
        // before the JVM exits.
        writeNow()
    }

    private fun writeNow() {
        // Lock order is always fileLock, then the Store monitor; the monitor is held only while
        // taking the snapshot, never during disk I/O.
        synchronized(fileLock) {
            val text = synchronized(this) {
                pending = null
                // A write that already saved the latest snapshot leaves dirty false, so a
                // cancelled or duplicate task returns here without touching the disk.
                if (!dirty) return
                dirty = false
                // The snapshot string is taken under the monitor, so later mutations cannot tear
                // it while it is written.
                data.toString()
            }
            runCatching { writeFile(text) }.onFailure {
                CrashLog.log("Writing settings failed", it)
                // Re-marking dirty without rescheduling: the next save() sees pending == null and
                // schedules a new attempt.
                synchronized(this) { dirty = true }
            }
        }
    }

    // Writes to a temp file first; the previous valid file becomes the backup.
    private fun writeFile(text: String) {
        // The full text goes to a separate file first, so the live file is only swapped after the
        // new content is completely on disk.
        val tmp = File(dir, "settings.json.tmp")
        tmp.writeText(text)
        // Copies the current file to the backup only when this run has seen it parse or has
        // written it itself; a copy failure is ignored and the write still goes ahead.
        if (fileValid && settingsFile.exists()) {
            runCatching {
                Files.copy(settingsFile.toPath(), backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // replaceFile() moves the temp file over settings.json.
        replaceFile(tmp, settingsFile)
        // From now on the file on disk is one this run wrote, so later writes may refresh the
        // backup from it.
        fileValid = true
    }

    /** A stored non-empty string, or null. */
    @Synchronized
    private fun readString(key: String): String? =
        data.optString(key).takeIf { data.has(key) && it.isNotEmpty() }

    /**
     * optBoolean returns the default both for a missing key and for a value that is not a boolean.
     */
    @Synchronized
    private fun readBool(key: String, default: Boolean): Boolean = data.optBoolean(key, default)

    @Synchronized
    private fun readInt(key: String, default: Int): Int = data.optInt(key, default)

    @Synchronized
    private fun readLong(key: String, default: Long): Long = data.optLong(key, default)

    /** Stores a value (null removes the key) and schedules a save. */
    @Synchronized
    private fun put(key: String, value: Any?, notify: Boolean = true) {
        // Removing on null is what lets nullable setters such as language or activeAccountId clear
        // a setting and fall back to the getter's default.
        if (value == null) data.remove(key) else data.put(key, value)
        // Every put schedules a disk write; callers that change several keys still get one
        // coalesced write.
        save(notify)
    }

    @Synchronized
    fun accounts(): List<Account> {
        // A missing array means no accounts yet; entries that are not JSON objects are skipped by
        // mapNotNull.
        val arr = data.optJSONArray("accounts") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let {
                // Blank name and epg come back as null, matching saveAccounts() storing null as
                // ""; an unknown or missing kind falls back to XTREAM.
                Account(
                    id = it.optString("id"),
                    name = it.optString("name").takeIf { n -> n.isNotBlank() },
                    creds = Credentials(
                        server = it.optString("server"),
                        username = it.optString("username"),
                        password = it.optString("password"),
                        kind = runCatching { AccountKind.valueOf(it.optString("kind")) }
                            .getOrDefault(AccountKind.XTREAM),
                        epgUrl = it.optString("epg").takeIf { e -> e.isNotBlank() },
                    ),
                )
            }
        }
    }

    /**
     * Rewrites the whole array; callers build the complete new list first and must hold the
     * monitor so two edits don't overwrite each other.
     */
    private fun saveAccounts(list: List<Account>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject()
                    .put("id", it.id)
                    .put("name", it.name ?: "")
                    .put("server", it.creds.server)
                    .put("username", it.creds.username)
                    .put("password", it.creds.password)
                    .put("kind", it.creds.kind.name)
                    .put("epg", it.creds.epgUrl ?: ""),
            )
        }
        // Goes through put(), so the account list change bumps version and refreshes the UI.
        put("accounts", arr)
    }

    @Synchronized
    fun saveAccount(id: String?, name: String?, creds: Credentials): Account {
        // Works on a fresh copy; the stored array is only replaced by saveAccounts() at the end.
        val list = accounts().toMutableList()
        // An account is matched by its id, or by its (server, username) pair,
        // so editing an account never creates a duplicate.
        val index = list.indexOfFirst {
            it.id == id ||
                (it.creds.server.trim() == creds.server.trim() &&
                    it.creds.username.trim() == creds.username.trim())
        }
        // A matched entry keeps its old id, so per-account keys stay attached; a new account
        // without an id gets "a" plus the current epoch millis.
        val accountId = if (index >= 0) list[index].id else (id ?: "a${System.currentTimeMillis()}")
        val account = Account(accountId, name?.trim(), creds)
        if (index >= 0) {
            // Changed credentials clear the cloud session kept under the old server and username
            // pair.
            if (list[index].creds != creds) setLaraSession(list[index].creds, null)
            list[index] = account
        } else {
            list.add(account)
        }
        // The cloud-session put and this put both go through save() and share one debounced write.
        saveAccounts(list)
        return account
    }

    /** Deletes an account and its own data: its LaraTV Cloud session, its
     *  per-account keys (`accountId:` prefix), its disk cache and, when no
     *  other account uses the same server, its local playlist. */
    @Synchronized
    fun deleteAccount(id: String) {
        // Looked up before removal, because the cloud session, disk cache and playlist cleanup
        // below all need its credentials.
        val deleted = accounts().firstOrNull { it.id == id }
        // Forget the LaraTV Cloud session tied to this server+username.
        if (deleted != null) setLaraSession(deleted.creds, null)
        // An unknown id still runs the rest: its prefixed keys are removed and progress listeners
        // are bumped.
        saveAccounts(accounts().filter { it.id != id })
        // Remove the per-account "<accountId>:<name>" keys of the deleted account.
        val prefix = "$id:"
        // Keys are copied into a list before removal, so data is not modified while its key
        // iterator is in use.
        data.keys().asSequence().toList()
            .filter { it.startsWith(prefix) }
            .forEach { data.remove(it) }
        // activeAccountId reads the "active" key directly, so this check still works after the
        // account was filtered out.
        if (activeAccountId == id) data.remove("active")
        // Drops the parsed progress list so the next read reparses whatever is left.
        progressCache = null
        progressVersion++
        save()
        // Its disk cache too (categories/channels/EPG).
        deleted?.let { runCatching { diskDirFor(it.creds)?.deleteRecursively() } }
        // ...and the local playlist of that server, only when no other
        // account still points at the same server.
        if (deleted != null &&
            accounts().none { it.creds.server.trim() == deleted.creds.server.trim() }
        ) {
            // Server strings are compared trimmed, matching how saveAccount() matches accounts; a
            // failure in either cleanup is swallowed so the settings deletion still stands.
            runCatching { LocalPlaylist.delete(deleted.creds.server) }
        }
    }

    /** Wipes the saved password for a server+username pair, keeping the
     *  account, name and type. */
    @Synchronized
    fun forgetPassword(creds: Credentials) {
        val list = accounts()
        // Matches by trimmed server and username like saveAccount(), not by id.
        val i = list.indexOfFirst {
            it.creds.server.trim() == creds.server.trim() &&
                it.creds.username.trim() == creds.username.trim()
        }
        // Skipped when the password is already empty, so a repeat call schedules no write.
        if (i >= 0 && list[i].creds.password.isNotEmpty()) {
            val copy = list.toMutableList()
            // Only the password changes; id, name, kind and EPG URL are copied as they are.
            copy[i] = copy[i].copy(creds = copy[i].creds.copy(password = ""))
            saveAccounts(copy)
        }
    }

    /** A random per-install device identifier, generated on first run and persisted. */
    @get:Synchronized
    val deviceId: String get() = readString("deviceId")
        ?: java.util.UUID.randomUUID().toString().also { put("deviceId", it, notify = false) }

    /** A random per-install id sent with error reports, generated once and persisted. */
    @get:Synchronized
    val reportId: String get() = readString("reportId")
        ?: java.util.UUID.randomUUID().toString().also { put("reportId", it, notify = false) }

    // ---- LaraTV Cloud session, kept PER PORTAL ----
    // Keyed by a hash of server+username so each portal account remembers
    // its own Cloud login. Stored as JSON, or null when signed out.
    fun laraSession(creds: Credentials): String? = readString(laraKey(creds))

    /**
     * Not account-scoped, so deleteAccount() clears it explicitly; null removes the key and signs
     * the portal out.
     */
    fun setLaraSession(creds: Credentials, json: String?) =
        put(laraKey(creds), json, notify = false)

    /**
     * The key is "lara:" plus the hash of the trimmed "server|username" as unsigned hex; a hash of
     * -1 becomes 4294967295, written "ffffffff".
     */
    private fun laraKey(creds: Credentials): String =
        "lara:" + "${creds.server.trim()}|${creds.username.trim()}".hashCode()
            .toUInt().toString(16)

    /**
     * Null removes the key, so activeAccountScopedKey-based reads fall back to the "none:" prefix.
     */
    var activeAccountId: String?
        get() = readString("active")
        set(value) = put("active", value)

    fun activeAccount(): Account? {
        // A stale id that points at a deleted account yields null, just like no selection.
        val id = activeAccountId ?: return null
        return accounts().find { it.id == id }
    }

    /** One-time cleanup that removes the "test" account and its data. */
    @Synchronized
    private fun removeTestAccount() {
        // The flag makes this a one-time step across launches, whatever happened on the first run.
        if (readBool("testAccountRemoved", false)) return
        if (accounts().any { it.id == "test" }) deleteAccount("test")
        // Stored even when no such account existed, so the check never repeats.
        put("testAccountRemoved", true)
    }

    /** Prefixes a key with the active account id, so per-account settings
     *  don't leak across accounts. */
    private fun accountScopedKey(base: String) = "${activeAccountId ?: "none"}:$base"

    /** Portal timezone id, cached per account so the EPG renders in the
     *  portal's clock right after startup. */
    var serverTz: String?
        get() = readString(accountScopedKey("serverTz"))
        set(value) = put(accountScopedKey("serverTz"), value, notify = false)

    /** UI language: null = follow the system language. App-wide. */
    var language: String?
        get() = readString("language")
        set(value) = put("language", value)

    /** First-run wizard completed. */
    var onboardingDone: Boolean
        get() = readBool("onboardingDone", false)
        set(value) = put("onboardingDone", value)

    /** Live stream delivery: "ts" (default) or "hls". */
    var liveFormat: String
        get() = readString("liveFormat") ?: "ts"
        set(value) = put("liveFormat", value)

    /** Resume the last session on startup. App-wide. */
    var resumeOnStart: Boolean
        get() = readBool("resumeOnStart", true)
        set(value) = put("resumeOnStart", value)

    /** Launch the app automatically with Windows. */
    var autoStart: Boolean
        get() = readBool("autoStart", false)
        set(value) = put("autoStart", value)

    /** Reopen the player with the last-watched item when the app starts. App-wide. */
    var playLastOnStart: Boolean
        get() = readBool("playLastOnStart", false)
        set(value) = put("playLastOnStart", value)

    /** Navigation sound. App-wide. */
    var navSound: Boolean
        get() = readBool("navSound", true)
        set(value) = put("navSound", value)

    /** Per-category channel counts in the sidebar. App-wide. */
    var categoryCounts: Boolean
        get() = readBool("categoryCounts", true)
        set(value) = put("categoryCounts", value)

    /** Master switch for the resume/continue system. When off, saveProgress()
     *  stops writing positions; existing positions are kept, not wiped. */
    var continueWatchingOn: Boolean
        get() = readBool("continueWatchingOn", true)
        set(value) {
            put("continueWatchingOn", value); version++
        }

    /** Anonymous usage statistics. Dev runs (LARATV_HOME) force it off. */
    var statsEnabled: Boolean
        get() = testHome == null && readBool("statsEnabled", true)
        set(value) = put("statsEnabled", value)

    /** Automatic error reports. Dev runs (LARATV_HOME) force it off. */
    var sendReports: Boolean
        get() = testHome == null && readBool("sendReports", true)
        set(value) = put("sendReports", value)

    /** The user has accepted the legal terms. */
    var termsAccepted: Boolean
        get() = readBool("termsAccepted", false)
        set(value) = put("termsAccepted", value)

    /** How often (in hours) the playlist is re-downloaded. App-wide. */
    var refreshHours: Int
        get() = readInt("refreshHours", 24)
        set(value) = put("refreshHours", value)

    /** User-Agent for playlist fetches and playback; blank restores the default. */
    var userAgent: String
        get() = readString("userAgent") ?: USER_AGENT
        set(value) = put("userAgent", value.trim().takeIf(String::isNotEmpty))

    /** Program-guide view preference: true = grid, false = list,
     *  null = not chosen. */
    var guideGrid: Boolean?
        get() = when (readString("guideView")) {
            "grid" -> true
            "list" -> false
            else -> null
        }
        set(value) = put("guideView", when (value) {
            // Null removes "guideView", so the getter's else branch returns null again.
            true -> "grid"
            false -> "list"
            null -> null
        })

    /** Channel-grid sort preference (default: the panel's own order). */
    var channelSort: ChannelSort
        get() = runCatching { ChannelSort.valueOf(readString("channelSort")!!) }
            .getOrDefault(ChannelSort.CUSTOM)
        set(value) = put("channelSort", value.name)

    /** Saved window bounds (five values), restored on the next launch. */
    var windowBounds: List<Int>?
        get() = synchronized(this) {
            // A missing array gives null, so the caller uses its default window placement.
            val arr = data.optJSONArray("window") ?: return@synchronized null
            // Non-numeric entries become 0 through optInt.
            val out = (0 until arr.length()).map { arr.optInt(it) }
            // Any length other than five is treated as no saved bounds.
            if (out.size == 5) out else null
        }
        set(value) = put("window", value?.let { JSONArray(it) }, notify = false)

    /** Marker saved with the window: non-null while it was minimized. */
    var minimized: Boolean?
        get() = data.opt("minimized") as? Boolean
        set(value) = put("minimized", value, notify = false)

    /** Music-visualizer style (default "mix"); older stored names are mapped. */
    var radioVisual: String
        get() = when (val v = readString("radioVisual")) {
            // Old names are mapped only on read; the stored string stays old until the next set.
            null -> "mix"
            "goom" -> "ambience"
            "scope" -> "wave"
            else -> v
        }
        set(value) = put("radioVisual", value, notify = false)

    /** Player volume 0..100. */
    var volume: Int
        get() = readInt("volume", 80)
        set(value) = put("volume", value.coerceIn(0, 100), notify = false)

    /** Whether a Kids Mode PIN is set. */
    val pinSet: Boolean get() = readString("pinHash") != null

    fun setPin(pin: String?) {
        // Null or empty clears "pinHash", which makes pinSet false and so also turns kidsMode off
        // through its getter.
        put("pinHash", pin?.takeIf { it.isNotEmpty() }?.let { hash(it) })
        // Any PIN change re-locks the session.
        unlocked = false
    }

    /**
     * With no PIN stored, readString returns null and this is always false.
     */
    fun checkPin(pin: String): Boolean = readString("pinHash") == hash(pin)

    private fun hash(pin: String): String {
        // A fixed "laratv:" prefix goes before the PIN, so the stored value is the SHA-256 of
        // "laratv:1234", not of "1234".
        val d = MessageDigest.getInstance("SHA-256").digest("laratv:$pin".toByteArray())
        // "%02x" prints each signed byte as two lowercase hex digits, giving a 64-character
        // string.
        return d.joinToString("") { "%02x".format(it) }
    }

    /** Kids Mode master switch; only on while a PIN is set. Turning it on
     *  re-locks the session. */
    var kidsMode: Boolean
        get() {
            // Reading the snapshot-state counter makes Compose readers of kidsMode recompose
            // whenever any persisted value changes.
            @Suppress("UNUSED_VARIABLE") val v = version // read reactively so UI refreshes when toggled
            // A stored true without a PIN reads as false, so Kids Mode can never be on with
            // nothing to unlock it.
            return readBool("kidsMode", false) && pinSet
        }
        set(value) {
            // put() bumps version, which the getter reads, so the UI sees the new state.
            put("kidsMode", value)
            if (value) unlocked = false
            // Turning Kids Mode on counts as confirming its settings; turning it off clears that.
            kidsSettingsOk = value
        }

    /** Locked category ids per kind. */
    fun lockedCategories(kind: String): Set<String> = ids(accountScopedKey("catLocked_$kind")).toSet()

    @Synchronized
    fun setCategoryLocked(kind: String, id: String, locked: Boolean) {
        // Stored as a set, so locking twice adds no duplicate, but the saved order is not kept.
        val set = lockedCategories(kind).toMutableSet()
        if (locked) set.add(id) else set.remove(id)
        putIds(accountScopedKey("catLocked_$kind"), set.toList())
    }

    /** True iff `categoryId` is locked, the PIN is set and the session is
     *  still locked. */
    fun isLocked(kind: String, categoryId: String): Boolean =
        pinSet && !unlocked && categoryId in lockedCategories(kind)

    /** Name-based adult-content guess, the fallback for when a portal
     *  doesn't flag adult categories. */
    fun isAdultName(name: String): Boolean = ADULT_WORDS.any { name.contains(it, ignoreCase = true) }

    // ---- Programme reminders ----
    data class Reminder(
        val channelId: String,
        val channelName: String,
        val title: String,
        val start: Long,
        val end: Long,
    ) {
        /**
         * One reminder per channel and start time; toggleReminder() uses this to find an existing
         * one.
         */
        val key get() = "$channelId@$start"
    }

    /** Reminders that haven't ended yet, soonest first. */
    @Synchronized
    fun reminders(): List<Reminder> {
        // Scoped to the active account; a missing array reads as empty.
        val arr = data.optJSONArray(accountScopedKey("reminders")) ?: JSONArray()
        // Reminders with end at or before now are dropped on read but stay stored until
        // toggleReminder() rewrites the list from this filtered view.
        val now = System.currentTimeMillis()
        return (0 until arr.length())
            .mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    Reminder(
                        o.optString("ch"), o.optString("name"), o.optString("title"),
                        o.optLong("start"), o.optLong("end"),
                    )
                }
            }
            .filter { it.end > now }
            .sortedBy { it.start }
    }

    /**
     * Built on reminders(), so an already-ended reminder reports false.
     */
    fun hasReminder(channelId: String, start: Long): Boolean =
        reminders().any { it.channelId == channelId && it.start == start }

    /** Toggles and returns the NEW state. */
    @Synchronized
    fun toggleReminder(r: Reminder): Boolean {
        val list = reminders().toMutableList()
        // No stored reminder with the same key means this call adds it; otherwise every match is
        // removed.
        val on = list.none { it.key == r.key }
        if (on) list.add(r) else list.removeAll { it.key == r.key }
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("ch", it.channelId).put("name", it.channelName)
                    .put("title", it.title).put("start", it.start).put("end", it.end),
            )
        }
        // The whole filtered list is rewritten, which also prunes reminders that have already
        // ended.
        put(accountScopedKey("reminders"), arr)
        return on
    }

    /** Per-channel delivery format override (null = inherit the global setting). */
    fun formatFor(channelId: String): String? = readString(accountScopedKey("fmt_$channelId"))
    /**
     * Null removes the override so the channel follows liveFormat again.
     */
    fun setFormatFor(channelId: String, format: String?) =
        put(accountScopedKey("fmt_$channelId"), format)

    // ---- Update checker ----

    val updateUrl: String get() = service("https://updates.example/update.json")

    /** The version the user pressed "later" on, and until when. */
    var updateSnoozeVersion: String?
        get() = readString("updateSnoozeVersion")
        set(value) = put("updateSnoozeVersion", value, notify = false)

    /**
     * 0 means no snooze is active; the caller compares this epoch-millis value against the current
     * time.
     */
    var updateSnoozeUntil: Long
        get() = readLong("updateSnoozeUntil", 0)
        set(value) = put("updateSnoozeUntil", value, notify = false)

    /** Last update check time. */
    var lastUpdateCheck: Long
        get() = readLong("lastUpdateCheck", 0)
        set(value) = put("lastUpdateCheck", value, notify = false)

    // ---- Settings backup ----
    // One JSON file, exported and imported by hand.

    /** All settings, minus the PIN hash. */
    fun exportBackup(): String = synchronized(this) {
        // Round-tripping through a string gives an independent deep copy, so removing the PIN hash
        // below leaves the live data untouched.
        val copy = JSONObject(data.toString())
        copy.remove("pinHash")
        // importBackup() checks only the "app" field of this envelope; toString(1) indents by one
        // space.
        JSONObject()
            .put("app", "LaraTV").put("v", 1).put("platform", "desktop")
            .put("data", copy)
            .toString(1)
    }

    /** Applies a backup. Returns false if the file isn't one of ours.
     *
     *  The PIN survives: a backup from a machine without one must not unlock
     *  this machine's Kids Mode. */
    fun importBackup(json: String): Boolean = synchronized(this) {
        // Unparseable text, a wrong "app" or a missing "data" object returns false before anything
        // in data is changed.
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return false
        if (root.optString("app") != "LaraTV") return false
        val incoming = root.optJSONObject("data") ?: return false
        // Read before the wipe, so the local PIN hash survives the import.
        val pin = readString("pinHash")
        // Every key goes, including all accounts and per-account data, so the import replaces
        // settings rather than merging them.
        data.keys().asSequence().toList().forEach { data.remove(it) }
        incoming.keys().forEach { data.put(it, incoming.get(it)) }
        if (pin != null) data.put("pinHash", pin)
        // The progress cache must go, because the keys it was parsed from have just been replaced.
        progressCache = null; progressVersion++
        save()
        // save() above has already bumped version, so the UI reloads everything.
        true
    }

    // ---- Favorites ----
    fun favorites(kind: String): Set<String> = ids(accountScopedKey("fav_$kind")).toSet()
    /**
     * Every call parses the stored array again; favorites are not cached.
     */
    fun isFavorite(kind: String, id: String): Boolean = id in favorites(kind)
    /** Every favourite as "kind:id", the form of Playable keys ("vod:12"). */
    val favoriteKeys: Set<String>
        get() = listOf(LIVE, VOD, SERIES).flatMapTo(HashSet()) { k -> favorites(k).map { "$k:$it" } }
    fun toggleFavorite(kind: String, id: String) {
        // Persist under the lock, but fire the cloud hook outside it.
        val added = synchronized(this) {
            val set = favorites(kind).toMutableSet()
            // add() returns false when the id is already there, which turns this call into a
            // removal.
            val a = set.add(id)
            if (!a) set.remove(id)
            putIds(accountScopedKey("fav_$kind"), set.toList())
            a
        }
        // Runs after the monitor is released, so a slow or re-entrant callback cannot hold up
        // other Store calls.
        onFavoriteChanged?.invoke(kind, id, added)
    }

    /** Merges favorites pulled from LaraTV Cloud and returns the merged
     *  set. Union merge - a favourite is never silently lost. */
    @Synchronized
    fun mergeFavorites(kind: String, fromServer: Collection<String>): Set<String> {
        // Set plus keeps local order and appends new server ids, e.g. local {a,b} and server [b,c]
        // give {a,b,c}.
        val merged = favorites(kind) + fromServer
        // Writes only when the server added something, so a sync that changes nothing schedules no
        // save.
        if (merged != favorites(kind)) putIds(accountScopedKey("fav_$kind"), merged.toList())
        return merged
    }

    // ---- Watchlist, per kind, newest-added first.
    fun watchlist(kind: String): List<String> = ids(accountScopedKey("wl_$kind"))
    fun isOnWatchlist(kind: String, id: String): Boolean = id in watchlist(kind)

    @Synchronized
    fun toggleWatchlist(kind: String, id: String) {
        // remove() returning false means the id was absent, so it is inserted at the front.
        val list = watchlist(kind).toMutableList()
        if (!list.remove(id)) list.add(0, id)                    // newest first
        // Capped at 200; the oldest entries at the end drop off.
        putIds(accountScopedKey("wl_$kind"), list.take(200))
    }

    /** The stored role label of an episode ("intro", "tag" or free text), or null. */
    fun episodeRole(episodeId: String): String? = readString(accountScopedKey("role_$episodeId"))

    // ---- New-episode follow: the last known episode per series.
    fun knownEpisode(seriesId: String): Int? = readInt(accountScopedKey("ep_$seriesId"), -1).takeIf { it >= 0 }
    /**
     * Stored without a UI bump; knownEpisode() treats -1 or a missing key as no episode known, so
     * negative keys read back as null.
     */
    fun setKnownEpisode(seriesId: String, key: Int) = put(accountScopedKey("ep_$seriesId"), key, notify = false)

    // Series flagged "NEW" (a fresh episode landed) — newest-flagged first.
    fun newEpisodeSeries(): List<String> = ids(accountScopedKey("newEp"))

    @Synchronized
    fun markNewEpisode(seriesId: String) {
        // Removing first means a repeat mark moves the series to the front instead of duplicating
        // it.
        val list = newEpisodeSeries().toMutableList().apply { remove(seriesId); add(0, seriesId) }
        // Only the 30 most recently flagged series are kept.
        putIds(accountScopedKey("newEp"), list.take(30))
    }

    @Synchronized
    fun clearNewEpisode(seriesId: String) {
        val list = newEpisodeSeries()
        // Returning early avoids a save when there is nothing to clear.
        if (seriesId !in list) return
        putIds(accountScopedKey("newEp"), list - seriesId)
    }
    /** When the last new-episode poll ran (per account). */
    var lastNewEpisodeCheck: Long
        get() = readLong(accountScopedKey("newEpCheck"), 0L)
        set(value) = put(accountScopedKey("newEpCheck"), value, notify = false)

    // ---- Category / channel ordering, hidden categories ----
    fun categoryOrder(kind: String): List<String> {
        // Orders saved without the "Recent" marker get it inserted, so the
        // shelf still appears.
        val stored = ids(accountScopedKey("catOrder_$kind"))
        // An empty order stays empty so the caller keeps its default; the inserted marker is never
        // written back.
        if (stored.isEmpty() || "__recent__" in stored) return stored
        // Place it right before Favorites when that is in the order.
        val fav = stored.indexOf("__fav__")
        // ["a","__fav__","b"] becomes ["a","__recent__","__fav__","b"]; without "__fav__" the
        // marker goes first.
        return if (fav < 0) listOf("__recent__") + stored
        else stored.take(fav) + "__recent__" + stored.drop(fav)
    }

    /** Persists the category order verbatim. */
    fun setCategoryOrder(kind: String, ids: List<String>) = putIds(accountScopedKey("catOrder_$kind"), ids)
    fun hiddenCategories(kind: String): Set<String> = ids(accountScopedKey("catHidden_$kind")).toSet()

    @Synchronized
    fun setCategoryHidden(kind: String, id: String, hidden: Boolean) {
        val set = hiddenCategories(kind).toMutableSet()
        // Set-based like locked categories, so repeat calls are harmless and stored order is not
        // preserved.
        if (hidden) set.add(id) else set.remove(id); putIds(accountScopedKey("catHidden_$kind"), set.toList())
    }

    /**
     * Per-category keys share the account prefix, which resetOrder() matches by prefix.
     */
    fun channelOrder(category: String): List<String> = ids(accountScopedKey("chOrder_$category"))
    fun setChannelOrder(category: String, ids: List<String>) = putIds(accountScopedKey("chOrder_$category"), ids)

    /**
     * Only keys of the active account match these prefixes; other accounts keep their ordering.
     */
    fun resetOrder() = synchronized(this) {
        // Reset the active account's channel/category order and hidden categories.
        val prefixes = listOf(
            accountScopedKey("chOrder_"),
            accountScopedKey("catOrder_"),
            accountScopedKey("catHidden_")
        )
        data.keys().asSequence().toList()
            .filter { key -> prefixes.any { key.startsWith(it) } }
            .forEach(data::remove)
        // save() bumps version so lists re-sort at once.
        save()
    }

    private fun ids(key: String): List<String> = synchronized(this) {
        // A missing key gives an empty list; entries are read with optString, so non-string values
        // come back in string form.
        val arr = data.optJSONArray(key) ?: return emptyList()
        (0 until arr.length()).map { arr.optString(it) }
    }

    /**
     * Replaces the whole array; duplicates in ids are stored as given.
     */
    private fun putIds(key: String, ids: List<String>) = put(key, JSONArray(ids))

    // ---- Watch progress (resume positions) ----
    data class Progress(val playable: Playable, val position: Long, val duration: Long, val updated: Long) {
        // 30 000 of 120 000 ms gives 0.25; a zero or unknown duration gives 0 instead of dividing
        // by zero.
        val fraction: Float get() = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
        val finished: Boolean get() = WatchedRule.isWatched(position, duration)
    }

    /** The saved position for one media, or null if nothing is worth resuming. */
    fun progress(key: String): Progress? {
        // The master switch gates this too: off means "start from the beginning".
        if (!continueWatchingOn) return null
        // Keys are unique in the stored list because every writer drops the old entry for a key
        // first.
        val p = allProgress().firstOrNull { it.playable.key == key } ?: return null
        // A position that WatchedRule.isWatched counts as watched is not offered for resume.
        return p.takeUnless { WatchedRule.isWatched(it.position, it.duration) }
    }

    /** Everything still in progress, most-recent first, watched ones excluded. */
    fun continueWatching(): List<Progress> {
        if (!continueWatchingOn) return emptyList()
        // Newest update first, regardless of the stored order, so merged remote entries sort in.
        return allProgress()
            .filter { !WatchedRule.isWatched(it.position, it.duration) }
            .sortedByDescending { it.updated }
    }

    /**
     * Not synchronized, so the callback runs without the Store monitor and before the local write.
     */
    fun saveProgress(p: Playable, position: Long, duration: Long) {
        // The cloud push is gated by the master switch.
        if (continueWatchingOn) onProgressSaved?.invoke(p, position, duration)
        saveProgressLocal(p, position, duration)
    }

    /** The local write, without the cloud push. */
    @Synchronized
    private fun saveProgressLocal(p: Playable, position: Long, duration: Long) {
        // Computed once and used both for the history record and to decide whether to keep a
        // resume position.
        val finished = WatchedRule.isWatched(position, duration)
        // Record a finished item in the watch history even when resume is off.
        if (finished) recordWatch(p, finished = true)
        // With resume off, the existing positions are left untouched rather than updated or
        // removed.
        if (!continueWatchingOn) return
        // The old entry for this item is always dropped, so an item not re-added below leaves the
        // continue list.
        val list = allProgress().filter { it.playable.key != p.key }.toMutableList()
        // Only keep entries worth resuming: past 10 s and not watched.
        if (duration > 0 && position > 10_000 && !finished) {
            // E.g. 5 000 ms into a film keeps no entry, 60 000 ms of 5 400 000 goes to the front
            // with the current time.
            list.add(0, Progress(p, position, duration, System.currentTimeMillis()))
        }
        // writeProgress() caps at 40, so the oldest entries at the end fall off.
        writeProgress(list)
    }

    /** Newest-wins merge of remote positions. Returns nothing: the caller
     *  must not re-push what it just pulled. */
    @Synchronized
    fun mergeProgress(items: List<Progress>) {
        // Nothing to merge means no write and no UI bump.
        if (items.isEmpty()) return
        val local = allProgress().associateBy { it.playable.key }
        // Keeps a remote entry only when there is no local one or its time is strictly later, e.g.
        // local 100 and remote 100 keep local, remote 101 wins.
        val newer = items.filter { remote ->
            // Strictly newer wins; on equal timestamps the local copy is kept.
            local[remote.playable.key]?.let { it.updated >= remote.updated } != true
        }
        if (newer.isEmpty()) return
        val keys = newer.map { it.playable.key }.toSet()
        // Watched remote entries are dropped, and their keys are still in keys, so a remote finish
        // also clears the local position.
        val kept = newer.filter { !WatchedRule.isWatched(it.position, it.duration) }
        val others = allProgress().filter { it.playable.key !in keys }
        // Untouched local entries and winners are re-sorted newest first before the cap of 40
        // applies.
        writeProgress((kept + others).sortedByDescending { it.updated })
        // writeProgress() saves without notifying, so this bump is what refreshes version-driven
        // UI.
        version++
    }

    private fun writeProgress(list: List<Progress>) {
        val arr = JSONArray()
        // Callers pass lists newest first, so take(40) keeps the most recent positions.
        list.take(40).forEach { p ->
            arr.put(
                JSONObject()
                    .put("key", p.playable.key).put("title", p.playable.title)
                    .put("subtitle", p.playable.subtitle ?: "").put("image", p.playable.image ?: "")
                    .put("url", p.playable.url).put("pos", p.position).put("dur", p.duration)
                    .put("upd", p.updated)
                    .apply {
                        // Optional fields are omitted when null; allProgress() reads them back
                        // with -1 or empty defaults as null.
                        p.playable.seriesId?.let { put("sid", it) }
                        p.playable.season?.let { put("s", it) }; p.playable.episode?.let { put("e", it) }
                        p.playable.categoryId?.let { put("cat", it) }
                    },
            )
        }
        // Cache cleared before the write so a read during put() cannot return the old list.
        progressCache = null; progressVersion++
        put(accountScopedKey("progress"), arr, notify = false)
    }

    /** Drops the resume position of one item ("vod:<id>", "ep:<id>"): saved at 0, which a synced account clears too. */
    fun clearProgress(key: String) {
        val p = allProgress().firstOrNull { it.playable.key == key } ?: return
        saveProgress(p.playable, 0, p.duration)
        version++
    }

    fun clearHistory() = synchronized(this) {
        // Only the active account's progress, last-played and history keys are removed.
        data.remove(accountScopedKey("progress")); data.remove(accountScopedKey("lastPlayed"))
        data.remove(accountScopedKey("history")); progressCache = null
        // progressVersion refreshes progress views and save() bumps version for the rest.
        progressVersion++; save()
    }

    // Parsed progress list, keyed on the account-scoped key; writers clear it.
    private var progressCache: Pair<String, List<Progress>>? = null

    @Synchronized
    private fun allProgress(): List<Progress> {
        // The cache is keyed on the scoped key, so switching account misses the cache and
        // reparses.
        val key = accountScopedKey("progress")
        val cached = progressCache
        if (cached != null && cached.first == key) return cached.second
        // A missing array parses as an empty list, which is cached too.
        val arr = data.optJSONArray(key) ?: JSONArray()
        val list = (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                Progress(
                    Playable(
                        key = o.optString("key"), title = o.optString("title"),
                        subtitle = o.optString("subtitle").takeIf { it.isNotEmpty() },
                        image = o.optString("image").takeIf { it.isNotEmpty() },
                        url = o.optString("url"),
                        resumable = true,
                        categoryId = o.optString("cat").takeIf { it.isNotEmpty() },
                        // Back into the model, so a resumed episode keeps its series.
                        seriesId = o.optString("sid").takeIf { it.isNotEmpty() },
                        season = o.optInt("s", -1).takeIf { seas -> seas >= 0 },
                        episode = o.optInt("e", -1).takeIf { ep -> ep >= 0 },
                    ),
                    o.optLong("pos"), o.optLong("dur"), o.optLong("upd"),
                )
            }
        }
        // Stored under the key it came from; every writer of progress sets the cache to null.
        progressCache = key to list
        return list
    }

    // ---- UI memory ----
    /** Saved tab back-stack. Null = no saved trail. */
    var tabHistory: String?
        get() = readString("tabHistory")
        set(value) = put("tabHistory", value, notify = false)
    /** The last open tab. App-wide. */
    var lastTab: String?
        get() = readString("lastTab")
        set(v) = put("lastTab", v, notify = false)

    /** Whether the player was open when the app closed. */
    var playerOpenAtExit: Boolean
        get() = readBool("playerOpenAtExit", false)
        set(value) = put("playerOpenAtExit", value, notify = false)

    @Synchronized
    fun saveLastPlayed(p: Playable, record: Boolean = true) {
        // Recording happens even when the entry below is not stored, so history still sees
        // non-resumable items.
        if (record) recordWatch(p)
        // Identify by channel id or content key — never by URL.
        val entry = when {
            // Live items are remembered by channel id and resumable items by content key; anything
            // else returns without changing lastPlayed.
            p.channel != null -> JSONObject().put("type", "live").put("id", p.channel.id)
            p.resumable -> JSONObject().put("type", "vod").put("key", p.key)
            else -> return
        }
        // Written directly instead of through put(), so save(notify = false) schedules the write
        // itself.
        data.put(accountScopedKey("lastPlayed"), entry); save(notify = false)
    }

    @Synchronized
    fun lastPlayed(): Pair<String, String>? {
        // A missing object or field throws and becomes null here, so callers get either a full
        // pair or nothing.
        return runCatching {
            val o = data.getJSONObject(accountScopedKey("lastPlayed"))
            val t = o.getString("type")
            // The pair is (type, id) for live and (type, key) otherwise, e.g. ("live", "123").
            Pair(t, if (t == "live") o.getString("id") else o.getString("key"))
        }.getOrNull()
    }

    // ---- Per-user recency: one record per item, newest-first, capped.
    data class WatchEvent(
        val kind: String,           // "live" | "vod" | "series"
        val id: String,             // channel id | vod id | series id
        val title: String,
        val image: String?,
        val categoryId: String?,
        val season: Int?,
        val episode: Int?,
        val finished: Boolean,
        val count: Int,             // view count
        val time: Long,
    )

    @Synchronized
    fun watchHistory(): List<WatchEvent> {
        /**
         * Parses a copy of the stored array; a missing key reads as an empty array.
         */
        val arr = runCatching {
            JSONArray(data.optJSONArray(accountScopedKey("history"))?.toString() ?: "[]")
        }.getOrDefault(JSONArray())
        /**
         * Missing season or episode (-1) read as null and a missing count reads as 1.
         */
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                WatchEvent(
                    o.optString("kind"), o.optString("id"), o.optString("title"),
                    o.optString("image").takeIf { it.isNotEmpty() },
                    o.optString("cat").takeIf { it.isNotEmpty() },
                    o.optInt("s", -1).takeIf { it >= 0 }, o.optInt("e", -1).takeIf { it >= 0 },
                    o.optBoolean("done"), o.optInt("n", 1), o.optLong("t"),
                )
            }
        }
    }

    /** Recently watched ids for a kind, newest-first, honouring the
     *  per-section clear. */
    fun recentIds(kind: String, section: String = kind): List<String> {
        // With no clear recorded the cutoff is 0 and every event counts; only events strictly
        // after a clear show.
        val cutoff = readLong(accountScopedKey("recentCleared_$section"), 0L)
        // Newest first, because recordWatch() always inserts at the front.
        return watchHistory().filter { it.kind == kind && it.time > cutoff }.map { it.id }
    }

    /** Hides a section's recent entries by timestamp, not by removing the
     *  shared events other sections still use. */
    fun clearRecent(section: String) =
        put(accountScopedKey("recentCleared_$section"), System.currentTimeMillis())

    @Synchronized
    fun recordWatch(p: Playable, finished: Boolean = false) {
        // Channel wins over series, and series over a "vod:" key; "vod:42" is recorded as kind
        // "vod", id "42".
        val (kind, id) = when {
            p.channel != null -> "live" to p.channel.id
            p.seriesId != null -> "series" to p.seriesId
            p.key.startsWith("vod:") -> "vod" to p.key.removePrefix("vod:")
            else -> return // anything else never enters Recently Watched
        }
        val list = watchHistory().toMutableList()
        val existing = list.firstOrNull { it.kind == kind && it.id == id }
        // Removing the old record keeps one entry per kind and id, moved to the front below.
        if (existing != null) list.remove(existing)
        // The count goes up once per view: a finish, or a replay of the same
        // episode within the rewatch gap, doesn't add to it.
        val sameEpisode = existing != null && existing.season == p.season && existing.episode == p.episode
        // A new item, a different episode or a replay after REWATCH_GAP_MS counts as a fresh view.
        val fresh = existing == null || !sameEpisode ||
            System.currentTimeMillis() - existing.time >= REWATCH_GAP_MS
        // Image and category fall back to the previous record; e.g. count 3, same episode 5 min
        // ago stays 3, 11 min ago becomes 4, and a finish adds nothing.
        list.add(0, WatchEvent(
            kind, id, p.title, p.image ?: existing?.image, p.categoryId ?: existing?.categoryId,
            p.season, p.episode, finished, (existing?.count ?: 0) + if (!finished && fresh) 1 else 0,
            System.currentTimeMillis(),
        ))
        val arr = JSONArray()
        // Only the 150 newest events are kept; null fields are stored as "" or -1.
        list.take(150).forEach { e ->
            arr.put(JSONObject().put("kind", e.kind).put("id", e.id).put("title", e.title)
                .put("image", e.image ?: "").put("cat", e.categoryId ?: "")
                .put("s", e.season ?: -1).put("e", e.episode ?: -1)
                .put("done", e.finished).put("n", e.count).put("t", e.time))
        }
        // Bumps progress listeners but not version, since put() is told not to notify.
        progressVersion++; put(accountScopedKey("history"), arr, notify = false)
    }

    /** Removes every stored key that matches the predicate. */
    fun removeKeys(remove: (String) -> Boolean) = synchronized(this) {
        // Covers every account, not just the active one, because the predicate sees raw keys.
        data.keys().asSequence().toList().filter(remove).forEach { data.remove(it) }
        // The cache is dropped because matching keys may include progress.
        progressCache = null
        // save() bumps version and schedules the write.
        progressVersion++; save()
    }

    // Replays of the same episode within ten minutes count as one view.
    private const val REWATCH_GAP_MS = 600_000L
}
