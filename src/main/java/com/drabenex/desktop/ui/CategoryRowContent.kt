/*
 * Lays out one category row: an optional icon, then the name, then either reorder controls or a
 * count and a lock mark. A non-null onMove selects reorder mode, with single-line scrolling text
 * and move affordances. Otherwise the row is in browse mode. The row is highlighted when its id
 * equals selected, and in reorder mode also when it is picked. Where their callbacks are given, an eye
 * toggle hides or shows the category and a lock toggle locks or unlocks it.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.data.Category
import com.drabenex.desktop.i18n.tr

import kotlinx.coroutines.CoroutineScope

/** Content of a category card: icon, name, count, lock mark and move controls. */
@Composable
internal fun ColumnScope.CategoryRowContent(
    cat: Category,
    onMove: ((id: String, delta: Int) -> Unit)?,
    selected: String,
    isPicked: Boolean,
    shownCounts: Map<String, Int>?,
    showLockMark: Boolean,
    locked: Set<String>,
    categories: List<Category>,
    scope: CoroutineScope,
    listState: LazyListState,
    onToggleHidden: ((String) -> Unit)?,
    hidden: Set<String>,
    lockToggle: ((String) -> Unit)?,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // categoryIcon is called again below to choose the name's padding, so both calls must
        // agree for the spacing to match the drawn icon.
        categoryIcon(cat.id)?.let {
            Icon(
                it,
                contentDescription = null,
                modifier = Modifier.padding(start = 12.dp).size(18.dp),
                tint = if (cat.id == selected) Color.White else textDim
            )
        }
        // Less start padding when an icon precedes the name.
        val iconPad = if (categoryIcon(cat.id) != null) 8.dp else 12.dp
        // In reorder mode a picked row is styled like the selected one; for example, an unselected
        // but picked row gets white SemiBold text.
        if (onMove != null) {
            MarqueeText(
                cat.name,
                Modifier.weight(1f).padding(start = iconPad, top = 12.dp, end = 12.dp, bottom = 12.dp),
                if (cat.id != selected && !isPicked) textDim else Color.White,
                14.sp,
                if (cat.id != selected && !isPicked) FontWeight.Normal else FontWeight.SemiBold
            )
        } else {
            // In browse mode the name wraps to at most two lines with an ellipsis. Its end padding
            // drops to 6dp when a count follows it.
            Text(
                cat.name,
                Modifier.weight(1f).padding(
                    start = iconPad,
                    top = 10.dp,
                    end = if (shownCounts?.get(cat.id) != null) 6.dp else 12.dp,
                    bottom = 10.dp
                ),
                color = if (cat.id == selected) Color.White else textDim,
                fontSize = 14.sp,
                fontWeight = if (cat.id == selected) FontWeight.SemiBold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            // No count is drawn when shownCounts is null or has no entry for this id.
            shownCounts?.get(cat.id)?.let {
                CategoryCount(it, cat.id == selected, Modifier.padding(end = 12.dp))
            }
            if (showLockMark && locked.contains(cat.id)) {
                LockMark(Modifier.padding(end = 10.dp))
            }
        }
        // isPicked is checked first, so a picked row shows move buttons even in browse mode, where
        // the callback receives a null onMove.
        if (isPicked) {
            MoveButtons(
                true,
                remember(onMove, categories, scope, listState, cat) {
                    CategoryDropMoveInRow(cat, onMove, categories, scope, listState)
                }
            )
        } else if (onMove != null) {
            Text(
                "\u2195",
                Modifier.padding(end = 10.dp),
                color = textFaint,
                fontSize = 14.sp
            )
        }
                        // Toggle visibilità (non per la categoria "tutte").
                        if (onToggleHidden != null && cat.id != "__all__") {
                            // This only chooses the icon; the hidden set itself is changed by the
                            // caller through onToggleHidden.
                            val isHidden = cat.id in hidden
                            // The key is cat and the callback, so the onClick value keeps its
                            // identity between recompositions unless one of them changes.
                            val toggleAction = remember(
                                cat,
                                onToggleHidden
                            ) { CategoryHiddenAction(onToggleHidden, cat) }
                            Icon(
                                if (isHidden) AppIcons.hidden else AppIcons.visible,
                                contentDescription = null,
                                tint = textDim,
                                modifier = Modifier
                                    .padding(end = 10.dp)
                                    .focusHighlight(CircleShape)
                                    .size(18.dp)
                                    .clickable(onClick = toggleAction)
                            )
                        }
                        // Toggle lucchetto: lo stato bloccata si legge dal colore (rosso).
                        if (lockToggle != null && categoryLockable(cat.id)) {
                            // This applies only to ids that pass categoryLockable and is
                            // independent of showLockMark, so a locked category can show both the
                            // mark and this toggle.
                            val isLocked = cat.id in locked
                            val lockAction = remember(
                                cat,
                                lockToggle
                            ) { CategoryLockAction(lockToggle, cat) }
                            // Unlike the visibility icon, this one has a translated description
                            // naming what a click does: pin_unlock when locked, pin_lock
                            // otherwise.
                            Icon(
                                if (isLocked) AppIcons.lock else AppIcons.lockOpen,
                                contentDescription = tr(if (isLocked) "pin_unlock" else "pin_lock"),
                                tint = if (isLocked) red else textDim,
                                modifier = Modifier
                                    .padding(end = 10.dp)
                                    .focusHighlight(CircleShape)
                                    .size(18.dp)
                                    .clickable(onClick = lockAction)
                            )
                        }
    }
}
