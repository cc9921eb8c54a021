/*
 * The shared UI kit: buttons, the focusable card, badges, rows, scrollbars, titles, loading and empty
 * states, and the focus and arrow-key modifiers that let a keyboard or a remote drive every screen.
 * Focus shows as a white ring, a chosen card as a red one.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.LocalScrollbarStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.i18n.tr
import kotlinx.coroutines.launch

/** True inside a [FocusCard] while that card holds the focus. */
val LocalCardFocused: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** The app's focusable, clickable card; OK, Enter and a click run [onClick]. */
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    cornerRadius: Dp = 12.dp,
    containerColor: Color = surface1,
    content: @Composable ColumnScope.() -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(cornerRadius)
    Column(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (selected) surface2 else containerColor)
            .border(2.dp, if (focused) Color.White else if (selected) red else Color.Transparent, shape)
            .clickable(onClick = onClick),
    ) {
        CompositionLocalProvider(LocalCardFocused provides focused) { content() }
    }
}

/** Outlined secondary button. */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    OutlinedButton(
        onClick, modifier.focusHighlight(CircleShape),
        border = BorderStroke(1.dp, textFaint),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Color.White),
    ) { ButtonLabel(text, icon) }
}

/** Filled primary button. */
@Composable
fun RedButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    Button(
        onClick, modifier.focusHighlight(CircleShape),
        colors = ButtonDefaults.buttonColors(containerColor = red, contentColor = Color.White),
    ) { ButtonLabel(text, icon) }
}

@Composable
private fun RowScope.ButtonLabel(text: String, icon: ImageVector?) {
    if (icon != null) {
        Icon(icon, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
    }
    Text(text, fontSize = 14.sp)
}

/** Small round icon button. */
@Composable
fun MiniIconButton(icon: ImageVector, contentDescription: String?, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Icon(
        icon, contentDescription, tint = textDim,
        modifier = modifier.focusHighlight(CircleShape).clip(CircleShape).clickable(onClick = onClick)
            .padding(6.dp).size(20.dp),
    )
}

/** Small label chip; its text turns dark on a light [color]. */
@Composable
fun Badge(text: String, color: Color = red) {
    Text(
        text, color = if (color.luminance() > 0.4f) bg else Color.White,
        fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        modifier = Modifier.background(color, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
    )
}

/** A row of buttons that wraps when the width runs out. */
@Composable
fun ActionRow(spacing: Dp = 10.dp, content: @Composable () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) { content() }
}

/** One line of text that scrolls while its card is focused and ends with an ellipsis otherwise. */
@Composable
fun MarqueeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    fontSize: TextUnit = 14.sp,
    fontWeight: FontWeight = FontWeight.Normal,
) {
    val focused = LocalCardFocused.current
    Text(
        text, modifier.then(if (focused) Modifier.basicMarquee(Int.MAX_VALUE) else Modifier),
        color = color, fontSize = fontSize, fontWeight = fontWeight, maxLines = 1,
        overflow = if (focused) TextOverflow.Clip else TextOverflow.Ellipsis,
    )
}

/** Thin progress bar, [fraction] from 0 to 1. */
@Composable
fun ProgressLine(fraction: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(3.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.2f))) {
        Box(Modifier.fillMaxWidth(fraction.coerceIn(0f, 1f)).fillMaxHeight().background(red))
    }
}

/** Page heading. */
@Composable
fun ScreenTitle(text: String) {
    Text(
        text, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 24.dp, top = 20.dp, end = 24.dp, bottom = 12.dp),
    )
}

/** A titled horizontal row of items. */
@Composable
fun Rail(title: String, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(
            title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 24.dp, top = 8.dp, bottom = 8.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** Spinner while something loads. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier.fillMaxSize()) {
    Box(modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(36.dp), color = red, strokeWidth = 3.dp)
    }
}

/** A centred message in place of content. */
@Composable
fun MessageBox(text: String) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textDim, fontSize = 16.sp, textAlign = TextAlign.Center)
    }
}

/** The hint for a list with nothing in it. */
@Composable
fun EmptyHint(modifier: Modifier = Modifier) {
    Box(modifier, contentAlignment = Alignment.Center) {
        Text(tr("empty_hint"), color = textDim, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

/** Vertical scrollbar along the right edge of the enclosing Box. */
@Composable
fun BoxScope.VScrollbar(state: LazyListState) = Scrollbar(rememberScrollbarAdapter(state))

@Composable
fun BoxScope.VScrollbar(state: ScrollState) = Scrollbar(rememberScrollbarAdapter(state))

@Composable
private fun BoxScope.Scrollbar(adapter: ScrollbarAdapter) {
    VerticalScrollbar(
        adapter,
        Modifier.align(Alignment.CenterEnd).fillMaxHeight().padding(2.dp),
        style = LocalScrollbarStyle.current.copy(unhoverColor = textFaint.copy(alpha = 0.4f), hoverColor = textDim),
    )
}

/** A white ring around the element while it or something in it has the focus. */
fun Modifier.focusHighlight(shape: Shape = RoundedCornerShape(8.dp)): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.hasFocus }
        .then(if (focused) Modifier.border(2.dp, Color.White, shape) else Modifier)
}

/** Takes the focus when first shown, and again whenever [key] changes while [enabled]. */
fun Modifier.focusOnOpen(key: Any? = Unit, enabled: Boolean = true): Modifier = composed {
    val requester = remember { FocusRequester() }
    LaunchedEffect(key, enabled) {
        if (enabled) {
            withFrameNanos { }
            runCatching { requester.requestFocus() }
        }
    }
    focusRequester(requester)
}

private fun arrowDirection(key: Key): FocusDirection? = when (key) {
    Key.DirectionUp -> FocusDirection.Up
    Key.DirectionDown -> FocusDirection.Down
    Key.DirectionLeft -> FocusDirection.Left
    Key.DirectionRight -> FocusDirection.Right
    else -> null
}

/** Arrow keys that nothing inside took move the focus within this layer (a dialog). */
fun Modifier.arrowNavLayer(): Modifier = composed {
    val focus = LocalFocusManager.current
    onKeyEvent { e ->
        val dir = arrowDirection(e.key)
        dir != null && e.type == KeyEventType.KeyDown && focus.moveFocus(dir)
    }
}

/** Up and down leave a text field for the element above or below instead of moving its cursor. */
fun Modifier.dpadLeavesField(): Modifier = composed {
    val focus = LocalFocusManager.current
    onPreviewKeyEvent { e ->
        val dir = arrowDirection(e.key)
        e.type == KeyEventType.KeyDown && (dir == FocusDirection.Up || dir == FocusDirection.Down) && focus.moveFocus(dir!!)
    }
}

/** Makes a scrolling column focusable and scrolls it with up and down; at either end the key passes on. */
fun Modifier.arrowScroll(state: ScrollState): Modifier = composed {
    val scope = rememberCoroutineScope()
    onKeyEvent { e ->
        val step = when (e.key) { Key.DirectionUp -> -120f; Key.DirectionDown -> 120f; else -> 0f }
        val can = if (step < 0) state.canScrollBackward else step > 0 && state.canScrollForward
        if (can && e.type == KeyEventType.KeyDown) scope.launch { state.animateScrollBy(step) }
        can
    }.focusHighlight().focusable()
}
