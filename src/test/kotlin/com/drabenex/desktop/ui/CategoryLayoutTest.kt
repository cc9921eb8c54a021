/*
 * Calls the callbacks built by CategoryRowClick and CategoryDropMoveInRow directly, without
 * composing any UI. A null reorder callback means browse mode, where a click selects. With a
 * reorder callback, clicks pick, switch or drop the category held in picked. The move steps report
 * a category id and a delta, and only when the move stays within the list.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.mutableStateOf
import com.drabenex.desktop.data.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class CategoryLayoutTest {
    private val cats = listOf(Category("a", "A"), Category("b", "B"), Category("c", "C"))

    @Test
    fun `a click selects in browse mode and picks or drops in reorder mode`() {
        val picked = mutableStateOf<String?>(null)
        val selected = mutableListOf<String>()
        // Browse mode selects b and leaves picked unchanged.
        CategoryRowClick(cats[1], { selected += it }, null, picked)()
        assertEquals(listOf("b"), selected)
        assertNull(picked.value)
        val reorder = { _: String, _: Int -> }
        CategoryRowClick(cats[1], { selected += it }, reorder, picked)()
        assertEquals("b", picked.value)
        // With b picked, a click on c switches the pick to c.
        CategoryRowClick(cats[2], { selected += it }, reorder, picked)()
        assertEquals("c", picked.value)
        // A click on the picked category drops it.
        CategoryRowClick(cats[2], { selected += it }, reorder, picked)()
        assertNull(picked.value)
        // Clicks in reorder mode never select.
        assertEquals(listOf("b"), selected)
    }

    @Test
    fun `move buttons step a category within the list`() {
        val moves = mutableListOf<Pair<String, Int>>()
        // Unconfined runs any scrolling coroutine at once, inside the call.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        fun step(cat: Category, delta: Int) =
            CategoryDropMoveInRow(cat, { id, d -> moves += id to d }, cats, scope, LazyListState())(delta)
        // Moving a up from the top, c down from the bottom, or an unknown id x is ignored. Only a
        // down (+1) and c up (−1) are recorded.
        step(cats[0], -1)
        step(cats[2], 1)
        step(Category("x", "X"), 1)
        step(cats[0], 1)
        step(cats[2], -1)
        assertEquals(listOf("a" to 1, "c" to -1), moves)
        // With no move callback, stepping does nothing and must not throw.
        CategoryDropMoveInRow(cats[1], null, cats, scope, LazyListState())(1)
    }
}
