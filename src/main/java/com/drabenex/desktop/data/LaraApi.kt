/*
 * Talks to the LaraTV server for one set of credentials. It logs in with username and password,
 * keeps the returned bearer token in a Config, and sends every later request with that token
 * through authorized. Login tries the primary route and then the legacy one, and remembers which
 * one answered. authorized can also switch routes once when a bare 404 suggests the route is
 * missing. A plain 401 leads to one re-login under a shared lock, while a 401 with error code
 * session_revoked disables the instance for good. The session is persisted through Store and
 * restored in the constructor.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import com.drabenex.desktop.i18n.tr
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Pravi LaraTV API klijent: ulogujemo se korisničkim imenom+lozinkom, dobijamo
 * bearer token i sve dalje ide preko `/api/laratv/v1` (ili legacy `/api/player/v1`).
 * Token se pamti i obnavlja po potrebi; 401 (istekao token) prolazi samo jednom kroz re‑login.
 */
class LaraApi(private val base: String, private val creds: Credentials) {

    /**
     * Holds the current session. It is null until a session is restored or a login succeeds, and
     * logout, relogin and revocation set it back to null. It is volatile so request threads see a
     * new token without holding the lock.
     */
    @Volatile
    var config: Config?
        private set

    // Ruta API-ja koja je odgovorila pri prijavi; čuva se uz sesiju.
    @Volatile
    private var apiPath: String
    // Jednom opozvana sesija se više ne obnavlja u ovoj instanci.
    @Volatile private var revoked = false

    /**
     * A stored session that is not valid JSON counts as no session. The legacy route is chosen
     * only if the saved api_path equals it exactly; a missing or other value falls back to PATH.
     */
    init {
        val s = Store.laraSession(creds)
        config = s?.let { try { Config(JSONObject(it)) } catch (_: Throwable) { null } }
        apiPath = config?.json?.optString("api_path")?.takeIf { it == LEGACY_PATH } ?: PATH
    }

    /**
     * Read on every request, so a route change made by login or authorized applies to the next
     * call.
     */
    private val api get() = base + apiPath

    /** Serializuje ponovno logovanje: kad više niti istovremeno dobije 401, zahvaljujući
     *  proveri odbijenog tokena samo prva nit zaista loguje ponovo. */
    private val loginLock = Any()

    private fun relogin(rejectedToken: String?) {
        synchronized(loginLock) {
            // Ako niko nije stigao da obnovi, logujemo se mi. Ako jeste — koristi se
            // novi token i ne pravi se dodatni login.
            if (config?.token == rejectedToken) {
                // Cleared before login so that, if login throws, no stale token is reused and the
                // next authorized call logs in again.
                config = null
                login()
            }
        }
    }

    // ── Sesija ──

    fun login(): Config = synchronized(loginLock) { doLogin() }

    private fun doLogin(): Config {
        // Once this instance has seen a revocation, it refuses without contacting the server.
        if (revoked) throw SessionRevoked(tr("core_err_session_revoked"))
        val body = JSONObject()
            .put("username", creds.username.trim())
            .put("password", creds.password)
            .put("device", JSONObject()
                .put("id", Store.deviceId)
                .put("name", deviceName())
                .put("platform", "windows")
                .put("app_version", APP_VERSION)
                .put("os", OS)
                .put("type", "desktop"))
            .toString()

        // Probaj novu pa legacy rutu; NotLaraServer znači da ruta ne odgovara kao Lara API.
        for (p in listOf(PATH, LEGACY_PATH)) {
            // Only NotLaraServer moves on to the next route; LoginRejected and IOException
            // propagate at once.
            try { return loginAt(p, body) } catch (_: NotLaraServer) { continue }
        }
        throw NotLaraServer()
    }

