/*
 * Collects a numeric PIN in a modal dialog, either through a 3×4 grid of focusable keys or through
 * a physical keyboard. Both input paths feed the same three local functions, which append, delete
 * or submit against one remembered pin string and set or clear a shared error text. Submit checks
 * the minimum length locally, then passes the PIN to the caller; a non-null reply is shown as the
 * error and the entry is reset. A remembered focusedKey records which on-screen button has focus,
 * so keyboard Enter submits only when no button would also react to it.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.drabenex.desktop.i18n.tr

/** PIN de 4 à 8 chiffres. */
const val PIN_MIN = 4
/**
 * Upper limit enforced by addDigit; with PIN_MIN it also bounds the indicator to between 4 and 8
 * dots.
 */
const val PIN_MAX = 8

/**
 * Pavé numérique PIN 4–8 chiffres, focusable télécommande. Les touches sont de
 * vrais boutons (Compose gère Dpad/OK → clic, back → onDismiss). Auto-focus sur
 * "1" pour saisie immédiate à la télécommande. [onSubmit] reçoit la chaîne du
 * PIN ; il doit renvoyer null si OK, sinon un message d'erreur à afficher.
 */
@Composable
fun PinDialog(
    title: String,
    onDismiss: () -> Unit,
    hint: String? = null,
    onSubmit: (String) -> String?,
) {
    // Current digits as a string; kept across recompositions, but emptied after a rejected
    // submission.
    var pin by remember { mutableStateOf("") }
    // Null means no message; every added or deleted digit clears it, so a message lasts only until
    // the next edit.
    var error by remember { mutableStateOf<String?>(null) }
    // Read during composition so that submit, called later from click and key callbacks, can use
    // the text.
    val tooShort = tr("pin_too_short")
    // Digits beyond PIN_MAX are dropped, but the error is still cleared; with "12345678" entered,
    // pressing 9 leaves the pin unchanged.
    fun addDigit(c: Char) { if (pin.length < PIN_MAX) pin += c; error = null }
    // dropLast on an empty string gives an empty string, so deleting with nothing entered leaves
    // the pin empty.
    fun deleteDigit() { pin = pin.dropLast(1); error = null }
    fun submit() {
        // Below four digits onSubmit is never called; "123" shows the too-short message and keeps
        // the digits.
        if (pin.length < PIN_MIN) { error = tooShort; return }
        // A null reply means accepted, and nothing here changes on that path, so the pin and the
        // dialog stay as they are unless the caller acts.
        val e = onSubmit(pin)
        // A rejection shows the returned text and clears the entry, so the whole PIN must be typed
        // again.
        if (e != null) { error = e; pin = "" }
    }
    // Variante compacte (marges et textes réduits), désactivée.
    val compact = false
    // Keys are 1.3 times as wide as tall, giving 78 by 60 dp.
    val keySize = 60.dp
    val keyGap = 10.dp
    // Label of the focused button ("0"–"9", "⌫", "OK" or "cancel"), or null when none has focus or
    // a digit was typed since; maintained by each button's onFocusChanged.
    var focusedKey by remember { mutableStateOf<String?>(null) }
    BackHandler(enabled = false) { onDismiss() }
    Dialog(onDismissRequest = onDismiss) {
        // Saisie au clavier physique : chiffres, retour arrière, Entrée hors touche focalisée.
        val keyHandler: (KeyEvent) -> Boolean = remember(tooShort, onSubmit) {
            { ev: KeyEvent ->
                val ch = ev.utf16CodePoint.toChar()
                // Only KeyDown is acted on, so one press adds one digit; other event types return
                // false and pass on. Digits are matched by the typed character, so any key
                // producing '0'..'9' works. Enter submits only while focusedKey is null, because a
                // focused button handles Enter as its own click and would otherwise act twice. A
                // typed digit clears focusedKey, so Enter after typing submits instead of pressing
                // the key that holds the focus.
                if (ev.type != KeyEventType.KeyDown) false
                else if (ch in '0'..'9') { addDigit(ch); focusedKey = null; true }
                else if (ev.key == Key.Backspace) { deleteDigit(); true }
                else if ((ev.key == Key.Enter || ev.key == Key.NumPadEnter) && focusedKey == null) { submit(); true }
                else false
            }
        }
        // onPreviewKeyEvent on this outer column sees keys before the focused child; returning
        // true consumes digits and Backspace so the button never gets them, while false lets Enter
        // reach the focused button.
        Column(
            modifier = Modifier
                .arrowNavLayer()
                .widthIn(max = 360.dp)
                .background(surface1, RoundedCornerShape(14.dp))
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = if (compact) 10.dp else 18.dp)
                .onPreviewKeyEvent(keyHandler),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, color = Color.White, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            if (hint != null) Text(hint, color = textDim, fontSize = 12.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 4.dp))
            // Indicateur de saisie (points).
            Row(
                modifier = Modifier.padding(top = if (compact) 8.dp else 14.dp).height(18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Affiche au moins PIN_MIN points, plus un de plus à
                // chaque chiffre saisi jusqu'au max.
                val shown = maxOf(PIN_MIN, pin.length)
                // With "12" entered, four dots show and two are filled; with "123456", six dots
                // show, all filled.
                repeat(shown) { i ->
                    Box(
                        modifier = Modifier.size(14.dp)
                            .background(if (i < pin.length) Color.White else Color.White.copy(alpha = 0.18f), CircleShape),
                    )
                }
            }
            // Rendered even when empty and limited to one line, so the keypad below keeps its
            // position when a message appears.
            Text(error ?: "", color = Color(0xFFFF6B6B), fontSize = 13.sp, maxLines = 1, modifier = Modifier.padding(vertical = if (compact) 4.dp else 8.dp))
            // Labels double as actions: "⌫" deletes, "OK" submits, and any other label is a digit
            // whose first character is appended.
            val keys = listOf(
                listOf("1", "2", "3"),
                listOf("4", "5", "6"),
                listOf("7", "8", "9"),
                listOf("⌫", "0", "OK"),
            )
            Column(verticalArrangement = Arrangement.spacedBy(keyGap)) {
                keys.forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(keyGap)) {
                        row.forEach { k ->
                            val keyDesc = when (k) { "⌫" -> tr("pin_delete"); "OK" -> tr("pin_ok"); else -> k }
                            // Losing focus clears focusedKey only if this key still owns it, so
                            // when focus jumps to another key the old key's loss event doesn't
                            // erase the new value. Only key "1" gets focusOnOpen.
                            FocusCard(
                                onClick = {
                                    when (k) { "⌫" -> deleteDigit(); "OK" -> submit(); else -> addDigit(k[0]) }
                                },
                                modifier = Modifier.size(width = keySize * 1.3f, height = keySize)
                                    .semantics { contentDescription = keyDesc }
                                    .onFocusChanged { st ->
                                        if (st.hasFocus) focusedKey = k
                                        else if (focusedKey == k) focusedKey = null
                                    }
                                    .then(if (k == "1") Modifier.focusOnOpen() else Modifier),
                                cornerRadius = 10.dp,
                                containerColor = if (k == "OK") red.copy(alpha = 0.85f) else surface2,
                            ) {
                                // Repeats the key size so the label is centered over the whole key
                                // area.
                                Box(
                                    modifier = Modifier.size(width = keySize * 1.3f, height = keySize),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(k, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(if (compact) 8.dp else 14.dp))
            // Cancel calls onDismiss directly and registers as "cancel" in focusedKey, so Enter on
            // it is not also taken as a submit.
            FocusCard(
                onClick = onDismiss,
                modifier = Modifier.onFocusChanged { st ->
                    if (st.hasFocus) focusedKey = "cancel"
                    else if (focusedKey == "cancel") focusedKey = null
                },
                cornerRadius = 20.dp,
                containerColor = Color.Transparent,
            ) {
                Text(tr("cancel"), color = textDim, fontSize = 14.sp)
            }
        }
    }
}
