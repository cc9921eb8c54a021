/*
 * Draws the password visibility toggle icon as a composable lambda object. It reads the draft's
 * showPassword state, so the icon and its translated description switch together.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.AppIcons
import com.drabenex.desktop.ui.textDim

internal class AccountFormPasswordIcon(private val draft: LoginDraft) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // While the password is shown, the icon and its description offer to hide it, and
        // otherwise to show it.
        val icon = if (draft.showPassword) AppIcons.hidden else AppIcons.visible
        val cd = tr(if (draft.showPassword) "scr_login_hide_password" else "scr_login_show_password")
        Icon(icon, cd, Modifier.size(22.dp), tint = textDim)
    }
}
