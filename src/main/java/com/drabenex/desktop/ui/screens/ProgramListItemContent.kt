/*
 * Renders one programme card in the guide as a row: a fixed-width time column on the left and a
 * weighted column on the right for badges, title, description and progress. The caller's flags and
 * the current time `now` decide colours, font weight and line counts, and nothing is stored
 * between calls.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.drabenex.desktop.data.EpgEntry
import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.AppIcons
import com.drabenex.desktop.ui.Badge
import com.drabenex.desktop.ui.ProgressLine
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.textDim
import com.drabenex.desktop.ui.textFaint

// Content of a programme card in the guide list: start/end times, live badge, replay icon,
// title, description and, for the current programme, its progress.
@Composable
internal fun ColumnScope.ProgramListItemContent(entry: EpgEntry, enabled: Boolean, isNow: Boolean, now: Long, canReplay: Boolean) {
    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
        // The fixed 64dp width keeps times aligned from card to card whatever their text width.
        Column(modifier = Modifier.width(64.dp)) {
            // Only the start time reflects `enabled`; the end time is always faint.
            Text(Fmt.time(entry.start),
                color = if (enabled) Color.White else textFaint, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(Fmt.time(entry.end), color = textFaint, fontSize = 12.sp)
        }
        // The weight gives this column all the width left after the time column.
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isNow) { Badge(tr("tv_badge_live")); Spacer(Modifier.width(8.dp)) }
                if (canReplay) {
                    Icon(AppIcons.replay, tr("tv_cd_watch_replay"), modifier = Modifier.size(16.dp), tint = red)
                    Spacer(Modifier.width(6.dp))
                }
                // The title dims only when the programme is past and has no replay, so a past
                // programme that can be replayed stays white.
                Text(entry.title,
                    color = if (entry.isPast(now) && !canReplay) textFaint else Color.White,
                    fontSize = 15.sp, fontWeight = if (isNow) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A blank description adds no Text at all, so the card has no empty line.
            if (entry.description.isNotBlank()) {
                // The current programme shows up to three lines and all others show one.
                Text(entry.description, color = textDim, fontSize = 12.sp,
                    maxLines = if (isNow) 3 else 1, overflow = TextOverflow.Ellipsis)
            }
            // The progress bar appears only for the current programme and is measured against
            // `now`.
            if (isNow) { Spacer(Modifier.height(6.dp)); ProgressLine(entry.progress(now)) }
        }
    }
}
