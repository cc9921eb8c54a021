/*
 * Draws one category row: optional type icon, name, optional count and lock mark, then controls
 * that appear only when their flag is set or their callback is non-null. Content only reads its
 * constructor inputs. Clicks go back to the caller through onMove, onToggleHidden and lockToggle,
 * wrapped in action objects kept with remember. As an extension of ColumnScope it can only be
 * called inside a column-like scope. The locked set drives both the passive lock mark and the lock
 * toggle.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.data.Category
import com.drabenex.desktop.i18n.tr

import kotlinx.coroutines.CoroutineScope

/** Contenuto di una riga categoria in [CategoryLayout]. Disegna: icona tipo
 *  categoria, nome, conteggio, lucchetto bloccata, in modalità spostamento
 *  frecce su/giù, toggle visibilità, toggle lucchetto. */
internal class CategoryRowContent(
    private val cat: Category,
    private val shownCounts: Map<String, Int>?,
    private val selected: Boolean,
    private val showLockMark: Boolean,
    private val locked: Set<String>,
    private val isPicked: Boolean,
    private val onMove: (String, Int) -> Unit,
    private val categories: List<Category>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val onToggleHidden: ((String) -> Unit)?,
    private val hidden: Set<String>,
    private val lockToggle: ((String) -> Unit)?,
) {
@Composable
    fun ColumnScope.Content() {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Icona del tipo categoria, davanti al nome, se presente.
                        val catIcon = categoryIcon(cat.id)
                        // The name's start padding depends on this icon: 6dp after it, 14dp when
                        // categoryIcon returns null.
                        catIcon?.let { icon ->
                            Icon(
                                icon,
                                contentDescription = null,
                                tint = if (selected) Color.White else textDim,
                                modifier = Modifier.padding(start = 12.dp).size(16.dp)
                            )
                        }
                        // This is null when shownCounts is null or has no entry for this id, and
                        // then no count is drawn.
                        val count = shownCounts?.get(cat.id)
                        Text(
                            cat.name,
                            color = if (selected) Color.White else textDim,
                            fontSize = 13.sp,
                            maxLines = 1,
                            modifier = Modifier
                                .padding(
                                    start = if (catIcon != null) 6.dp else 14.dp,
                                    end = when {
                                        // The end gap depends on what follows the name: 5dp before
                                        // a count, 4dp before a lock mark and 14dp when the name
                                        // ends the group. Example: no icon, count 7, locked and
                                        // showLockMark true gives the name 14dp start and 5dp end,
                                        // the count 4dp end and the lock 12dp end.
                                        count != null -> 5.dp
                                        showLockMark && cat.id in locked -> 4.dp
                                        else -> 14.dp
                                    },
                                    top = 8.dp, bottom = 8.dp
                                )
                        )
                        // Conteggio della categoria, se disponibile.
                        if (count != null) {
                            CategoryCount(
                                count, selected,
                                Modifier.padding(
                                    end = if (showLockMark && cat.id in locked) 4.dp
                                    else 14.dp
                                )
                            )
                        }
                        // Categoria bloccata → lucchetto.
                        if (showLockMark && cat.id in locked) {
                            // This uses the same test as the count's 4dp end padding, so the
                            // spacing before the lock stays consistent only while both conditions
                            // match.
                            LockMark(Modifier.padding(end = 12.dp))
                        }
                        // Categoria scelta per lo spostamento: frecce su/giù.
                        if (isPicked) {
                            // The key lists every value the action captures, so the object is
                            // rebuilt when any of them changes and is otherwise reused across
                            // recompositions. This keeps a stale categories list or scope out of
                            // the click handler.
                            val moveAction = remember(
                                onMove,
                                categories,
                                scope,
                                listState,
                                cat
                            ) { CategoryMoveAction(cat, onMove, categories, scope, listState) }
                            MoveButtons(false, moveAction)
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
                            ) { HiddenToggleAction(onToggleHidden, cat) }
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
                            ) { LockToggleAction(lockToggle, cat) }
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
}
