/*
 * Unit-tests the catalog helpers with no UI: visibleCatalogItems, which picks and orders items
 * from a search text, a selected category, hidden, locked and favourite sets, and a sort;
 * CatalogFilter.matches and count; and catalogCategoryCounts. A fixed list of four items is used.
 * Category "x" holds only Avocado, so locking "x" removes exactly that item.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.mutableStateOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CatalogTest {
    /**
     * Uses the first category as the item's main one and a no-op click.
     */
    private fun item(id: String, name: String, cats: List<String>, rating: Double, date: Long, genres: List<String> = emptyList(), year: Int? = null) =
        CatalogItem(id, name, null, cats.first(), rating, date, cats, genres, year) {}

    private val all = listOf(
        item("1", "Banana", listOf("a"), 7.0, 30, listOf("Drama"), 2001),
        item("2", "apple", listOf("a", "b"), 9.0, 10, listOf("Comedy"), 2010),
        item("3", "Cherry", listOf("b"), 5.0, 20),
        item("4", "Avocado", listOf("x"), 8.0, 40),
    )

    /**
     * Wraps the selection, filter and sort in mutableStateOf because visibleCatalogItems takes
     * Compose states; "__all__" selects every category, and the result is reduced to ids.
     */
    private fun visible(q: String = "", selected: String = "__all__", hidden: Set<String> = emptySet(), locked: Set<String> = emptySet(),
                        fav: Set<String> = emptySet(), sort: Sort = Sort.AZ) =
        visibleCatalogItems(q, all, hidden, locked, mutableStateOf(selected), fav, "vod", mutableStateOf(CatalogFilter()), mutableStateOf(sort))
            .map { it.id }

    @Test
    fun `a search looks past the category, hidden and locked items stay out, and the sort orders the rest`() {
        // "A" matches Banana, apple and Avocado, whatever the case; Avocado drops because "x" is
        // locked, category "b" is ignored, and the A–Z sort ignores case, giving apple, Banana.
        assertEquals(listOf("2", "1"), visible(q = "A", selected = "b", locked = setOf("x")))
        // Newest first by date: Banana 30, Cherry 20, apple 10, with Avocado (40) hidden.
        assertEquals(listOf("1", "3", "2"), visible(hidden = setOf("x"), sort = Sort.NEW))
        // By rating, highest first: 9, 8, 7, 5.
        assertEquals(listOf("2", "4", "1", "3"), visible(sort = Sort.RATING))
        assertEquals(listOf("2", "1"), visible(selected = "a"))
        // Of the favourites 3 and 4, Avocado is in locked "x", which leaves Cherry.
        assertEquals(listOf("3"), visible(selected = "__fav__", fav = setOf("3", "4"), locked = setOf("x")))
        // Selecting a locked category directly shows nothing.
        assertEquals(emptyList<String>(), visible(selected = "x", locked = setOf("x")))
    }

    @Test
    fun `a filter passes an item that meets every criterion it sets, and the counts follow it`() {
        val (banana, apple, cherry) = all
        // Apple's Comedy is one of the chosen genres, so a single match is enough.
        assertTrue(CatalogFilter(genres = setOf("Drama", "Comedy")).matches(apple, emptySet()))
        assertFalse(CatalogFilter(genres = setOf("Drama")).matches(cherry, emptySet()))
        val rated = CatalogFilter(minRating = 7.0, maxRating = 8.5)
        // The minimum is inclusive: Banana at 7.0 passes, apple at 9.0 is above 8.5, Cherry at 5.0
        // is below 7.0.
        assertEquals(listOf(true, false, false), listOf(banana, apple, cherry).map { rated.matches(it, emptySet()) })
        // Cherry has no year, so it fails any year bound.
        assertEquals(listOf(false, true, false), listOf(banana, apple, cherry).map { CatalogFilter(yearFrom = 2005).matches(it, emptySet()) })
        assertFalse(CatalogFilter(unwatched = true).matches(apple, setOf("2")))
        // count tallies criteria, not values: the genre set counts as one and the rating range as
        // one, giving 2.
        assertEquals(2, CatalogFilter(genres = setOf("Drama"), minRating = 7.0, maxRating = 9.0).count)

        // Avocado is locked, so a = Banana + apple = 2, b = apple + Cherry = 2, all = 3,
        // favourites {2,4} give 1, and recent ["4","3","9"] gives 1 (Cherry only). "x" gets no
        // entry.
        val counts = catalogCategoryCounts(all, setOf("2", "4"), listOf("4", "3", "9"), emptySet(), setOf("x"), mutableStateOf(CatalogFilter()), "vod")
        assertEquals(mapOf("a" to 2, "b" to 2, "__all__" to 3, "__fav__" to 1, "__recent__" to 1), counts)
        val drama = catalogCategoryCounts(all, emptySet(), emptyList(), emptySet(), emptySet(), mutableStateOf(CatalogFilter(genres = setOf("Drama"))), "vod")
        // With only Banana passing the Drama filter, a category left with zero items is dropped
        // from the map, but the favourites and recent keys stay at 0.
        assertEquals(mapOf("a" to 1, "__all__" to 1, "__fav__" to 0, "__recent__" to 0), drama)
    }
}
