package com.drabenex.desktop.data

import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Runs without a test home (see pom.xml), where automatic reports are on. */
class ErrorReportsTest {

    private val pending get() = File(CrashLog.dir, "pending")

    /**
     * The second test makes a saved account active, and this resets it so later tests run without
     * one.
     */
    @AfterEach
    fun noAccount() {
        Store.activeAccountId = null
    }

    @Test
    fun `a crash is sent on the next start, stale and broken ones are dropped`() = ServicesStandIn().use { s ->
        Store.services = s.base
        assertTrue(Store.sendReports)
        pending.deleteRecursively()
        CrashLog.install()
        // The uncaught exception on a fresh thread reaches the handler that CrashLog.install set,
        // which writes exactly one pending file, as single() checks.
        Thread { throw IllegalStateException("boom at http://tv.example/live/alice/s3cret/7.ts") }.apply { start(); join() }
        val crash = pending.listFiles()!!.single()
        // One copy is dated 8 days back, so it counts as stale, and a non-JSON file counts as
        // broken; neither may be sent, so only one report arrives.
        File(pending, "crash-1.json").writeText(crash.readText())
        File(pending, "crash-1.json").setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000)
        File(pending, "crash-2.json").writeText("not json")
        ErrorReports.sendPendingLater()
        val report = s.lines("reports.jsonl", 1, 25_000).single()
        assertEquals("crash", report.getString("kind"))
        // The user and password segments of the live URL are masked in the trace.
        assertTrue("IllegalStateException: boom at http://tv.example/live/***/***/7.ts" in report.getString("trace"))
        assertTrue("CRASH in thread" in report.getString("log"))
        assertEquals(Store.reportId, report.getString("install"))
        val end = System.currentTimeMillis() + 5000
        // Sending runs in the background, so this waits up to 5 s for the folder to empty, then
        // checks that no second report came.
        while (pending.list()!!.isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
        assertEquals(emptyList<String>(), pending.list()!!.toList())
        assertEquals(1, s.lines("reports.jsonl", 1).size)
    }

    @Test
    fun `a report keeps the end of a long log and masks the accounts' secrets`() =
        ServicesStandIn().use { s ->
            Store.services = s.base
            Store.activeAccountId = Store.saveAccount(null, "r", Credentials("http://tv.example", "carol", "hunter22")).id
            // 70,000 characters and then a login line: the report keeps the last 60,000, so the
            // login line survives, with its user and password masked because they match the active
            // account.
            val log = "x".repeat(70_000) + "\nlogin carol:hunter22"
            ErrorReports.sendUserReport("Playback stops after hunter22 minutes", log)
            val report = s.lines("reports.jsonl", 1).single()
            assertEquals("user", report.getString("kind"))
            assertEquals("Playback stops after *** minutes", report.getString("message"))
            assertEquals(60_000, report.getString("log").length)
            assertTrue(report.getString("log").endsWith("\nlogin ***:***"))
        }

    @Test
    fun `redaction masks secrets, credential paths, parameters, userinfo and bearer values, not stack frames`() {
        // The input is joined with CRLF but the expected output with LF. The listed words are
        // masked, yet ab stays visible, and so does the stack frame line.
        val text = listOf(
            "user dave pass davepass1 code ab",
            "GET http://h/live/u1/p1/3.ts and http://h/p/0123456789abcdefABCDEF0123456789/x",
            "player_api.php?username=u2&password=p2&action=get_live_streams",
            "https://u3:p3@h/x Authorization: Bearer eyJ.a-b",
            "\tat com.dave.data.Http.get(Http.kt:20)",
        ).joinToString("\r\n")
        assertEquals(
            listOf(
                "user *** pass *** code ab",
                "GET http://h/live/***/***/3.ts and http://h/p/***/x",
                "player_api.php?username=***&password=***&action=get_live_streams",
                "https://***@h/x Authorization: Bearer ***",
                "\tat com.dave.data.Http.get(Http.kt:20)",
            ).joinToString("\n"),
            ErrorReports.redact(text, listOf("dave", "davepass1", "ab")),
        )
    }
}
