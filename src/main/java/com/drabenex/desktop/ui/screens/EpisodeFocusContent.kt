/*
 * Draws one episode entry as a rounded thumbnail on the left and a text column on the right,
 * inside a padded Row whose children are vertically centred. The episode, its series and an
 * optional watch progress are fixed at construction. invoke emits UI, so it must be called from
 * composable code. The series only supplies a fallback image, and the progress only drives the bar
 * over the thumbnail.
 */
package com.drabenex.desktop.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.drabenex.desktop.data.Episode
import com.drabenex.desktop.data.Series
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.i18n.tr
import com.drabenex.desktop.ui.ProgressLine
import com.drabenex.desktop.ui.surface2
import com.drabenex.desktop.ui.textDim

/**
 * The FocusCard content for an episode row of the series detail screen:
 * a 150dp 16/9 thumbnail with the watch progress, next to a Column with
 * the episode number-dot-title, the duration and the plot.
 */
internal class EpisodeFocusContent(
    private val episode: Episode,
    private val series: Series,
    private val progress: Store.Progress?,
) {
@Composable
operator fun invoke(focusCard: ColumnScope) {
    Row(
        Modifier.padding(10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Width is fixed and height follows from the ratio: 150dp wide gives 150 × 9 / 16 =
        // 84.375dp tall. clip comes before background, so the grey fill and the image both get the
        // rounded corners.
        Box(
            Modifier.width(150.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(6.dp))
                .background(surface2), contentAlignment = Alignment.TopStart
        ) {
            // Episode thumbnail (falls back to the series cover)
            (episode.image ?: series.cover)?.let {
                // Crop fills the whole box and trims any overflow; with neither an episode image
                // nor a series cover, only the background shows.
                AsyncImage(
                    it,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Declared after the image so it draws on top, pinned to the bottom edge; a null
            // progress leaves no bar.
            progress?.let {
                ProgressLine(
                    it.fraction,
                    Modifier.align(Alignment.BottomCenter)
                )
            }
        }
        // weight(1f) gives this column all the row width left after the 150dp thumbnail.
        Column(
            Modifier.weight(1f).padding(horizontal = 14.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank title falls back to a translated label built from the number, so the line
            // reads like "3. " plus that label; it stays on one line and is ellipsised.
            Text(
                "${episode.num}. ${episode.title.ifBlank { tr("scr_episode", episode.num) }}",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Shown as given; a null duration leaves out the line.
            episode.duration?.let {
                Text(
                    it,
                    color = textDim,
                    fontSize = 12.sp
                )
            }
            // Capped at two lines with an ellipsis; a null plot leaves out the line.
            episode.plot?.let {
                Text(
                    it,
                    color = textDim,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}
}