    private fun loginAt(p: String, body: String): Config =
        Http.request("$base$p/auth/login", "POST",
            mapOf("Accept" to "application/json"), body, 30_000) { code, _, input ->
            val text = input?.bufferedReader()?.readText().orEmpty()
            val json = try { JSONObject(text) } catch (_: Throwable) { null }
            when {
                // Success needs a token field. For example, a 200 with a JSON body but no token
                // falls through to IOException with the server message, or "HTTP 200" if there is
                // none.
                code == 200 && json?.has("token") == true -> {
                    // Set before save so that the discovered route is written into the stored
                    // session.
                    apiPath = p
                    val c = Config(json)
                    save(c)
                    c
                }
                code == 401 -> throw LoginRejected(tr("core_err_bad_credentials"))
                code == 403 -> throw LoginRejected(errorMessage(json) ?: tr("core_err_bad_credentials"))
                // 404/405 ili odgovor koji nije JSON: na ovoj ruti nema Lara API-ja.
                code == 404 || code == 405 || json == null -> throw NotLaraServer()
                else -> throw IOException(errorMessage(json) ?: "HTTP $code")
            }
        }

    /**
     * Without a session this performs a full login. Otherwise it fetches the server config and
     * puts the local token and session object back into it before saving.
     */
    fun refresh(): Config {
        if (config == null) return login()
        val fresh = getJson("config") as JSONObject
        val merged = Config(fresh
            .put("token", config!!.token)
            .put("session", config!!.json.optJSONObject("session")))
        save(merged)
        return merged
    }

    fun logout() {
        // Server logout is best effort, so the local session is cleared even if it fails. revoked
        // is not set, so a later call may log in again.
        try { send("POST", "auth/logout") } catch (_: Throwable) {}
        Store.setLaraSession(creds, null)
        config = null
    }

    /** Trenutno ne radi ništa; poziva se posle svakog čuvanja sesije. */
    fun applyPanelConnection() {}

    /** Upamti sesiju i otkrivenu rutu, i odmah objavi panel konekciju. */
    private fun save(c: Config) {
        // The route is stored inside the session JSON so that the constructor can restore it.
        c.json.put("api_path", apiPath)
        config = c
        Store.setLaraSession(creds, c.json.toString())
        applyPanelConnection()
    }

    /** Trajno gašenje sesije: server je ovaj uređaj spustio sa naloga. Lokalna sesija i
     *  lozinka se brišu samo ako je sesija i dalje ista kao ona koja je dobila odgovor. */
    private fun revoked(rejectedToken: String?): Nothing {
        synchronized(loginLock) {
            // revoked is set even when the token no longer matches, so the instance refuses all
            // further requests; in that case only the stored data is kept.
            revoked = true
            if (config == null || config?.token == rejectedToken) {
                config = null
                Store.setLaraSession(creds, null)
                Store.forgetPassword(creds)
            }
        }
        val message = tr("core_err_session_revoked")
        // Session.revoke is called and the exception thrown in every case, whether or not local
        // data was cleared.
        Session.revoke(message)
        throw SessionRevoked(message)
    }

    /**
     * This consumes the response stream. It is evaluated only for a 401 body, which is never
     * passed to handle afterwards.
     */
    private fun errorCode(input: InputStream?): String? = try {
        JSONObject(input?.bufferedReader()?.readText().orEmpty()).optJSONObject("error")?.optString("code")
    } catch (_: Throwable) { null }

    // ── HTTP ──

