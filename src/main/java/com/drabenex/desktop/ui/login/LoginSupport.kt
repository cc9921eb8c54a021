/*
 * Supplies login-screen helpers: a string lookup that falls back through several translation
 * sources, a label for each account kind, and two composables, a consent checkbox row and an error
 * banner. The banner takes its title from the lookup, and the checkbox row keeps no state of its
 * own, so the caller owns the checked value.
 */
package com.drabenex.desktop.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.drabenex.desktop.data.AccountKind
import com.drabenex.desktop.i18n.Strings
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.FocusCard
import com.drabenex.desktop.ui.red

/** Resolution order: the shared translations, then login strings in the active language, then English, then the key. */
fun ltr(key: String, vararg args: Any?): String {
    // tr signals a missing shared translation by returning the key itself, so any other result is
    // taken as found.
    val translated = tr(key, *args)
    if (translated != key) return translated
    val raw = LoginStrings.get(Strings.language, key)
        ?: LoginStrings.get("en", key)
        ?: return key
    // A pattern whose placeholders don't match the arguments makes String.format throw, and then
    // the unformatted template is returned. For example, "%d items" with 3 gives "3 items", but
    // with "abc" it gives "%d items".
    return if (args.isEmpty()) raw else runCatching { String.format(raw, *args) }.getOrDefault(raw)
}

/**
 * The when has no else branch, so every AccountKind value needs its own branch here.
 */
fun kindLabel(kind: AccountKind): String = when (kind) {
    AccountKind.LARATV -> tr("lara_kind_laratv")
    AccountKind.XTREAM -> tr("lara_kind_xtream")
    AccountKind.M3U -> tr("lara_kind_m3u")
}

/** Consent checkbox row; selecting the card toggles it. */
@Composable
fun LoginConsentCheck(checked: Boolean, onChange: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    // The click only reports the inverted value, so the box changes only after the caller passes
    // the new value back as checked.
    FocusCard(
        onClick = { onChange(!checked) },
        modifier = modifier.fillMaxWidth(),
        selected = checked,
        cornerRadius = 10.dp,
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // When checked, the box is filled red with a red border. Otherwise it is transparent
            // with a 60% white border.
            Box(
                Modifier
                    .size(22.dp)
                    .background(if (checked) red else Color.Transparent, RoundedCornerShape(4.dp))
                    .border(2.dp, if (checked) red else Color.White.copy(alpha = 0.6f), RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (checked) Text("✓", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Text(tr("onb_consent"), color = Color.White, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/** Error banner with a title and the failure message. */
@Composable
fun LoginErrorBanner(message: String) {
    // Top alignment keeps the icon beside the title when a long message wraps onto several lines.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF3A1216), RoundedCornerShape(10.dp))
            .border(1.dp, red.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text("⚠", color = Color(0xFFFF6B6B), fontSize = 20.sp)
        Spacer(Modifier.width(12.dp))
        Column {
            // The title goes through ltr, so it can come from the login strings when the shared
            // translations lack it.
            Text(ltr("scr_login_failed"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            Text(message, color = Color(0xFFFFB4B4), fontSize = 13.sp)
        }
    }
}
