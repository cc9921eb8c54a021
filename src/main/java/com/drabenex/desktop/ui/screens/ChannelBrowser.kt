/*
 * Holds the Compose state for a channel list screen and works out which categories and channels to
 * show, reading the hidden, locked, order and sort settings from Store on every call. The caller
 * fills channels and rawCategories, and watches reload and onSelect. select and toggleLocked go
 * through PinGate before anything changes, while the other mutations write straight to Store. Live
 * and radio keep separate settings through kind, and each category keeps its own manual channel
 * order under orderKey.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.drabenex.desktop.data.Category
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.ChannelSort
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.inCustomOrder
import com.drabenex.desktop.ui.PinGate

/**
 * Browser logic for live and radio channels: category selection (locked ids
 * gated behind [PinGate]), sorting + the "hide channels with a protected
 * category" rule, and the reorder / hide / lock mutations. The caller fills
 * [channels] / [rawCategories].
 */
class ChannelBrowser(initial: String, val radio: Boolean = false) {
    var rawCategories by mutableStateOf(emptyList<Category>())
    /**
     * Null means the channels are not loaded yet, and visible then returns an empty list.
     */
    var channels by mutableStateOf<List<Channel>?>(null)
    var selected by mutableStateOf(initial)
    var error by mutableStateOf<Throwable?>(null)
    /** Bumped by [retry] to request a reload. */
    var reload by mutableIntStateOf(0)
    /** Fired with the freshly-selected category id. */
    var onSelect: (String) -> Unit = {}
    /** The locked category last opened with the PIN; its channels show while it stays selected. */
    var opened by mutableStateOf<String?>(null)

    val kind get() = if (radio) "radio" else "live"

    /** the saved category order, applied on top of the raw order */
    val allCategories: List<Category>
        get() {
            // The value is thrown away; only the read of Store.version matters here.
            Store.version
            return rawCategories.inCustomOrder(Store.categoryOrder(kind)) { it.id }
        }

    /** the switcher list: the ordered categories minus the hidden ones */
    val categories: List<Category>
        get() {
            val hidden = Store.hiddenCategories(kind)
            return allCategories.filter { it.id !in hidden }
        }

    /**
     * The radio prefix keeps radio and live orders apart when they share a category id: radio
     * category "5" is stored under "radio:5".
     */
    private val orderKey get() = if (radio) "radio:$selected" else selected

    fun retry() {
        // The error is cleared before reload is bumped, so an old failure is not shown during the
        // new load.
        error = null
        reload++
    }

    /** Clicking a category the user locked asks for the PIN first. */
    fun select(id: String) {
        // For a locked category, both the new selection and the onSelect call wait until PinGate
        // runs the block.
        if (Store.isLocked(kind, id)) PinGate.require { opened = id; selected = id; onSelect(id) }
        else { selected = id; onSelect(id) }
    }

    /**
     * The channels to show: all of them, favorites, recent, or one category.
     * In "All", channels whose categories are all hidden stay out, and a
     * channel with any currently locked category stays out of every list.
     */
    fun visible(version: Int): List<Channel> {
        val all = channels ?: return emptyList()
        val fav = Store.favorites("live")
        val hidden = Store.hiddenCategories(kind)
        val locked = PinGate.lockedNow(kind).let { if (selected == opened) it - selected else it }
        // Recent keeps the order from Store.recentIds and drops ids that are not in the loaded
        // channels. The cap of 20 applies after locked channels are removed.
        if (selected == "__recent__") {
            val byId = all.associateBy { it.id }
            // vault rule: recently played from a now-protected category
            // must not sneak out in the Recent tab
            return Store.recentIds("live", kind).mapNotNull { byId[it] }
                .filterNot { it.anyCategoryIn(locked) }.take(Store.RECENT_MAX)
        }
        // In "__all__", a channel is dropped only when every one of its categories is hidden. The
        // unfiltered list is returned as is when nothing is hidden or locked.
        val list = when (selected) {
            "__all__" -> if (hidden.isEmpty() && locked.isEmpty()) all
                         else all.filter { !it.allCategoriesIn(hidden) && !it.anyCategoryIn(locked) }
            "__fav__" -> all.filter { it.id in fav && !it.anyCategoryIn(locked) }
            in locked -> emptyList() // locked + not unlocked
            else -> all.filter { it.inCategory(selected) && !it.anyCategoryIn(locked) }
        }
        // Number and Custom sort by the channel's index for the selected category, with the
        // channel number as the tie-break. A channel with no entry gets Int.MAX_VALUE, so it goes
        // after indexed ones. Custom then applies the saved order on top.
        return when (Store.channelSort) {
            ChannelSort.CUSTOM -> list.sortedWith(
                compareBy({ it.sort[selected] ?: Int.MAX_VALUE }, { it.num }),
            ).inCustomOrder(Store.channelOrder(orderKey)) { it.id }
            ChannelSort.NUMBER -> list.sortedWith(
                compareBy({ it.sort[selected] ?: Int.MAX_VALUE }, { it.num }),
            )
            ChannelSort.NAME_AZ -> list.sortedWith(
                compareBy<Channel, String>(String.CASE_INSENSITIVE_ORDER) { it.name },
            )
            ChannelSort.NAME_ZA -> list.sortedWith(
                compareByDescending<Channel, String>(String.CASE_INSENSITIVE_ORDER) { it.name },
            )
            // false sorts before true, so favorites come first and each group stays ordered by
            // number.
            ChannelSort.FAVORITES_FIRST -> list.sortedWith(
                compareBy({ it.id !in fav }, { it.num }),
            )
        }
    }

    /** Move a category one slot in the switcher order (live & radio orders
     *  are independent). */
    fun moveCategory(id: String, delta: Int) {
        // The ids come from allCategories, so hidden categories keep their slots in the saved
        // order.
        val ids = allCategories.map { it.id }.toMutableList()
        if (ids.swap(ids.indexOf(id), delta)) Store.setCategoryOrder(kind, ids)
    }

    /** Context-menu actions (live & radio share the same Store sets, keyed by
     *  kind): hide/show a category. */
    fun toggleHidden(id: String) {
        Store.setCategoryHidden(kind, id, id !in Store.hiddenCategories(kind))
    }

    /**
     * Protect/unprotect a category; either way asks for the PIN first.
     */
    fun toggleLocked(id: String) = PinGate.require {
        Store.setCategoryLocked(kind, id, id !in Store.lockedCategories(kind))
    }

    /**
     * Move a channel one row in the manual order of the current category,
     * persisting the whole list. No-op for "Recently played"; otherwise
     * switches the app to the Custom sort.
     */
    fun moveChannel(visible: List<Channel>, id: String, delta: Int) {
        if (selected == "__recent__") return
        // The order is built from the list as shown, so it only holds the channels visible at this
        // moment.
        val ids = visible.map { it.id }.toMutableList()
        if (ids.swap(ids.indexOf(id), delta)) {
            Store.setChannelOrder(orderKey, ids)
            Store.channelSort = ChannelSort.CUSTOM
        }
    }

    private fun MutableList<String>.swap(i: Int, delta: Int): Boolean {
        val j = i + delta
        // indexOf gives -1 for an unknown id, which is rejected here. A move past either end also
        // fails: i=0 with delta=-1 gives j=-1, so nothing is swapped or saved.
        if (i < 0 || j !in indices) return false
        val t = this[j]; this[j] = this[i]; this[i] = t
        return true
    }
}
