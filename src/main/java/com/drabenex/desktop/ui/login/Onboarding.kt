/*
 * First start: the language, the startup choices and consent to the terms, on one page. Continue
 * goes on only once the terms are accepted.
 */
package com.drabenex.desktop.ui.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.RedButton
import com.drabenex.desktop.ui.ScreenTitle
import com.drabenex.desktop.ui.StartupSettings
import com.drabenex.desktop.ui.VScrollbar
import com.drabenex.desktop.ui.arrowNavLayer
import com.drabenex.desktop.ui.focusOnOpen
import com.drabenex.desktop.ui.screens.LanguagePicker

/** Shown until onboarding is done; [onDone] after the terms were accepted. */
@Composable
fun Onboarding(onDone: () -> Unit) {
    var consent by remember { mutableStateOf(Store.termsAccepted) }
    val scroll = rememberScrollState()
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).arrowNavLayer()) {
            ScreenTitle(tr("onb_welcome"))
            Column(
                Modifier.padding(horizontal = 24.dp).widthIn(max = 760.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(tr("set_section_appearance"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Box(Modifier.focusOnOpen()) { LanguagePicker() }
                Text(tr("onb_startup_title"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                StartupSettings()
                LoginConsentCheck(consent, { consent = it })
                RedButton(tr("onb_next"), {
                    if (consent) {
                        Store.termsAccepted = true
                        onDone()
                    }
                }, Modifier.alpha(if (consent) 1f else 0.4f))
            }
        }
        VScrollbar(scroll)
    }
}
