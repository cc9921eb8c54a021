/*
 * Turns number keys or a typed field into a channel number handed to a callback. Row and numpad
 * keys map to digits through digitOf, and the numberKeys modifier feeds them into a NumberEntry.
 * Each change to its digits state restarts the LaunchedEffect in rememberNumberEntry, so a number
 * is committed only after a quiet pause, and the digits are cleared before the callback runs.
 * NumberOverlay shows the pending digits read from that same state. ChannelNumberDialog parses its
 * own field and dismisses itself before calling onGo.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.i18n.tr
import kotlinx.coroutines.delay

/**
 * Salto directo a un canal por su número (TV en directo).
 *
 * Las teclas 0–9 (también el teclado numérico) van acumulando dígitos que
 * se muestran en un overlay grande y se confirman tras 1,5 s sin
 * pulsaciones. El diálogo [ChannelNumberDialog] permite teclear el número
 * en un campo y confirmarlo con «Ir».
 */

private val DIGIT_KEYS = listOf(
    Key.Zero, Key.One, Key.Two, Key.Three, Key.Four,
    Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine,
)
/**
 * Both lists run from zero to nine, so a key's index in either list is its digit value.
 */
private val NUMPAD_KEYS = listOf(
    Key.NumPad0, Key.NumPad1, Key.NumPad2, Key.NumPad3, Key.NumPad4,
    Key.NumPad5, Key.NumPad6, Key.NumPad7, Key.NumPad8, Key.NumPad9,
)

/** Dígito 0–9 de una tecla del teclado (fila o numpad), o null si no es uno. */
internal fun digitOf(e: KeyEvent): Char? {
    // indexOf gives -1 when the key is absent, and takeIf turns that into null, so the elvis chain
    // falls through to the numpad list and then returns null; for example, Key.NumPad7 is missing
    // from DIGIT_KEYS but has index 7 in NUMPAD_KEYS.
    val index = DIGIT_KEYS.indexOf(e.key).takeIf { it >= 0 }
        ?: NUMPAD_KEYS.indexOf(e.key).takeIf { it >= 0 }
        ?: return null
    // Adding an Int to a Char shifts its code point, so index 7 yields '7'.
    return '0' + index
}

/**
 * Acumulador de dígitos; [rememberNumberEntry] los confirma tras 1,5 s
 * sin pulsaciones.
 */
class NumberEntry {
    /**
     * Because this is Compose state, the overlay that reads it redraws, and the effect keyed on it
     * relaunches, on every change.
     */
    var digits by mutableStateOf("")

    fun add(digit: Char) {
        // Digits past the fourth are dropped, so at most 9999 can build up.
        if (digits.length < 4) digits += digit
    }
}

@Composable
internal fun rememberNumberEntry(onCommit: (Int) -> Unit): NumberEntry {
    // remember keeps one accumulator across recompositions, so the typed digits survive them.
    val entry = remember { NumberEntry() }
    // rememberUpdatedState lets a running timer call the latest onCommit without being restarted
    // when the caller passes a new lambda.
    val currentCommit by androidx.compose.runtime.rememberUpdatedState(onCommit)
    // Cada dígito reinicia el timer (la key cambia); al expirar, confirmar.
    LaunchedEffect(entry.digits) {
        // Clearing the digits also changes the key and relaunches the effect with an empty string,
        // and this return keeps that launch from committing anything.
        if (entry.digits.isEmpty()) return@LaunchedEffect
        delay(1500)
        // toInt drops leading zeros, so typing 0, 0, 7 commits 7.
        val number = entry.digits.toInt()
        // Clearing before the callback hides the overlay and ends the cycle, because the
        // relaunched effect returns at once.
        entry.digits = ""
        currentCommit(number)
    }
    return entry
}

/**
 * Modificador que convierte las teclas numéricas en dígitos del [entry].
 * Usar solo donde no hay un campo de texto enfocado esperando un número
 * (el reproductor); el diálogo de entrada usa su propio campo.
 */
fun Modifier.numberKeys(entry: NumberEntry): Modifier =
    this.onPreviewKeyEvent { event ->
        val digit = digitOf(event)
        // Returning false lets non-digit keys reach the other key handlers.
        if (digit == null) {
            false
        } else {
            // KeyDown y KeyUp se consumen; solo KeyDown añade el dígito.
            if (event.type == KeyEventType.KeyDown) entry.add(digit)
            true
        }
    }

/** Overlay de los dígitos en tránsito. */
@Composable
fun NumberOverlay(
    digits: String,
    channelName: String?,
    modifier: Modifier = Modifier,
) {
    // With no pending digits nothing is drawn, so the overlay disappears as soon as the entry is
    // cleared.
    if (digits.isEmpty()) return
    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.82f), RoundedCornerShape(10.dp))
            .padding(horizontal = 22.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.End,
    ) {
        Text(
            text = digits,
            color = Color.White,
            fontSize = 40.sp,
            fontWeight = FontWeight.Black,
        )
        // A null channel name means no match, so the line shows the not-found message built from
        // the digits, in red instead of textDim.
        Text(
            text = channelName ?: tr("tv_channel_not_found", digits),
            color = if (channelName != null) textDim else Color(0xFFFF6B6B),
            fontSize = 14.sp,
            maxLines = 1,
        )
    }
}

/**
 * Diálogo «Ir al canal N». Atrás lo cierra; «Ir» (o la acción Go del
 * teclado) lo cierra y emite [onGo] con el número. El campo toma el foco
 * al abrirse.
 */
@Composable
fun ChannelNumberDialog(
    onDismiss: () -> Unit,
    onGo: (Int) -> Unit,
) {
    // The field's text lives only in this dialog and starts empty each time the dialog enters
    // composition.
    var text by remember { mutableStateOf("") }
    BackHandler { onDismiss() }
    fun go() {
        // An empty field parses to null, so pressing Go then does nothing and the dialog stays
        // open.
        val n = text.toIntOrNull() ?: return
        // The dialog is dismissed before the number is passed on to onGo.
        onDismiss()
        onGo(n)
    }
    androidx.compose.material3.AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.arrowNavLayer(),
        containerColor = surface1,
        title = { androidx.compose.material3.Text(tr("tv_channel_go"), color = Color.White) },
        text = {
            androidx.compose.material3.OutlinedTextField(
                value = text,
                onValueChange = { text = it.filter(Char::isDigit).take(4) },
                modifier = Modifier.focusOnOpen().dpadLeavesField(),
                singleLine = true,
                textStyle = androidx.compose.ui.text.TextStyle(
                    color = Color.White,
                    fontSize = 28.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Go,
                ),
                keyboardActions = KeyboardActions(onGo = { go() }),
                colors = androidx.compose.material3.OutlinedTextFieldDefaults.colors(
                    cursorColor = red,
                    focusedBorderColor = red,
                ),
            )
        },
        confirmButton = {
            androidx.compose.material3.TextButton(
                onClick = { go() },
                // Resalta al mover el foco con el mando.
                modifier = Modifier.focusHighlight(),
            ) { androidx.compose.material3.Text(tr("tv_channel_go_btn")) }
        },
        dismissButton = {
            androidx.compose.material3.TextButton(
                onClick = onDismiss,
                modifier = Modifier.focusHighlight(),
            ) { androidx.compose.material3.Text(tr("action_cancel")) }
        },
    )
}
