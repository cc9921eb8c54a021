/*
 * require runs an action at once or parks it in pending, and Host, composed once, shows the PIN
 * dialog while something is parked.
 */
package com.drabenex.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.drabenex.desktop.data.Channel
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr

/** Guards actions behind the parental PIN: when a PIN is set and the session isn't
 *  unlocked, asks for the PIN before running. Host the dialog once near the root via [Host]. */
object PinGate {
    // Categories currently hidden as locked: none when no PIN is set or the session is
    // unlocked; otherwise that kind's locked categories.
    fun lockedNow(kind: String): Set<String> =
        if (!Store.pinSet || Store.unlocked) emptySet() else Store.lockedCategories(kind)

    /**
     * Only one action waits at a time, so a second require before entry replaces the first.
     */
    private var pending by mutableStateOf<(() -> Unit)?>(null)

    fun require(action: () -> Unit) {
        if (!Store.pinSet || Store.unlocked) action() else pending = action
    }

    @Composable
    fun Host() {
        val action = pending ?: return
        val wrong = tr("pin_wrong"); val enter = tr("pin_enter"); val hint = tr("pin_enter_hint")
        PinDialog(enter, { pending = null }, hint, { pin ->
            if (Store.checkPin(pin)) {
                if (!Store.kidsMode) Store.unlocked = true // adult mode: stay unlocked this session; kid mode: ask every time
                // Cleared before action() runs, so an action that calls require again can park a
                // new one.
                pending = null
                action()
                // The callback yields null on success and the wrong-PIN text on failure.
                null
            } else wrong
        })
    }
}

/** [channels] without those in a category that is locked now, TV or radio. */
fun unlockedChannels(channels: List<Channel>): List<Channel> {
    val locked = PinGate.lockedNow("live") + PinGate.lockedNow("radio")
    return if (locked.isEmpty()) channels else channels.filterNot { it.anyCategoryIn(locked) }
}