    private fun <T> authorized(
        path: String,
        method: String = "GET",
        body: String? = null,
        extra: Map<String, String> = emptyMap(),
        readTimeoutMs: Int = 60_000,
        handle: (Int, Map<String, String>, InputStream?) -> T?,
    ): T {
        // attempt increases only after a plain 401 and a re-login. A route switch uses continue
        // without increasing it, and switched limits the switch to once.
        var attempt = 0
        var switched = false
        var previousPath: String? = null
        while (attempt < 2) {
            if (revoked) throw SessionRevoked(tr("core_err_session_revoked"))
            // The second check inside the lock avoids a duplicate login when another thread has
            // just finished one.
            val token = config?.token ?: synchronized(loginLock) {
                config?.token ?: doLogin().token
            }
            // extra comes first, so these headers override any caller header with the same name.
            val headers = extra + mapOf(
                "Authorization" to "Bearer $token",
                "Accept" to "application/json",
                "X-LaraTV-Version" to APP_VERSION,
                "X-LaraTV-OS" to OS,
            )
            var unauthorized = false
            var notFound = false
            var revokedNow = false
            // Uspeh na legacy ruti tek posle odgovora odlučuje o trajnom zameniku.
            var answered = false
            val result = try {
                Http.request(api + "/" + path, method, headers, body, readTimeoutMs) { code, h, input ->
                    val codeIs401 = code == 401
                    val revocation = codeIs401 && errorCode(input) == "session_revoked"
                    when {
                        // Revokacija nije istekao token; ne pokušava se ponovni login.
                        revocation -> { answered = true; revokedNow = true; null }
                        // On the first plain 401 the result is dropped, a re-login follows after
                        // the request, and the loop retries.
                        codeIs401 && attempt == 0 -> { answered = true; unauthorized = true; null }
                        // A 401 on the retry means the fresh token was also refused, so it is
                        // reported as bad credentials.
                        codeIs401 -> { answered = true; throw LoginRejected(tr("core_err_bad_credentials")) }
                        // 404 sa JSON greškom je odgovor API-ja; bez nje ruta verovatno ne
                        // postoji, pa se (samo jednom) proba druga ruta.
                        code == 404 -> {
                            // The body is read fully here, so handle receives a new stream over
                            // the same text.
                            val raw = input?.bufferedReader()?.readText().orEmpty()
                            val apiError = try { JSONObject(raw).has("error") } catch (_: Throwable) { false }
                            // After a switch, even a bare 404 goes to handle, so the routes are
                            // not switched back and forth. answered stays false in that case, so
                            // finally restores the previous route.
                            if (apiError || switched) {
                                answered = apiError
                                handle(code, h, raw.byteInputStream())
                            } else {
                                notFound = true
                                null
                            }
                        }
                        else -> { answered = true; handle(code, h, input) }
                    }
                }
            } finally {
                // Acts only after a switch. If the new route gave any real answer, the session is
                // saved with the new apiPath; otherwise apiPath reverts. Because it sits in
                // finally, an exception from handle still settles the route. Example: PATH returns
                // a bare 404, apiPath becomes LEGACY_PATH, the retry returns 200, and save stores
                // LEGACY_PATH.
                val prev = previousPath
                if (prev != null) {
                    if (answered) config?.let { save(it) } else apiPath = prev
                    previousPath = null
                }
            }
            // Probaj drugu rutu; vraća se na prethodnu ako ni ona ne odgovori.
            if (notFound) {
                switched = true
                previousPath = apiPath
                apiPath = if (apiPath == PATH) LEGACY_PATH else PATH
                continue
            }
            // revoked never returns; it always throws SessionRevoked.
            if (revokedNow) revoked(token)
            if (!unauthorized) return result as T
            relogin(token)
            attempt++
        }
        throw IOException("Unauthorized")
    }

    /** GET koji vraća JSONObject ili JSONArray; ne‑2xx odgovor postaje HttpError. */
    fun getJson(path: String, readTimeoutMs: Int = 30_000): Any = authorized(path, readTimeoutMs = readTimeoutMs) { code, _, input ->
        val text = input?.bufferedReader()?.readText().orEmpty()
        // A non-2xx status becomes an HttpError with error.message when the body has one,
        // otherwise with "HTTP <code>".
        if (code !in 200..299) {
            val json = try { JSONObject(text) } catch (_: Throwable) { null }
            throw HttpError(code, errorMessage(json) ?: "HTTP $code")
        }
        try {
            // A body that starts with '[' after leading whitespace is parsed as an array, anything
            // else as an object. Malformed JSON becomes a localized IOException.
            if (text.trimStart().startsWith("[")) JSONArray(text) else JSONObject(text)
        } catch (_: JSONException) {
            throw IOException(tr("core_err_bad_response"))
        }
    }

    fun send(method: String, path: String, body: JSONObject? = null) {
        // POST and PUT without a body send an empty JSON object, and other methods send no body.
        // The response is closed unread.
        authorized(path, method, body?.toString() ?: if (method == "POST" || method == "PUT") "{}" else null) { code, _, input ->
            input?.close()
            if (code !in 200..299) throw HttpError(code)
        }
    }

    /** Keeps a resume position on the server; [session] is the stored session the caller found. */
    fun saveProgress(session: String, type: String, id: String, positionSec: Long, durationSec: Long) =
        send("PUT", "me/progress/$type/$id", JSONObject().put("position_sec", positionSec).put("duration_sec", durationSec))

    fun clearProgress(session: String, type: String, id: String) = send("DELETE", "me/progress/$type/$id")

