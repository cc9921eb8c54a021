/*
 * Calls searchContent directly on an AllContent filled by hand, with no UI. A PIN is set and two
 * categories are locked, first hiding their items; Store.unlocked then lets them back into the
 * results. Results come back in channel, movie and series order. clear resets the locks and the
 * PIN after the test.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Movie
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.Store
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SearchTest {

    @AfterEach
    fun clear() {
        Store.setCategoryLocked("vod", "x", false); Store.setCategoryLocked("radio", "r", false); Store.setPin(null)
    }

    @Test
    fun `a search ignores case and leaves out what is locked until the PIN opens it`() {
        val all = AllContent().apply {
            // Channel 2 is radio in category r and movie 4 is in category x; both categories are
            // locked below.
            channels = listOf(Channel("1", 1, "Harbour News", null, "n", 0), Channel("2", 2, "Harbour FM", null, "r", 0, radio = true))
            movies = listOf(Movie("3", "The Quiet HARBOUR", null, "d", 7.0, 0, "mp4"), Movie("4", "Harbour Nights", null, "x", 5.0, 0, "mp4"))
            series = listOf(Series("5", "Lighthouse", null, "s", 8.0, 0, null, null))
        }
        fun ids(q: String) = searchContent(all, q).let { (c, m, s) -> c.map { it.id } + m.map { it.id } + s.map { it.id } }
        Store.setPin("1234")
        Store.setCategoryLocked("vod", "x", true)
        Store.setCategoryLocked("radio", "r", true)
        // Matching ignores case, so HARBOUR matches; Lighthouse has no match.
        assertEquals(listOf("1", "3"), ids("harbour"))
        Store.unlocked = true
        assertEquals(listOf("1", "2", "3", "4"), ids("harbour"))
    }
}
