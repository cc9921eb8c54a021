/*
 * The category list of a browsing screen and the parts of its rows. In browse mode a click selects a
 * category. In reorder mode (a non-null onMove) a click picks a row, its move buttons step it up or
 * down (onMove gets the id and the step, -1 or +1), and a second click drops it. Hidden categories
 * show faded; the eye and lock toggles appear where their callbacks are given.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.Category
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The list of [categories] with [selected] marked; see the file's head for the two modes. */
@Composable
fun CategoryLayout(
    categories: List<Category>,
    selected: String,
    onSelect: ((String) -> Unit)?,
    modifier: Modifier = Modifier,
    onMove: ((String, Int) -> Unit)? = null,
    shownCounts: Map<String, Int>? = null,
    showLockMark: Boolean = true,
    locked: Set<String> = emptySet(),
    hidden: Set<String> = emptySet(),
    onToggleHidden: ((String) -> Unit)? = null,
    lockToggle: ((String) -> Unit)? = null,
) {
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val pickedState = remember { mutableStateOf<String?>(null) }
    // Only reorder mode keeps a picked row.
    val picked = pickedState.value.takeIf { onMove != null }
    Box(modifier) {
        LazyColumn(state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
            items(categories, key = { it.id }) { cat ->
                FocusCard(
                    onClick = remember(cat, onSelect, onMove) { CategoryRowClick(cat, onSelect, onMove, pickedState) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
                        .graphicsLayer(CategoryHiddenAlpha(cat.id in hidden)),
                    selected = cat.id == selected,
                    cornerRadius = 10.dp,
                    containerColor = if (cat.id == picked) surface1 else Color.Transparent,
                ) {
                    CategoryRowContent(
                        cat, onMove, selected, cat.id == picked, shownCounts, showLockMark, locked,
                        categories, scope, listState, onToggleHidden, hidden, lockToggle,
                    )
                }
            }
        }
        VScrollbar(listState)
    }
}

/** A row's click: in reorder mode it picks the row or drops the picked one, else it selects. */
internal fun categoryLayoutClick(
    onSelect: ((String) -> Unit)?,
    onMove: ((String, Int) -> Unit)?,
    pickedState: MutableState<String?>,
    id: String,
) {
    if (onMove != null) pickedState.value = if (pickedState.value == id) null else id
    else onSelect?.invoke(id)
}

/**
 * Steps category [id] by [delta] within [categories] through [onMove]; a step past either end, or an
 * id not in the list, does nothing. The list scrolls by a row when the step reaches its edge.
 */
internal fun categoryLayoutMove(
    onMove: ((String, Int) -> Unit)?,
    categories: List<Category>,
    scope: CoroutineScope,
    listState: LazyListState,
    id: String,
    delta: Int,
) {
    val from = categories.indexOfFirst { it.id == id }
    if (onMove == null || from < 0 || from + delta !in categories.indices) return
    onMove(id, delta)
    val shown = listState.layoutInfo.visibleItemsInfo
    if (shown.isNotEmpty() && (from + delta <= shown.first().index || from + delta >= shown.last().index))
        scope.launch { listState.animateScrollBy(delta * shown.first().size.toFloat()) }
}

/** Icon of a pseudo-category (all, favourites, recent); null for a provider's category. */
fun categoryIcon(id: String): ImageVector? = when (id) {
    "__all__" -> Icons.AutoMirrored.Filled.List
    "__fav__" -> Icons.Default.Favorite
    "__recent__" -> Icons.Default.History
    else -> null
}

/** Only a provider's categories can be locked, not the pseudo-categories. */
fun categoryLockable(id: String): Boolean = categoryIcon(id) == null

/** Up and down buttons; with [focusFirst] the up button takes the focus when they appear. */
@Composable
fun MoveButtons(focusFirst: Boolean, onMove: (Int) -> Unit) {
    Row(Modifier.padding(end = 6.dp)) {
        MiniIconButton(Icons.Default.KeyboardArrowUp, null, if (focusFirst) Modifier.focusOnOpen() else Modifier) { onMove(-1) }
        MiniIconButton(Icons.Default.KeyboardArrowDown, null) { onMove(1) }
    }
}

/** Padlock of a locked category. */
@Composable
fun LockMark(modifier: Modifier = Modifier) {
    Icon(AppIcons.lock, null, modifier.size(14.dp), tint = red)
}

/** Item count of a category. */
@Composable
fun CategoryCount(count: Int, selected: Boolean, modifier: Modifier = Modifier) {
    Text(
        count.toString(), color = if (selected) Color.White else textDim, fontSize = 12.sp,
        modifier = modifier.background(surface2, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 1.dp),
    )
}
