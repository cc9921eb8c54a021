/*
 * Sends a problem report from the dialog opened by ReportSettingsExtra to a ServicesStandIn
 * server. It then reads the JSON line the server stored and checks the kind, the message, the
 * attached log and the install id.
 */
package com.drabenex.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.drabenex.desktop.data.ServicesStandIn
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ReportProblemTest {

    @Test
    fun `a report written in the dialog is sent with the log`() = ServicesStandIn().use { s ->
        Store.services = s.base
        runComposeUiTest {
            setContent { ReportSettingsExtra { _, _ -> } }
            onNodeWithText(tr("tool_report_problem")).performClick()
            onNode(hasSetTextAction()).performTextInput("The guide stays empty after switching lists.")
            onNodeWithText(tr("tool_report_send")).performClick()
            // Sending runs in the background, so the test waits for the stored file.
            waitUntil(timeoutMillis = 10_000) { File(s.state, "reports.jsonl").exists() }
            // single() also asserts that exactly one report arrived.
            val report = s.lines("reports.jsonl", 1).single()
            assertEquals("user", report.getString("kind"))
            assertEquals("The guide stays empty after switching lists.", report.getString("message"))
            // The attached log starts with the app line.
            assertTrue(report.getString("log").startsWith("App: "))
            assertEquals(Store.reportId, report.getString("install"))
            // After sending, the text field is gone, meaning the dialog closed.
            waitUntil { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        }
    }
}
