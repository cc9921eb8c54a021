/*
 * Checks LoadErrorBox with a refused connection. While nothing answers at Store.services, it shows
 * the offline message. Once a server answers there, it calls the retry callback once.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.ServicesStandIn
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import java.net.ConnectException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class OfflineTest {

    @Test
    fun `a load error shows offline while the probe's port is closed, and retries once it answers`() {
        // Clears the active account and session.
        Store.activeAccountId = null
        Session.api = null
        // The server is started and closed at once, so Store.services points at a port where
        // nothing listens.
        Store.services = ServicesStandIn().apply { close() }.base
        var retries = 0
        runComposeUiTest {
            setContent {
                CompositionLocalProvider(LocalNav provides Nav({}, {}, {}, {}, {})) {
                    LoadErrorBox(ConnectException("Connection refused"), { retries++ })
                }
            }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText(tr("lerr_offline"))).fetchSemanticsNodes().isNotEmpty() }
            // A new server is started, and Store.services is pointed at it.
            ServicesStandIn().use { s ->
                Store.services = s.base
                // Advances the test clock by 6.5 seconds so the next probe runs and finds the
                // server.
                mainClock.advanceTimeBy(6_500)
                waitUntil(timeoutMillis = 10_000) { retries == 1 }
            }
        }
        // Checked again after the UI has ended, to show that no second retry followed.
        assertEquals(1, retries)
    }
}