    fun downloadList(path: String, target: File) {
        val etagFile = File(target.parentFile, target.name + ".etag")
        // The stored ETag is sent only when both the target and its .etag file exist, so a missing
        // target always gets a full response.
        val etag = if (target.exists() && etagFile.exists()) etagFile.readText().trim() else null
        authorized(path, extra = if (etag != null) mapOf("If-None-Match" to etag) else emptyMap()) { code, headers, input ->
            when {
                // A 304 keeps the existing file and only updates its modification time.
                code == 304 -> { target.setLastModified(System.currentTimeMillis()) }
                code !in 200..299 -> throw HttpError(code)
                else -> {
                    // Writing to a .tmp sibling and then renaming means a failed copy leaves the
                    // previous target intact. If the rename fails, the old target is deleted and
                    // the rename is tried once more.
                    val tmp = File(target.parentFile, target.name + ".tmp")
                    FileOutputStream(tmp).use { out -> input?.copyTo(out, 65536) }
                    if (!tmp.renameTo(target)) {
                        target.delete()
                        if (!tmp.renameTo(target)) throw IOException("Ne mogu da sacuvam ${target.name}")
                    }
                    // When the response has no etag header, the old .etag file is deleted so that
                    // a stale tag is not sent with the new content.
                    headers["etag"]?.let(etagFile::writeText) ?: etagFile.delete()
                }
            }
        }
    }

    fun url(template: String, vararg values: Pair<String, String>): String {
        // An absent session or an unknown template name gives an empty string, which is rejected.
        // Every occurrence of each {key} is replaced. For example, "x/{id}" with "id" to "7" gives
        // "x/7", and placeholders that are not supplied remain unchanged.
        var url = config?.template(template).orEmpty()
        if (url.isEmpty()) throw IOException(tr("core_err_bad_response"))
        for ((k, v) in values) url = url.replace("{$k}", v)
        return url
    }

    // ── Pomoćno ──

    private fun errorMessage(json: JSONObject?): String? =
        json?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }

    /** Ime uređaja u spisku sesija LaraTV-a: hostname, pa COMPUTERNAME, pa "Windows PC". */
    private fun deviceName(): String {
        // A failure of the host lookup is swallowed and falls through to the environment variable.
        val host = try { InetAddress.getLocalHost().hostName } catch (_: Throwable) { null }
        if (!host.isNullOrBlank()) return host
        return System.getenv("COMPUTERNAME") ?: "Windows PC"
    }

    /** Sesija i podešavanja sa servera; URL šabloni su u `playback`. */
    class Config(val json: JSONObject) {
        /**
         * Missing fields become an empty token string or empty JSONObjects, so readers never get
         * null.
         */
        val token: String = json.optString("token")
        private val playback: JSONObject = json.optJSONObject("playback") ?: JSONObject()
        val account: JSONObject = json.optJSONObject("account") ?: JSONObject()
        val server: JSONObject = json.optJSONObject("server") ?: JSONObject()
        /**
         * Also rejects the literal text "null".
         */
        val timezone: String? = server.optString("timezone").takeIf { it.isNotBlank() && it != "null" }
        /**
         * Defaults to 4 when multiview or max_screens is absent.
         */
        val maxScreens: Int = playback.optJSONObject("multiview")?.optInt("max_screens", 4) ?: 4
        /**
         * Duplicate feature names collapse into one entry of the set.
         */
        val features: Set<String> = json.optJSONArray("features")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.toSet()
        } ?: emptySet()

        /**
         * Returns an empty string for an unknown name.
         */
        fun template(name: String): String = playback.optString(name)
    }

    private companion object {
        /** Izdanje klijenta koje se javlja serveru, bez sufiksa posle '-'. */
        val APP_VERSION: String = AppInfo.VERSION.substringBefore('-')

        /**
         * Built from system properties when the class loads. It is sent both in the login device
         * object and as X-LaraTV-OS on every request.
         */
        val OS: String = "${System.getProperty("os.name")} ${System.getProperty("os.version")}".trim()

        /** Primarna putanja API-ja. Legacy putanja se proba kao rezervna. */
        const val PATH = "/api/laratv/v1"
        /**
         * authorized switches only between PATH and this value, and doLogin tries the same two
         * routes in the same order.
         */
        const val LEGACY_PATH = "/api/player/v1"
    }
}
