/*
 * Checks update offers. AutoUpdateCheck asks Store.services for a newer version at start and then
 * on a 30-minute poll. It honours a snooze unless the offer is flagged important. UpdateDialog can
 * cancel a running download and stay open. ServicesStandIn's flags choose the offered version and
 * importance. Store holds the snooze and the last check time globally, so @BeforeEach resets them.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.AppInfo
import com.drabenex.desktop.data.ServicesStandIn
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.UpdateInfo
import com.drabenex.desktop.data.Updates
import com.drabenex.desktop.i18n.tr
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class UpdateDialogTest {

    @BeforeEach
    fun noSnooze() {
        Store.updateSnoozeVersion = null
        Store.updateSnoozeUntil = 0
        Store.lastUpdateCheck = 0
    }

    /**
     * Waits up to ms for the text and ignores the timeout, then reports whether it is there.
     * Absence can then be asserted without an exception, and ms = 0 checks only the current state.
     */
    private fun ComposeUiTest.shown(text: String, ms: Long = 10_000): Boolean {
        runCatching { waitUntil(timeoutMillis = ms) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() } }
        return onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun `a newer version is offered at start, and later snoozes it for a day`() = ServicesStandIn().use { s ->
        Store.services = s.base
        // Asks the same server which version it offers, so the expected title matches the dialog.
        val next = Updates.check(Store.updateUrl)!!.version
        runComposeUiTest {
            setContent { AutoUpdateCheck() }
            assertTrue(shown(tr("tool_update_title", next)))
            onNodeWithText(tr("tool_update_later")).performClick()
            waitForIdle()
            assertFalse(shown(tr("tool_update_title", next), 0))
            assertEquals(next, Store.updateSnoozeVersion)
            // The snooze is a day, 86,400,000 ms, minus up to 400 seconds of test time already
            // passed.
            assertTrue(Store.updateSnoozeUntil - System.currentTimeMillis() in 86_000_000..86_400_000)
        }
    }

    @Test
    fun `a snoozed version stays hidden until the snooze ends, unless it is important`() =
        ServicesStandIn().use { plain ->
            ServicesStandIn("--update-important").use { important ->
                Store.services = plain.base
                val version = Updates.check(Store.updateUrl)!!.version
                val title = tr("tool_update_title", version)
                Store.updateSnoozeVersion = version
                // Snoozes the offered version for one more hour.
                Store.updateSnoozeUntil = System.currentTimeMillis() + 3_600_000
                runComposeUiTest {
                    var start by mutableIntStateOf(0)
                    // Each change of start recreates AutoUpdateCheck, as on a new app start.
                    setContent { key(start) { AutoUpdateCheck() } }
                    // Waits until the check has run before asserting that nothing was shown.
                    waitUntil { Store.lastUpdateCheck != 0L }
                    assertFalse(shown(title, 1000))
                    // The important server offers the same version, and its flag overrides the
                    // snooze.
                    Store.services = important.base
                    start++
                    assertTrue(shown(title))
                    Store.services = plain.base
                    // With the plain server again and the snooze just over, the offer shows.
                    Store.updateSnoozeUntil = System.currentTimeMillis() - 1
                    start++
                    waitForIdle()
                    assertTrue(shown(title))
                }
            }
        }

    @Test
    fun `the start always checks, later polls every 30 minutes check at most once in 12 hours`() =
        ServicesStandIn("--update-version", AppInfo.VERSION).use { s ->
            Store.services = s.base
            // A check one hour ago does not stop the check at start.
            Store.lastUpdateCheck = System.currentTimeMillis() - 3_600_000
            val before = Store.lastUpdateCheck
            runComposeUiTest {
                setContent { AutoUpdateCheck() }
                waitUntil { Store.lastUpdateCheck != before }
                val first = Store.lastUpdateCheck
                // The poll after 30 minutes finds a check within 12 hours and skips it. The sleep
                // leaves time for any stray check to land.
                mainClock.advanceTimeBy(30 * 60_000L)
                waitForIdle()
                Thread.sleep(300)
                assertEquals(first, Store.lastUpdateCheck)
                // Backdating the last check by 13 hours makes the next poll check.
                Store.lastUpdateCheck = System.currentTimeMillis() - 13 * 3_600_000L
                mainClock.advanceTimeBy(30 * 60_000L)
                waitUntil { Store.lastUpdateCheck > first }
            }
        }

    @Test
    fun `cancel during a download stops it and keeps the dialog`() {
        // Port 0 lets the system pick a free port, read back through server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/slow.sh") { ex ->
            ex.sendResponseHeaders(200, 1 shl 20)
            runCatching { ex.responseBody.use { out -> repeat(1024) { out.write(ByteArray(1024)); out.flush(); Thread.sleep(50) } } }
        }
        server.start()
        val info = UpdateInfo("9.9.9", "http://127.0.0.1:${server.address.port}/slow.sh", "", mandatory = true)
        var dismissed = 0
        try {
            runComposeUiTest {
                setContent { UpdateDialog(info) { dismissed++ } }
                onNodeWithText(tr("tool_update_install")).performClick()
                assertTrue(shown(tr("cancel")))
                onNodeWithText(tr("cancel")).performClick()
                // After the cancel the install button is back. The dismiss callback never ran, so
                // the dialog stayed.
                assertTrue(shown(tr("tool_update_install")))
                assertEquals(0, dismissed)
            }
        } finally {
            // Stops the server even when an assertion failed.
            server.stop(0)
        }
    }
}
