/*
 * End-to-end UI tests that compose App as main does and drive it by clicks and typing, finding
 * nodes by their translated text from tr. Store and Session are global and outlive a test, so
 * firstStart resets them to a first start before each test, and tests that change Kids Mode or the
 * PIN put them back in a finally block. Each test builds the app through app(), which provides a
 * BackDispatcher the test can also call itself. Screens that load from the panel at
 * StandInPanel.base are awaited through waitFor rather than asserted at once.
 */
package com.drabenex.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.data.Credentials
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.BackDispatcher
import com.drabenex.desktop.ui.LocalBackDispatcher
import com.drabenex.desktop.ui.login.kindLabel
import com.drabenex.desktop.ui.login.ltr
import com.drabenex.desktop.ui.screens.LoginDraft
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The app as main composes it, from a first start to the tabs, against the stand-in panel. */
@OptIn(ExperimentalTestApi::class)
class AppTest {

    /**
     * base is a getter, so the panel process from StandInPanel starts lazily, only when a test
     * first reads it.
     */
    companion object {
        private val base get() = StandInPanel.base

        @JvmStatic
        @BeforeAll
        fun closeServices() {
            // The update check and the other services go to a closed port on this machine.
            Store.services = "http://127.0.0.1:1"
        }
    }

    @BeforeEach
    fun firstStart() {
        // Every saved account is deleted, so Store.activeAccount() can only return an account that
        // the test itself saves.
        Store.accounts().forEach { Store.deleteAccount(it.id) }
        Store.onboardingDone = false
        Store.termsAccepted = false
        Store.lastTab = null
        Store.tabHistory = null
        Session.api = null
        Session.loginError = null
        LoginDraft.current = null
    }

    /**
     * The default is a fresh dispatcher; tests that press Back pass their own and call onBack on
     * it directly.
     */
    private fun ComposeUiTest.app(back: BackDispatcher = BackDispatcher()) =
        setContent { CompositionLocalProvider(LocalBackDispatcher provides back) { App() } }

    /**
     * Polls until at least one node carries exactly this text, and fails after 20 s; used wherever
     * a screen depends on answers from the panel.
     */
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Skips onboarding and terms and makes a saved account for the panel's base with the demo
     * credentials active, so App opens on the tabs.
     */
    private fun signedIn() {
        Store.onboardingDone = true
        Store.termsAccepted = true
        Store.activeAccountId = Store.saveAccount(null, null, Credentials(base, "demo", "demo123")).id
    }

    @Test
    fun `a first start shows onboarding, which needs consent, then login`() = runComposeUiTest {
        app()
        // The first onb_next leads to the welcome page; the second onb_next comes only after the
        // consent was clicked, and it reaches the sign-in method choice.
        onNodeWithText(tr("onb_next")).performClick()
        onNodeWithText(tr("onb_welcome")).assertExists()
        onNodeWithText(tr("onb_consent")).performClick()
        onNodeWithText(tr("onb_next")).performClick()
        onNodeWithText(tr("lara_signin_method")).assertExists()
        assertTrue(Store.onboardingDone && Store.termsAccepted)
    }

    @Test
    fun `login to the panel refuses a wrong password and opens the tabs with the right one`() = runComposeUiTest {
        // Both flags are set but no account is saved, so App opens on the login screen.
        Store.onboardingDone = true
        Store.termsAccepted = true
        app()
        onNodeWithText(kindLabel(AccountKind.XTREAM)).performClick()
        onNodeWithText(tr("scr_login_server")).performTextInput(base)
        onNodeWithText(tr("scr_account_user")).performTextInput("demo")
        onNodeWithText(tr("scr_login_password")).performTextInput("wrong")
        onNodeWithText(tr("scr_login_submit")).performClick()
        waitFor(ltr("scr_login_failed"))
        // The refused login leaves no active account behind.
        assertEquals(null, Store.activeAccount())
        // Replacement, not input, because the field still holds "wrong" and typing would append to
        // it.
        onNodeWithText(tr("scr_login_password")).performTextReplacement("demo123")
        onNodeWithText(tr("scr_login_submit")).performClick()
        waitFor(tr("core_tab_guide"))
        assertEquals(Credentials(base, "demo", "demo123"), Store.activeAccount()!!.creds)
        // The session's api is built from the same credentials that were saved for the account.
        assertEquals(Store.activeAccount()!!.creds, Session.api!!.creds)
    }

    @Test
    fun `an M3U playlist signs in with the guide address typed for it, which the Xtream form does not ask for`() = runComposeUiTest {
        Store.onboardingDone = true
        Store.termsAccepted = true
        app()
        onNodeWithText(kindLabel(AccountKind.XTREAM)).performClick()
        // The Xtream form has no guide field; the test asserts this before it switches to the M3U
        // form.
        onNodeWithText(tr("scr_login_epg")).assertDoesNotExist()
        onNodeWithText(tr("lerr_other")).performClick()
        onNodeWithText(kindLabel(AccountKind.M3U)).performClick()
        onNodeWithText(tr("scr_login_playlist")).performTextInput("$base/get.php?username=demo&password=demo123&type=m3u_plus&output=ts")
        onNodeWithText(tr("scr_login_epg")).performTextInput("$base/guide.xml")
        onNodeWithText(tr("scr_login_submit")).performClick()
        waitFor(tr("core_tab_guide"))
        // The guide address typed into the form is what the session's api reports as its XMLTV
        // address.
        assertEquals("$base/guide.xml", Session.api!!.xmltvUrl())
    }

