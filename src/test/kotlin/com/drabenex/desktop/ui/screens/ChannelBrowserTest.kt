/*
 * Tests ChannelBrowser once splitChannelsForBrowser has loaded it with categories and channels for
 * either TV or radio. It checks which channels and categories are listed, how the shown numbers
 * are assigned and how moves change the order. Sort mode, hidden and locked flags and the custom
 * order live in Store. clear() undoes them after each test because they carry over between tests.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Category
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.ChannelSort
import com.drabenex.desktop.data.Store
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ChannelBrowserTest {
    /**
     * The first category given becomes the channel's main category; every given category is kept
     * in categoryIds.
     */
    private fun ch(id: String, num: Int, name: String, vararg cats: String, radio: Boolean = false) =
        Channel(id, num, name, null, cats[0], 0, radio, categoryIds = cats.toList())

    private val cats = listOf(Category("n", "News"), Category("d", "Docs"), Category("s", "Sport"), Category("m", "Music"))
    private val all = listOf(
        ch("1", 5, "Beta", "n"), ch("2", 3, "Alpha", "n", "d"), ch("3", 9, "Gamma", "d"), ch("4", 1, "Delta", "s"),
        ch("5", 2, "Zed FM", "m", radio = true), ch("6", 7, "Bay FM", "m", radio = true),
    )

    /**
     * Only the TV or radio half of the fixtures is loaded, chosen by the radio flag.
     */
    private fun browser(radio: Boolean = false) = ChannelBrowser("__all__", radio).apply {
        val (c, list) = splitChannelsForBrowser(cats, all, radio)
        rawCategories = c
        channels = list
    }

    /**
     * Renders each listed channel as "number:name", the number being the position shown and not
     * the provider's number.
     */
    private fun ChannelBrowser.shown() = visibleNumbered(this, 0).map { "${it.num}:${it.name}" }

    @AfterEach
    fun clear() {
        Store.setCategoryHidden("live", "d", false)
        Store.setCategoryLocked("live", "s", false); Store.setPin(null); Store.unlocked = false
        Store.resetOrder(); Store.channelSort = ChannelSort.CUSTOM
    }

    @Test
    fun `All drops a channel only when all its categories are hidden, a locked category leaves every list until unlocked, numbers follow the list`() {
        Store.channelSort = ChannelSort.NUMBER
        Store.setCategoryHidden("live", "d", true)
        Store.setPin("1234")
        Store.setCategoryLocked("live", "s", true)
        val b = browser()
        assertEquals(listOf("1:Alpha", "2:Beta"), b.shown())
        assertEquals(listOf("n", "s"), b.categories.map { it.id })
        // Selecting the locked category lists nothing until Store.unlocked is set, and then Delta
        // is shown as 1.
        b.selected = "s"
        assertEquals(emptyList<String>(), b.shown())
        Store.unlocked = true
        assertEquals(listOf("1:Delta"), b.shown())
    }

    @Test
    fun `moving a channel keeps the order shown as the custom sort, categories move in their own order, radio is sorted by name`() {
        Store.channelSort = ChannelSort.NAME_AZ
        val b = browser()
        b.moveChannel(visibleNumbered(b, 0), "4", -1)
        assertEquals(ChannelSort.CUSTOM, Store.channelSort)
        assertEquals(listOf("1:Alpha", "2:Delta", "3:Beta", "4:Gamma"), b.shown())
        b.moveCategory("s", -1)
        b.moveCategory("n", -1)
        assertEquals(listOf("n", "s", "d"), b.allCategories.map { it.id })
        assertEquals(listOf("1:Bay FM", "2:Zed FM"), browser(radio = true).shown())
        assertEquals(listOf("m"), browser(radio = true).categories.map { it.id })
    }
}
