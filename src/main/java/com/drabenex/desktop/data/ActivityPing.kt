/*
 * Sends anonymous start, ping and stop events as JSON POSTs with app, device and active-account
 * details, unless statistics are turned off in Store. One daemon scheduler thread runs every send
 * and owns the ping schedule and the last reported account key, so that state needs no locking.
 * start sets the online flag and begins fixed-delay pings, accountChanged adds a ping when the
 * account key differs, and a shutdown hook sends a time-bounded stop.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import java.io.File
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Anonymous activity heartbeat.
 *
 * Lifecycle:
 *  - `start` + periodic `ping` while the app runs;
 *  - on a clean exit we send a best-effort `stop`.
 *
 * Every ping carries the current account state, and an account switch is
 * reported immediately via [accountChanged].
 *
 * Respects [Store.statsEnabled] (the in-app privacy toggle).
 */
object ActivityPing {
    private const val URL = "https://activity.example/api/app/activity"
    private const val DEFAULT_INTERVAL_SEC = 300L

    /**
     * A daemon thread, so pending pings never keep the JVM alive on exit.
     */
    private val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "activity-ping").apply { isDaemon = true }
    }
    @Volatile private var intervalSec = DEFAULT_INTERVAL_SEC
    /**
     * Volatile because the shutdown hook reads and clears it from its own thread.
     */
    @Volatile private var online = false
    private var pingTask: ScheduledFuture<*>? = null
    private var lastAccountKey: String? = null

    /** Stable anonymous id, persisted beside the cache dir so it survives restarts. */
    private val installId: String by lazy {
        val dir = Store.cacheDir.parentFile ?: Store.cacheDir
        val f = File(dir, "install_id")
        // An existing id is reused only if it has at least 32 characters; otherwise a new UUID is
        // used, and a failed write means another new id on the next launch.
        runCatching { f.readText().trim().takeIf { it.length >= 32 } }.getOrNull()
            ?: UUID.randomUUID().toString().also { runCatching { f.writeText(it) } }
    }

    /** Call once on launch. Sends an immediate `start`, then a periodic `ping`. */
    fun start() {
        worker.execute {
            if (online) return@execute
            online = true
            send("start")
            schedulePings()
        }
        // Best-effort clean `stop` on exit.
        Runtime.getRuntime().addShutdownHook(Thread({ stopNow() }, "activity-stop"))
    }

    /** Synchronous best-effort stop (JVM shutdown hook). Bounded so exit isn't held up. */
    private fun stopNow() {
        // Clearing online first makes any pending scheduled ping return without sending.
        if (!online) return
        online = false
        runCatching {
            // The 3 s HTTP timeout sits under the 4 s wait, and any timeout or failure is
            // swallowed so shutdown goes on.
            worker.submit { send("stop", timeoutMs = 3000) }.get(4, TimeUnit.SECONDS)
        }
    }

    /** Call after an account switch / login / logout — reports immediately if it changed. */
    fun accountChanged() = worker.execute {
        // With no active account the key is null, so logging out of a reported account also
        // triggers a ping.
        if (online && accountKey() != lastAccountKey) send("ping")
    }

    private fun schedulePings() {
        pingTask?.cancel(false)
        val every = intervalSec
        pingTask = worker.scheduleWithFixedDelay({
            if (!online) return@scheduleWithFixedDelay
            send("ping")
            // A changed server interval reshapes the cadence.
            if (intervalSec != every) schedulePings()
        }, every, every, TimeUnit.SECONDS)
    }

    /**
     * One POST. Runs on [worker]; synchronous. The response may carry the server's
     * next interval, which is applied to the ping cadence.
     */
    private fun send(event: String, timeoutMs: Int = 15000) {
        if (!Store.statsEnabled) return
        runCatching {
            val body = payload(event)
            // Recorded before the request, so accountChanged compares against this attempt even if
            // it fails.
            lastAccountKey = accountKey()
            Http.request(
                Store.service(URL),
                "POST",
                mapOf("Accept" to "application/json"),
                body.toString(),
                readTimeoutMs = timeoutMs,
            ) { code, _, stream ->
                if (code !in 200..299) return@request
                val reply = stream?.bufferedReader()?.readText()
                val res = runCatching { reply?.let { JSONObject(it) } }.getOrNull()
                val next = res?.optLong("interval", 0L) ?: 0L
                // A missing, zero or unparsable interval keeps the current cadence; other values
                // are clamped, so 30 becomes 60 and 7200 becomes 3600 seconds.
                if (next > 0) intervalSec = next.coerceIn(60, 3600)
            }
        }
    }

    private fun accountKey(): String? {
        val acc = Store.activeAccount() ?: return null
        // Status is part of the key, so a status change counts as an account change; without a
        // session it appears as the text null.
        return "${acc.id}|${Session.api?.account?.status}"
    }

    /** Anonymised snapshot of app, device and account state. */
    private fun payload(event: String): JSONObject {
        // Times are Unix seconds, and accounts_count falls back to 0 if reading the account list
        // throws.
        return JSONObject()
            .put("install_id", installId)
            .put("report_id", Store.reportId)
            .put("event", event)
            .put("sent_at", System.currentTimeMillis() / 1000)
            .put("app", JSONObject()
                .put("platform", "windows")
                .put("version", AppInfo.VERSION.substringBefore('-'))
                .put("build", 0)
                .put("channel", "stable"))
            .put("device", JSONObject()
                .put("manufacturer", "PC")
                .put("model", System.getProperty("os.arch") ?: "")
                .put("type", "desktop")
                .put("os", "${System.getProperty("os.name")} ${System.getProperty("os.version")}".trim())
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("timezone", TimeZone.getDefault().id))
            .put("account", account() ?: JSONObject.NULL)
            // How many accounts this app has.
            .put("accounts_count", runCatching { Store.accounts().size }.getOrDefault(0))
    }

    private fun account(): JSONObject? {
        val acc = Store.activeAccount() ?: return null
        val info = Session.api?.account
        // Prefers the live session's kind over the one saved with the credentials.
        val kind = Session.api?.kind ?: acc.creds.kind
        // JSONObject.NULL keeps absent fields present as null, because org.json drops keys put
        // with a null value; the expiry is converted from milliseconds to seconds.
        return JSONObject()
            .put("id", acc.id)
            .put("type", kind.name.lowercase())
            .put("status", info?.status?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("expires_at", info?.expDate?.let { it / 1000 } ?: JSONObject.NULL)
            .put("max_connections", info?.maxConnections ?: JSONObject.NULL)
            .put("trial", info?.isTrial ?: JSONObject.NULL)
    }
}
