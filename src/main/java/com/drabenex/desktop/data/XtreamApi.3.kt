/*
 * Wraps an account's player_api.php endpoint, plus an optional Lara session, in one client that
 * logs in and turns each backend's account JSON into AccountInfo. login and refreshLogin choose a
 * backend from kind; a NotLaraServer failure switches kind to XTREAM, so later calls go straight
 * to Xtream. Both login paths update serverTz and hand the result to setAccount. api and obj build
 * and fetch request URLs, while cached loads each key at most once at a time and keeps the result.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import java.io.IOException
import java.net.URLEncoder
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class XtreamApi(
    private val base: String,
    private val user: String,
    private val pass: String,
    /** Lara-mode session. */
    internal val lara: LaraApi?,
) {
    /** Which backend this client talks to; [login] falls back to Xtream when the server isn't a Lara app. */
    @Volatile
    internal var kind = AccountKind.XTREAM

    /** Server/subscription timezone for interpreting timestamps. */
    private var serverTz: TimeZone = TimeZone.getDefault()

    /**
     * Values keyed by the caller; a failed load stores nothing, so the next call for that key
     * retries.
     */
    internal val cache = ConcurrentHashMap<String, Any>()
    /**
     * One Mutex per cache key, created on first miss and kept afterwards.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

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
            cache[key] = v
            return v
        }
    }

    /**
     * Logs in through the Lara, M3U or Xtream backend according to [kind].
     */
    suspend fun login(): AccountInfo = withContext(Dispatchers.IO) {
        if (isLara()) try {
            val info = laraAccount(lara!!.login())
            return@withContext info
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
            expiresAt = a.optLong("expires_at").takeIf { it > 0 }?.times(1000),
            createdAt = a.optLong("created_at").takeIf { it > 0 }?.times(1000),
            maxConnections = if (a.isNull("max_connections")) "∞" else a.optInt("max_connections").toString(),
            activeCons = a.optInt("active_connections").toString(),
            isTrial = a.optBoolean("is_trial"),
            serverUrl = base,
            serverTimezone = c.timezone,
        ).also { setAccount(it) }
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
            expiresAt = ui.optString("exp_date").toLongOrNull()?.times(1000),
            createdAt = ui.optString("created_at").toLongOrNull()?.times(1000),
            maxConnections = ui.optString("max_connections", "?"),
            activeCons = ui.optString("active_cons", "0"),
            isTrial = ui.optString("is_trial") == "1",
            serverUrl = base,
            serverTimezone = tz,
        ).also { setAccount(it) }
    }

}
