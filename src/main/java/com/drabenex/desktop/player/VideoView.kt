/*
 * Draws a video player's latest frame over a black fill, scaled to fit the area and centred, and
 * offers a helper that holds back a true value for a while. The Canvas reads the player's frame
 * counter, so each new frame makes it redraw, and then it fetches the image. A missing frame, or
 * one that fails to load or draw, leaves only the black background. rememberDelayed restarts its
 * coroutine whenever its input changes.
 */
package com.drabenex.desktop.player

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import kotlinx.coroutines.delay
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Rect

// Video kareleri doğrusal filtreyle, mipmap kullanılmadan ölçeklenir.
private val VIDEO_SAMPLING = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE)

/**
 * Oynatıcının son video karesini, en-boy oranını koruyarak modifier alanına ortalanmış
 * şekilde çizen Canvas. Kare yoksa ya da alınamıyorsa yalnızca siyah arka plan kalır.
 */
@Composable
fun VideoView(
    player: VideoPlayer,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier) {
        drawRect(Color.Black)
        // Kare sayacı okunur ki yeni karede Canvas yeniden çizilsin.
        player.frameCount
        val img = try {
            // Returning early from the Canvas lambda skips the image, but the black rectangle has
            // already been drawn.
            player.currentImage() ?: return@Canvas
        } catch (throwable: Throwable) {
            return@Canvas
        }
        // The smaller ratio wins so the whole frame fits. For example, a 1920x1080 frame in an
        // 800x600 area gives min(0.4167, 0.5556) = 0.4167, so the frame is drawn at 800x450 with y
        // = 75.
        // The frame is drawn in the picture's shape, not in that of its padded buffer.
        val imgHeight = if (player.aspect > 0f) img.width / player.aspect else img.height.toFloat()
        val scale = minOf(size.width / img.width, size.height / imgHeight)
        val w = img.width * scale
        val h = imgHeight * scale
        val x = (size.width - w) / 2f
        val y = (size.height - h) / 2f
        try {
            drawIntoCanvas { canvas ->
                canvas.nativeCanvas.drawImageRect(
                    img,
                    Rect.makeWH(img.width.toFloat(), img.height.toFloat()),
                    Rect.makeXYWH(x, y, w, h),
                    VIDEO_SAMPLING,
                    null,
                    true,
                )
            }
        } catch (throwable: Throwable) {
            // Çizilemeyen kare sessizce atlanır.
        }
    }
}

/**
 * [active] değeri [delayMs] boyunca true kaldıktan sonra true döner; [active] false olunca
 * hemen false olur.
 */
@Composable
fun rememberDelayed(active: Boolean, delayMs: Long = 1500): Boolean {
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(active) {
        // Resetting first means a new true value must wait the full delay again.
        shown = false
        if (active) {
            delay(delayMs)
            shown = true
        }
    }
    // The and with active makes the result false on the same recomposition where active turns
    // false, before the effect has run.
    return shown && active
}
