/*
 * Shows one short-lived message at a time through Compose state. show stores the text and bumps
 * seq. Host must be called inside a Box so it can align; it restarts its timer whenever seq
 * changes, clears the text after 2.5 s and fades the bubble in and out at the bottom center.
 */
package com.drabenex.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

// ------------------------------------------------------------------------------------------------
// TOASTS
// ------------------------------------------------------------------------------------------------

object Toaster {
    private var text by mutableStateOf<String?>(null)
    private var seq by mutableIntStateOf(0)   // bump key so repeated toasts retrigger the timer

    fun show(message: String) {
        // A new message replaces any current one instead of queueing.
        text = message
        seq += 1
    }

    @Composable
    fun Host(scope: BoxScope) {
        with(scope) {
            // A change of seq cancels the pending delay, so the newest message always gets a full
            // 2.5 s.
            LaunchedEffect(seq) {
                // Clearing text does not change seq, so the effect does not rerun on dismissal.
                if (text != null) {
                    delay(2500)
                    text = null
                }
            }
            AnimatedVisibility(
                visible = text != null,
                modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // orEmpty keeps Text non-null while the exit fade runs after text becomes null.
                Text(
                    text.orEmpty(),
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(Color(0xEE222222), RoundedCornerShape(8.dp))
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                )
            }
        }
    }
}
