/*
 * The parental card of Settings: set, change or remove the PIN, and Kids mode. Changing or removing
 * the PIN and turning Kids mode off first ask for the current PIN; a new PIN is typed twice. The
 * step in progress is a PinStep, and one PinDialog shows it, fresh for every step.
 */
package com.drabenex.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.i18n.tr

@Composable
fun ParentalSettings(api: XtreamApi) {
    val version = Store.version
    val pinSet = remember(version) { Store.pinSet }
    val kids = remember(version) { Store.kidsMode }
    var step by remember { mutableStateOf(PinStep.NONE) }
    // The first entry of a new PIN, until it is typed again.
    var first by remember { mutableStateOf("") }
    Text(tr("set_parental"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    Text(tr("set_parental_hint"), color = textDim, fontSize = 13.sp)
    ActionRow {
        if (!pinSet) GhostButton(tr("set_pin_set"), { step = PinStep.NEW })
        else {
            GhostButton(tr("set_pin_change"), { step = PinStep.OLD_FOR_CHANGE })
            GhostButton(tr("set_pin_remove"), { step = PinStep.OLD_FOR_REMOVE })
        }
    }
    // Kids mode needs a PIN to leave it, so it is offered only once one is set.
    if (pinSet) {
        SettingTitle(tr("set_kids_mode"), tr("set_kids_mode_hint"))
        Choices(listOf(true to "tool_report_on", false to "viz_off"), kids) { on ->
            if (on) Store.kidsMode = true else if (kids) step = PinStep.KIDS_OFF
        }
    }
    if (step == PinStep.NONE) return
    val title = tr(when (step) { PinStep.NEW -> "set_pin_new"; PinStep.CONFIRM -> "set_pin_confirm"; else -> "pin_enter" })
    val wrong = tr("pin_wrong"); val mismatch = tr("set_pin_mismatch"); val done = tr("set_done")
    key(step) {
        PinDialog(title, { step = PinStep.NONE }) { pin ->
            when (step) {
                PinStep.NEW -> { first = pin; step = PinStep.CONFIRM; null }
                PinStep.CONFIRM -> if (pin != first) mismatch else {
                    Store.setPin(pin); step = PinStep.NONE; Toaster.show(done); null
                }
                else -> if (!Store.checkPin(pin)) wrong else {
                    when (step) {
                        PinStep.OLD_FOR_CHANGE -> step = PinStep.NEW
                        PinStep.OLD_FOR_REMOVE -> {
                            Store.kidsMode = false; Store.setPin(null); step = PinStep.NONE; Toaster.show(done)
                        }
                        else -> { Store.kidsMode = false; step = PinStep.NONE }
                    }
                    null
                }
            }
        }
    }
}
