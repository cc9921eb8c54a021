/*
 * The live TV and radio screens, one channel screen over a ChannelBrowser. On the left the category
 * list (all, favourites, recent and the provider's categories, with counts), in the middle the
 * numbered channels of the chosen category, on the right a preview of the focused TV channel, or the
 * radio visualizer and its style. A click plays the channel within the list shown and hands the
 * preview's player to the player screen; digit keys pick a channel by the number shown. Edit mode
 * reorders, hides and locks categories and moves channels in the manual order.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.LocalNav
import com.drabenex.desktop.data.Category
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.ChannelSort
import com.drabenex.desktop.data.Session
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.data.indexOfNumber
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.player.VideoPlayer
import com.drabenex.desktop.player.VideoView
import com.drabenex.desktop.ui.CategoryLayout
import com.drabenex.desktop.ui.ClearRecentChip
import com.drabenex.desktop.ui.EmptyHint
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.GhostButton
import com.drabenex.desktop.ui.LoadErrorBox
import com.drabenex.desktop.ui.LoadingBox
import com.drabenex.desktop.ui.MarqueeText
import com.drabenex.desktop.ui.MoveButtons
import com.drabenex.desktop.ui.MusicVisualizer
import com.drabenex.desktop.ui.NumberOverlay
import com.drabenex.desktop.ui.PinGate
import com.drabenex.desktop.ui.RadioVisual
import com.drabenex.desktop.ui.ScreenTitle
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.numberKeys
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.rememberNumberEntry
import com.drabenex.desktop.ui.textDim
import kotlinx.coroutines.delay

/**
 * Both screens share ChannelScreen. The radio flag chooses the browser side, the Session key and
 * whether the right panel shows a video preview or the visualizer.
 */
@Composable
fun LiveScreen(api: XtreamApi) = ChannelScreen(api, radio = false)

@Composable
fun RadioScreen(api: XtreamApi) = ChannelScreen(api, radio = true)

/** The label key of each channel sort, for the sort button ("Sort: …"). */
private val SORT_KEYS = mapOf(
    ChannelSort.CUSTOM to "tv_sort_custom", ChannelSort.NUMBER to "tv_sort_number", ChannelSort.NAME_AZ to "tv_sort_az",
    ChannelSort.NAME_ZA to "tv_sort_za", ChannelSort.FAVORITES_FIRST to "tv_sort_favorites",
)

/**
 * Loads the channels and categories of the browser's side (TV or radio), [pseudo] categories first.
 * A failure keeps what was loaded before and sets the browser's error.
 */
internal suspend fun ChannelBrowser.load(api: XtreamApi, pseudo: List<Category>) {
    // These states act as out-parameters for loadChannels. all.value is read after it returns, and
    // failed.value tells whether it failed.
    val all = mutableStateOf(emptyList<Channel>())
    val failed = mutableStateOf<Throwable?>(null)
    loadChannels(api, all, failed)
    // A loading failure becomes the error and nothing else changes. Otherwise the categories are
    // fetched and split, and any exception from that becomes the error instead. Success sets error
    // to null, which clears an earlier failure. Both fields are assigned only after the split
    // succeeds.
    error = failed.value ?: runCatching {
        val (cats, list) = splitChannelsForBrowser(api.liveCategories(), all.value, radio)
        rawCategories = pseudo + cats
        channels = list
    }.exceptionOrNull()
}

