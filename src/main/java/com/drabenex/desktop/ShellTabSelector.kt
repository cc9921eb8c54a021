/*
 * Wraps shellSelectTab as a plain (Tab) -> Unit function. Each call passes the chosen tab,
 * together with the stored kids-tab flag, history list and current-tab state, unchanged.
 */
package com.drabenex.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.jvm.internal.Ref

class ShellTabSelector(private val kidsTabOpen: Ref.BooleanRef, private val history: SnapshotStateList<Tab>, private val tabState: MutableState<Tab>) : Function1<Tab, Unit> {
    override fun invoke(tab: Tab) {
        shellSelectTab(
            kidsTabOpen,
            history,
            tabState,
            tab,
        )
    }
}
