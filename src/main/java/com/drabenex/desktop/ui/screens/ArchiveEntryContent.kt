/*
 * Builds one padded row of an archive card: a fixed-width start time, a title column that takes
 * the remaining width, and a trailing replay icon. When isNow is true, the row adds a label under
 * the title and tints the icon red.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.data.EpgEntry
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.AppIcons
import com.drabenex.desktop.ui.MarqueeText
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.textDim

/** Content of one archive programme card: start time, title and a replay icon.
 *  [isNow] marks the programme that is airing now. */
@Composable
internal fun ColumnScope.ArchiveEntryContent(e: EpgEntry, isNow: Boolean) {
    Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 52dp width lines up every card's title at the same offset, whatever the length
        // of the formatted time.
        Text(
            Fmt.time(e.start), color = Color.White, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.width(52.dp),
        )
        // Weight 1f gives this column all the width left after the time and the icon, so a long
        // title cannot push the icon out of the row.
        Column(Modifier.weight(1f)) {
            MarqueeText(e.title)
            if (isNow) {
                Text(tr("tv_now_from_start"), color = red, fontSize = 11.sp)
            }
        }
        // The icon has no content description. Its tint follows isNow, so it matches the colour of
        // the label above.
        Icon(
            AppIcons.replay, null, Modifier.size(16.dp),
            tint = if (isNow) red else textDim,
        )
    }
}