@Composable
private fun ChannelScreen(api: XtreamApi, radio: Boolean) {
    val nav = LocalNav.current
    // The browser is created once per composition of this screen. It starts on the category last
    // saved in Session, or on "__all__", which is one of the pseudo ids built below.
    val browser = remember { ChannelBrowser(Session.selectedCategory[if (radio) "radio" else "live"] ?: "__all__", radio) }
    val kind = browser.kind
    // Reassigned on every composition, this writes each selection to Session, so the next time the
    // screen is created it opens on the same category.
    browser.onSelect = { Session.selectedCategory[kind] = it }
    // This runs on first composition and again whenever browser.reload changes. The pseudo
    // category labels are translated at that moment.
    LaunchedEffect(browser.reload) {
        browser.load(api, listOf(
            Category("__all__", tr("cat_all")), Category("__fav__", tr("core_tab_favorites")),
            Category("__recent__", tr("cat_recent")),
        ))
    }
    val version = Store.version
    val unlocked = Store.unlocked
    // Reading version and unlocked here makes them keys. The shown list is rebuilt when the
    // channels, the selected or opened category, the store, saved progress or the unlock state
    // change.
    val list = remember(browser.channels, browser.selected, browser.opened, version, Store.progressVersion, unlocked) {
        visibleNumbered(browser, version)
    }
    val counts = remember(browser.channels, version, Store.progressVersion, unlocked) {
        // With category counts turned off this is null, and CategoryLayout gets no counts.
        // Favourites are read under "live" for radio as well, while recents are read per kind.
        if (!Store.categoryCounts) null else categoryCountsFor(
            browser.channels.orEmpty(), Store.favorites("live"), Store.recentIds("live", kind),
            Store.hiddenCategories(kind), PinGate.lockedNow(kind),
        )
    }
    var editing by remember { mutableStateOf(false) }

    // The preview plays the focused TV channel a moment after the focus stops on it.
    val preview = remember { if (radio) null else VideoPlayer(PREVIEW_WIDTH) }
    // The preview player is released when the screen leaves the composition.
    DisposableEffect(preview) { onDispose { preview?.release() } }
    var previewId by remember { mutableStateOf<String?>(null) }
    // This is null until channels load, or when the previewed id is not among them.
    val previewed = browser.channels?.firstOrNull { it.id == previewId }
    // A new previewed channel cancels the pending run during the 400 ms delay, so scrolling past
    // channels does not start each one. The player is started only if it is not already on that
    // URL.
    LaunchedEffect(previewed) {
        val url = api.play(previewed ?: return@LaunchedEffect).url
        delay(400)
        if (preview != null && preview.url != url) preview.play(url, live = true)
    }
    // Plays the channel at [i] within the list shown; the player takes over the preview's player,
    // already on that channel, so the picture goes on without a restart.
    fun play(i: Int) {
        // The player gets the whole shown list as its queue, with i as the start, so it can step
        // between channels.
        val queue = list.map(api::play)
        // The preview is restarted only if it is on another URL or is neither playing nor
        // buffering. A preview that is already showing the channel is handed over without a
        // restart.
        if (preview != null && (preview.url != queue[i].url || !(preview.playing || preview.buffering))) preview.play(queue[i].url, live = true)
        // The player is given this very instance through player = preview.
        previewId = list[i].id
        nav.play(queue, i, player = preview)
    }
    // Typed digits are matched against channel numbers, not list positions: entering 12 plays the
    // channel numbered 12 in the shown list. indexOfNumber gives -1 when there is no match, and
    // then nothing happens.
    val entry = rememberNumberEntry { n -> list.indexOfNumber(n).takeIf { it >= 0 }?.let { play(it) } }

    Box(Modifier.fillMaxSize().numberKeys(entry)) {
        Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ScreenTitle(tr(if (radio) "radio_title" else "core_tab_live"))
                Spacer(Modifier.weight(1f))
                Row(Modifier.padding(end = 24.dp), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                    if (browser.selected == "__recent__") ClearRecentChip(kind)
                    val sort = Store.channelSort
                    // Each press moves to the next ChannelSort entry in declaration order, and the
                    // last entry wraps to the first. Every entry needs a key in SORT_KEYS, or
                    // getValue throws.
                    GhostButton(tr("tv_sort", tr(SORT_KEYS.getValue(sort))), {
                        Store.channelSort = ChannelSort.entries[(sort.ordinal + 1) % ChannelSort.entries.size]
                    })
                    GhostButton(tr(if (editing) "set_done" else "scr_login_edit"), { editing = !editing }, icon = Icons.Default.Edit)
                    if (!radio && list.isNotEmpty()) GhostButton(tr("tv_multiview"), {
                        // The tiles take over from the preview, which stops until a channel is played again.
                        preview?.stop()
                        // The tiles start on the previewed channel's index in the shown list, or
                        // on 0 when none is previewed.
                        nav.openMultiView(list.map(api::play), list.indexOfFirst { it.id == previewId }.coerceAtLeast(0))
                    }, icon = Icons.Default.GridView)
                }
            }
            when {
                // The error is checked before the channels, so a failed reload shows the error box
                // even when older channels are still loaded.
                browser.error != null -> LoadErrorBox(browser.error!!, browser::retry)
                browser.channels == null -> LoadingBox()
                else -> Row(Modifier.fillMaxSize()) {
                    // In edit mode browser.allCategories is listed instead. The move, hide and
                    // lock callbacks are passed only in edit mode, and are null otherwise.
                    CategoryLayout(
                        if (editing) browser.allCategories else browser.categories, browser.selected, browser::select,
                        Modifier.width(260.dp).fillMaxHeight(),
                        onMove = if (editing) browser::moveCategory else null,
                        shownCounts = counts,
                        locked = Store.lockedCategories(kind),
                        hidden = Store.hiddenCategories(kind),
                        onToggleHidden = if (editing) browser::toggleHidden else null,
                        lockToggle = if (editing) browser::toggleLocked else null,
                    )
                    val listState = rememberLazyListState()
                    // The channel list scrolls back to the top whenever the category changes.
                    LaunchedEffect(browser.selected) { scrollToTop(listState) }
                    val fav = Store.favorites("live")
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // The hint is drawn beneath the empty LazyColumn in the same box.
                        if (list.isEmpty()) EmptyHint(Modifier.fillMaxSize())
                        LazyColumn(state = listState, contentPadding = PaddingValues(8.dp)) {
                            // Channel ids are the item keys, so a list with duplicate ids would
                            // make LazyColumn throw.
                            itemsIndexed(list, key = { _, ch -> ch.id }) { i, ch ->
                                FocusCard(
                                    { play(i) },
                                    Modifier.fillMaxWidth().padding(vertical = 2.dp)
                                        .onFocusChanged { if (it.isFocused) previewId = ch.id },
                                    selected = ch.id == previewId,
                                    cornerRadius = 10.dp,
                                ) {
                                    Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                                        Text(ch.num.toString(), Modifier.width(44.dp), color = textDim, fontSize = 14.sp)
                                        MarqueeText(ch.name, Modifier.weight(1f))
                                        if (ch.id in fav) Icon(Icons.Default.Favorite, null, Modifier.padding(start = 8.dp).size(16.dp), tint = red)
                                        // Move buttons are not offered in the Recent category. The
                                        // shown list is passed so a move acts on the order the
                                        // user sees.
                                        if (editing && browser.selected != "__recent__") MoveButtons(false) { browser.moveChannel(list, ch.id, it) }
                                    }
                                }
                            }
                        }
                        VScrollbar(listState)
                    }
                    Column(Modifier.width(400.dp).fillMaxHeight().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        val frame = Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp)).background(Color.Black)
                        if (preview != null) {
                            // The preview can be clicked only while its channel is in the current
                            // list. After the category changes, a preview from the old category
                            // stays visible but cannot be clicked.
                            val i = list.indexOfFirst { it.id == previewId }
                            VideoView(preview, frame.then(if (i >= 0) Modifier.clickable { play(i) } else Modifier))
                        } else {
                            MusicVisualizer(RadioVisual.style, frame, compact = true)
                            GhostButton(tr(RadioVisual.style.label), { RadioVisual.next() }, icon = Icons.Default.GraphicEq)
                        }
                        // previewId is also set by focus on radio, so the name and favourite
                        // button appear there too, even with no video.
                        previewed?.let {
                            Text(it.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                            FavoriteButton("live", it.id)
                        }
                    }
                }
            }
        }
        // The overlay shows the typed digits and the name of the matching channel. When there is
        // no match, getOrNull(-1) gives null and no name is shown.
        NumberOverlay(
            entry.digits, entry.digits.toIntOrNull()?.let { list.getOrNull(list.indexOfNumber(it))?.name },
            Modifier.align(Alignment.TopEnd).padding(24.dp),
        )
    }
}

/** Width cap of the preview's frames. */
private const val PREVIEW_WIDTH = 960
