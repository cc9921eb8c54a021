/*
 * Checks the events ActivityPing posts, against a ServicesStandIn for their content and a local
 * HttpServer for the interval the server returns. Private members, the shutdown-hook method
 * stopNow and the field intervalSec, are reached by reflection. Store.services is pointed at the
 * local server before each run, and the active account is cleared after each test.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs without a test home (see pom.xml), where statistics are on. */
class ActivityPingTest {

    /** What the JVM's shutdown hook runs. */
    private fun stop() = ActivityPing::class.java.getDeclaredMethod("stopNow").run { isAccessible = true; invoke(ActivityPing) }

    /**
     * intervalSec is read as a static long, hence getLong(null).
     */
    private val interval get() = ActivityPing::class.java.getDeclaredField("intervalSec").run { isAccessible = true; getLong(null) }

    /**
     * Saves an account named after the argument, makes it active and tells ActivityPing, which
     * sends a ping event.
     */
    private fun switchAccount(name: String) {
        Store.activeAccountId = Store.saveAccount(null, name, Credentials("http://127.0.0.1:9/$name", name, "pw")).id
        ActivityPing.accountChanged()
    }

    @AfterEach
    fun noAccount() {
        Store.activeAccountId = null
    }

    @Test
    fun `start, an account change and stop each send an event`() = ServicesStandIn().use { s ->
        Store.services = s.base
        assertTrue(Store.statsEnabled)
        // With no active account, the start event carries a JSON null account.
        Store.activeAccountId = null
        ActivityPing.start()
        val start = s.lines("activity.jsonl", 1).single()
        assertEquals("start", start.getString("event"))
        assertEquals(Store.reportId, start.getString("report_id"))
        assertEquals(AppInfo.VERSION, start.getJSONObject("app").getString("version"))
        assertEquals(JSONObject.NULL, start.get("account"))
        switchAccount("ping")
        val ping = s.lines("activity.jsonl", 2)[1]
        assertEquals("ping", ping.getString("event"))
        assertEquals(Store.activeAccountId, ping.getJSONObject("account").getString("id"))
        // The install id stays the same across events of one run.
        assertEquals(start.getString("install_id"), ping.getString("install_id"))
        stop()
        assertEquals(listOf("start", "ping", "stop"), s.lines("activity.jsonl", 3).map { it.getString("event") })
    }

    @Test
    fun `the server's interval is kept within 60 to 3600 seconds`() {
        // Trace: the start ping records the initial interval (dropped below) and gets 30, applied
        // as 60; then 7200 becomes 3600; then 0 and "oops" each leave 3600; then 900 is applied.
        // The stop event is the sixth request and records 900. "{}" answers the stop event, and
        // nothing is sent after it.
        val answers = listOf("""{"interval":30}""", """{"interval":7200}""", """{"interval":0}""", "oops", """{"interval":900}""", "{}")
        // Pings go one at a time: when one arrives, the answer to the one before has been applied.
        val seen = java.util.Collections.synchronizedList(mutableListOf<Long>())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/app/activity") { ex ->
            seen += interval
            // Requests past the list's end all get the last answer.
            val body = answers[(seen.size - 1).coerceAtMost(answers.lastIndex)].toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            Store.services = "http://127.0.0.1:${server.address.port}"
            // Waits up to 5 s without failing on timeout; the final assertEquals reports any
            // shortfall.
            fun await(n: Int) {
                val end = System.currentTimeMillis() + 5000
                while (seen.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
            }
            ActivityPing.start()
            for (n in 2..5) {
                // Each account switch waits until the previous ping has arrived, so its answer has
                // already been applied when the next one is sent.
                await(n - 1)
                switchAccount("interval$n")
            }
            await(5)
            stop()
            assertEquals(listOf(60L, 3600L, 3600L, 3600L, 900L), seen.drop(1))
        } finally {
            server.stop(0)
        }
    }
}
