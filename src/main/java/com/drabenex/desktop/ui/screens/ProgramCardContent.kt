/*
 * Renders the body of one EPG program card: a fixed 48dp start-time column beside a column with
 * the title line, an optional time/duration line, the description and a progress bar. The layout
 * depends on three inputs. The caller passes isNow and full (popup), and focused is read from the
 * surrounding card. The now parameter is a millisecond timestamp compared with entry.start and
 * entry.end to dim past programs and compute the minutes left.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.layout.Column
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
import com.drabenex.desktop.ui.LocalCardFocused
import com.drabenex.desktop.ui.MarqueeText
import com.drabenex.desktop.ui.ProgressLine
import com.drabenex.desktop.ui.red
import com.drabenex.desktop.ui.textDim
import com.drabenex.desktop.ui.textFaint

/**
 * Body estándar de una tarjeta de programa EPG:
 *   - hora a la izquierda, título (y detalle/descripción cuando aplica) a la derecha
 *   - badge Ahora, icono Replay y barra de progreso cuando aplica
 *   - título en marquee — en `full` (popup) sale completo
 *
 * `full` (popup): título y descripción COMPLETOS y sin recortar, bloques más separados.
 */
@Composable
internal fun ProgramCardContent(
    entry: EpgEntry, isNow: Boolean, replay: Boolean, now: Long, full: Boolean
) {
  // Focus comes from the enclosing composition, not from a parameter. The same call shows the
  // detail and a longer description whenever the card around it holds focus.
  val focused = LocalCardFocused.current
  // padding del contenedor (popup/card) para NO pegar el texto a los bordes.
  Row(Modifier.padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.Top) {
    // Hora en 13sp — atenuada si ya empezó (salvo ahora/repetición)
    Text(
        text = Fmt.time(entry.start),
        modifier = Modifier.width(48.dp),
        color = if (isNow || replay || entry.start > now) Color.White else textFaint,
        fontSize = 13.sp
    )
    Column(Modifier.weight(1f)) {
      // línea del título (badge Ahora · icono Replay · título)
      Row(verticalAlignment = Alignment.CenterVertically) {
        // The badge comes before the replay icon, which comes before the title. Each is followed
        // by a 6dp gap only when it is shown.
        if (isNow) {
          Badge(tr("tv_badge_now"))
          Spacer(Modifier.width(6.dp))
        }
        if (replay) {
          Icon(AppIcons.replay, tr("tv_cd_replay"), Modifier.size(14.dp), tint = red)
          Spacer(Modifier.width(6.dp))
        }
        // In the popup, a plain Text with no maxLines wraps the full title. Elsewhere the title
        // stays on one scrolling line.
        if (full) {
          // PROGRAME POPUP: título COMPLETO y sin recortar.
          Text(
              entry.title,
              color = if (entry.isPast(now) && !replay) textFaint else Color.White,
              fontSize = 15.sp,
              fontWeight = FontWeight.SemiBold
          )
        } else {
          // título marquee — 14sp, semibold si Ahora
          MarqueeText(
              entry.title,
              color = if (entry.isPast(now) && !replay) textFaint else Color.White,
              fontSize = 14.sp,
              fontWeight = if (isNow) FontWeight.SemiBold else FontWeight.Normal
          )
        }
      }
      // DETALLE COMPLETO (hora · duración · cuenta atrás) solo en activa/ahora/popup;
      // el resto muestra solo el título.
      if (isNow || focused || full) {
        // Integer division truncates partial minutes. For example, 20:00 to 21:30 is 5,400,000 ms,
        // which gives 90.
        val minutes = ((entry.end - entry.start) / 60000).toInt()
        // If now is past entry.end the difference is negative and is clamped to 0. If 59,999 ms
        // are left, the value also shows as 0.
        val left = ((entry.end - now) / 60000).toInt().coerceAtLeast(0)
        // The line reads start – end · duration. The remaining-minutes part is appended only for
        // the airing program.
        val time = "${Fmt.time(entry.start)} – ${Fmt.time(entry.end)} · " +
            tr("px_sleep_minutes", minutes) + (if (isNow) " · " + tr("tv_epg_left", left) else "")
        Text(time, color = textFaint, fontSize = 12.sp, maxLines = 1)
      }
      // DESCRIPCIÓN. En el popup: completa y debajo. En el carril: enfocada a 10
      // líneas, si no a 4 → corte ‘…’.
      if ((isNow || focused || full) && entry.description.isNotBlank()) {
        // The extra 4dp gap separates blocks only in the popup.
        if (full) Spacer(Modifier.height(4.dp))
        // The line limit is unlimited in the popup, 10 lines when focused and 4 otherwise.
        // Overflow ends with an ellipsis.
        Text(
            entry.description,
            color = if (focused || full) Color.White.copy(alpha = 0.85f) else textDim,
            fontSize = if (full) 14.sp else 13.sp,
            lineHeight = if (full) 19.sp else 17.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = if (full) Int.MAX_VALUE else (if (focused) 10 else 4)
        )
      }
      // Only the airing program gets a progress bar. The fraction comes from entry.progress(now).
      if (isNow) {
        Spacer(Modifier.height(4.dp))
        ProgressLine(entry.progress(now))
      }
    }
  }
}