    @Test
    fun `a session the backend revokes returns to login with its message`() = runComposeUiTest {
        signedIn()
        app()
        waitFor(tr("core_tab_guide"))
        // Revoking from outside the UI must bring the login screen back, showing the exact message
        // passed in.
        Session.revoke("signed out elsewhere")
        waitFor("signed out elsewhere")
        onNodeWithText(tr("scr_change_add_account")).assertExists()
    }

    @Test
    fun `tabs switch, are saved with their history and Back returns along it`() = runComposeUiTest {
        signedIn()
        val back = BackDispatcher()
        app(back)
        onNodeWithText(tr("core_tab_favorites")).performClick()
        onNodeWithText(tr("core_tab_guide")).performClick()
        // Trace: the app starts on HOME, then FAVORITES, then GUIDE, so the last tab is GUIDE and
        // the history holds HOME and FAVORITES, joined by a comma.
        assertEquals("GUIDE" to "HOME,FAVORITES", Store.lastTab to Store.tabHistory)
        runOnIdle { assertTrue(back.onBack()) }
        assertEquals("FAVORITES" to "HOME", Store.lastTab to Store.tabHistory)
        // The second Back pops HOME; the third finds the history empty and returns false, leaving
        // Back unhandled.
        runOnIdle { assertTrue(back.onBack()) }
        runOnIdle { assertFalse(back.onBack()) }
        assertEquals("HOME", Store.lastTab)
    }

    @Test
    fun `in Kids Mode the settings tab opens only after the PIN, also when Back returns to it`() = runComposeUiTest {
        signedIn()
        Store.setPin("1234")
        Store.kidsMode = true
        try {
            val back = BackDispatcher()
            app(back)
            // [0] takes the first of the nodes carrying this text, since it can match more than
            // one node.
            onAllNodesWithText(tr("set_title"))[0].performClick()
            onNodeWithText(tr("pin_enter")).assertExists()
            // While the PIN pad is up, the settings tab is not yet saved as the last tab.
            assertEquals(null, Store.lastTab)
            "1234".forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
            waitFor(tr("set_section_appearance"))
            assertEquals("SETTINGS", Store.lastTab)
            onAllNodesWithText(tr("core_tab_home"))[0].performClick()
            runOnIdle { assertTrue(back.onBack()) }
            // Returning to Settings with Back asks for the PIN again, and until it is given the
            // last tab stays HOME.
            onNodeWithText(tr("pin_enter")).assertExists()
            assertEquals("HOME", Store.lastTab)
            "1234".forEach { onNodeWithContentDescription("$it").performClick() }
            onNodeWithContentDescription(tr("pin_ok")).performClick()
            waitFor(tr("set_section_appearance"))
            // After the PIN the tab is SETTINGS and the history is cleared to null.
            assertEquals("SETTINGS" to null, Store.lastTab to Store.tabHistory)
        } finally {
            // firstStart does not reset these, so they are restored here for the tests that
            // follow.
            Store.kidsMode = false
            Store.setPin(null)
        }
    }

    @Test
    fun `closing multiview hands the focus back to the tab`() = runComposeUiTest {
        signedIn()
        val back = BackDispatcher()
        app(back)
        onAllNodesWithText(tr("core_tab_live"))[0].performClick()
        // Waiting for a channel name from the panel ensures the Live list has loaded before
        // multiview is opened.
        waitFor("Harbour News")
        onNodeWithText(tr("tv_multiview")).performClick()
        runOnIdle { assertTrue(back.onBack()) }
        waitForIdle()
        // After Back closes multiview, the Live tab label is the focused node.
        onNode(isFocused() and hasText(tr("core_tab_live"))).assertExists()
        assertEquals("LIVE", Store.lastTab)
    }

    @Test
    fun `a double click on a detail's back arrow closes just that detail`() = runComposeUiTest {
        signedIn()
        app()
        onAllNodesWithText(tr("core_tab_movies"))[0].performClick()
        waitFor("The Quiet Harbour")
        onAllNodesWithText("The Quiet Harbour")[0].performClick()
        waitFor(tr("det_more_like_this"))
        // Both clicks land on the same spot, 32 dp from the top-left corner, where the detail's
        // back arrow is expected; the second click must not close the screen under the detail as
        // well.
        onRoot().performMouseInput { val arrow = Offset(32.dp.toPx(), 32.dp.toPx()); click(arrow); click(arrow) }
        waitForIdle()
        onNodeWithText(tr("det_more_like_this")).assertDoesNotExist()
        // The movie's tile is still shown, so only the detail closed.
        onAllNodesWithText("The Quiet Harbour")[0].assertExists()
    }

    @Test
    fun `the home, movies, series, search, favourites, account and settings tabs open their screens`() = runComposeUiTest {
        signedIn()
        app()
        mapOf(
            "core_tab_home" to "home_latest_movies",
            "core_tab_movies" to "Paper Kites",
            "core_tab_series" to "Office Plants",
            "core_tab_search" to "scr_search_min_chars",
            "core_tab_favorites" to "scr_favorites_empty",
            "core_tab_account" to "scr_change_add_account",
            "set_title" to "set_section_appearance",
        ).forEach { (tab, shown) ->
            onAllNodesWithText(tr(tab))[0].performClick()
            // Tabs are opened in map order, each awaited before the next click, since screens load
            // asynchronously.
            waitFor(tr(shown))
        }
    }
}
