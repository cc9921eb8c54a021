/*
 * Draws an audio-reactive picture on a Compose Canvas, choosing one of several scenes by
 * VisualStyle. A frame-clock coroutine calls VizEngine.tick on each processed frame and then
 * writes the frame time into state; that write invalidates the canvas. The draw lambda then reads
 * the spectrum, rings and particle pools held by VizEngine and hands them to drawScene, which
 * dispatches to one scene function. In MIX mode two scenes are cross-faded through off-screen
 * layers. Lite mode cuts particle counts and detail, and both lite mode and a narrow canvas cap
 * the frame rate near 30 FPS. The scenes share one Path and one float buffer, so they must run one
 * after another on the draw thread.
 */
package com.drabenex.desktop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * These are the pool sizes requested from VizEngine; lite mode trades density for CPU. For
 * example, fireworks get 200 sparks in lite mode and 480 in full mode.
 */
internal fun bokehCount(lite: Boolean): Int = if (lite) 16 else 30
internal fun sparkCount(lite: Boolean): Int = if (lite) 200 else 480
internal fun flameCount(lite: Boolean): Int = if (lite) 320 else 800
internal fun snowCount(lite: Boolean): Int = if (lite) 140 else 320

/** Режим миксов: длительность сцены и плавного перехода (секунды) */
private const val MIX_SCENE_S = 60f
/**
 * The fade length drives k in onDraw: 0.75 s after a scene switch, k = 0.5 and both scenes draw at
 * half alpha.
 */
private const val MIX_FADE_S = 1.5f

/** Если область уже этой ширины — кадры ограничиваются так же, как в облегчённом режиме. */
private const val SMALL_WIDTH_PX = 900f

/** Целевой кадр облегчённого режима ограничиваем ~30 FPS: физика/отрисовка идёт реже. */
private const val LITE_FRAME_NS = 33_000_000L

/** Число шагов профиля ленты сияния в полном режиме. */
private const val AURORA_STEPS = 36

/**
 * Canvas-визуализатор. Уровни/волна берутся из [VizEngine], сцены рисуются в
 * [DrawScope].
 *
 * @param compact облегчённый режим для миниатюрного виджета (мало частиц, ниже
 * частота кадров).
 */
@Composable
fun MusicVisualizer(
    style: VisualStyle,
    modifier: Modifier,
    compact: Boolean = false,
) {
    // Returning here skips the frame loop and the Canvas, so this composable neither ticks
    // VizEngine nor draws while the style is OFF.
    if (style == VisualStyle.OFF) return

    // The draw lambda captures these references and reads their current contents each frame
    // instead of fetching them again.
    val spectrum = VizEngine.spectrum
    val rings = VizEngine.rings

    // Кадровое время + ширина области (dims[1]).
    val lite = compact
    // This is the only state the draw lambda reads that changes every frame. Writing it from the
    // loop is what schedules each redraw.
    var frameNanos by remember { mutableLongStateOf(0L) }
    // A plain array, not state, so writing the width during drawing triggers no extra redraw. The
    // loop sees the width one frame late, and sees 0 before the first draw, which counts as narrow
    // and throttles.
    val dims = remember { FloatArray(2) }

    // Пулы частиц по режиму.
    val sparks = VizEngine.sparks(sparkCount(lite))
    // The pools are fetched by count on every composition; onDraw is rebuilt whenever any of these
    // references changes.
    val bokeh = VizEngine.bokeh(bokehCount(lite))
    val flames = VizEngine.flames(flameCount(lite))
    val snow = VizEngine.snow(snowCount(lite))

    // MIX: переключение сцен через MixState
    val mix = MixState

    // Переиспользуемые объекты отрисовки — меньше аллокаций на кадр
    val path = remember { Path() }
    // The MIX fade sets the alpha before each saveLayer, so a value left over from an earlier
    // frame has no effect.
    val layerPaint = remember { androidx.compose.ui.graphics.Paint() }
    // drawAurora writes indices 0..steps into this buffer, so 37 slots cover the 36 steps of full
    // mode and the 20 steps of lite mode.
    val auroraY = remember { FloatArray(37) }

    // Текущую сцену корутина читает через State — без пересоздания цикла
    val currentStyle = rememberUpdatedState(style)
    // The current style is read through a State object, so a style change does not need a new loop
    // lambda.
    val frameLoop = remember(dims, lite, currentStyle) {
        suspend {
            // Holds the time of the last processed frame. A value of 0 means no frame yet, so the
            // first frame always runs.
            var last = 0L
            while (true) {
                // The throttle threshold is 33 ms − 2 ms = 31 ms. At 60 Hz, a frame 16.7 ms after
                // the last one is skipped and the one at 33.3 ms runs, giving about 30 FPS. The 2
                // ms margin keeps a slightly early frame (say 32.9 ms) from being dropped, which
                // would push the rate down to about 20 FPS.
                withFrameNanos { time ->
                    // Лёгкий режим или узкая область: кадры чаще ~30 FPS пропускаем
                    // (экономия CPU).
                    if (last != 0L && (lite || dims[1] < SMALL_WIDTH_PX)
                        && time - last < LITE_FRAME_NS - 2_000_000L
                    ) return@withFrameNanos
                    // last moves only on processed frames, so skipped frames keep adding up toward
                    // the threshold.
                    last = time
                    // tick runs before frameNanos changes, so the redraw caused by that write sees
                    // data already advanced for this frame.
                    VizEngine.tick(time, currentStyle.value, lite)
                    frameNanos = time
                }
            }
        }
    }
    // Keyed on the loop, it starts when the composable enters composition, restarts when lite
    // changes and is cancelled when it leaves. withFrameNanos suspends until each new frame.
    LaunchedEffect(frameLoop) { frameLoop() }

    // frameNanos is read inside the lambda rather than used as a key, so the lambda survives from
    // frame to frame and is rebuilt only when the style or a shared object changes.
    val onDraw: DrawScope.() -> Unit = remember(dims, style, mix, spectrum, lite, path, rings, sparks, flames, snow, auroraY, bokeh, layerPaint) {
        {
            // Records the width for the frame loop's narrow-area throttle.
            dims[1] = size.width
            // Converts nanoseconds to seconds; for example, 2_500_000_000 ns gives t = 2.5. Scenes
            // use t for hue drift, rotation and motion.
            val t = frameNanos / 1_000_000_000f
            if (style != VisualStyle.MIX) {
                drawScene(spectrum, t, lite, path, rings, sparks, flames, snow, auroraY, bokeh, style)
            } else {
                // плавный кроссфейд слоями: предыдущая сцена гаснет, текущая проявляется
                val prev = mix.previous
                // k rises from 0 to 1 over MIX_FADE_S of mix time; 0.75 after a switch gives k =
                // 0.5. The clamp keeps k at 1 once the fade has finished.
                val k = ((mix.now() - mix.since) / MIX_FADE_S).coerceIn(0f, 1f)
                // With no previous scene, or once the fade is complete, the current scene is drawn
                // directly with no layers.
                if (prev == null || k >= 1f) {
                    drawScene(spectrum, t, lite, path, rings, sparks, flames, snow, auroraY, bokeh, mix.current)
                } else {
                    // Each saveLayer renders its scene off-screen, and restore composites it with
                    // the paint alpha. At k = 0.2, the previous scene shows at 0.8 and the current
                    // one at 0.2.
                    val bounds = androidx.compose.ui.geometry.Rect(Offset.Zero, size)
                    val c = drawContext.canvas
                    layerPaint.alpha = 1f - k
                    c.saveLayer(bounds, layerPaint)
                    drawScene(spectrum, t, lite, path, rings, sparks, flames, snow, auroraY, bokeh, prev)
                    // Every saveLayer needs its own restore; without it, later drawing would stay
                    // inside that layer.
                    c.restore()
                    layerPaint.alpha = k
                    c.saveLayer(bounds, layerPaint)
                    drawScene(spectrum, t, lite, path, rings, sparks, flames, snow, auroraY, bokeh, mix.current)
                    c.restore()
                }
            }
        }
    }

    Canvas(modifier = modifier, onDraw = onDraw)
}

// ═════════════════════════════ Хелперы ═════════════════════════════

/** Цвет из «дрейфующего» hue — основа всей палитры. */
private fun hue(h: Float, s: Float = 0.85f, v: Float = 1f, a: Float = 1f): Color =
    Color.hsv((h % 360f + 360f) % 360f, s, v, a)

/**
 * Bars fill the middle 90% of the width, from 5% to 95%. For example, width 1000 with 32 bands
 * gives gap 4 and barW = (900 − 124) / 32 = 24.25.
 */
private fun DrawScope.drawSpectrum(s: SynthSpectrum, t: Float) {
    val bands = s.bands
    val gap = size.width * 0.004f
    val barW = (size.width * 0.9f - gap * (bands - 1)) / bands
    val left = size.width * 0.05f
    // The baseline sits at 62% of the height. Bars rise above it, and the reflection hangs below
    // it, offset by two gaps and 35% as tall as the bar.
    val mid = size.height * 0.62f
    val maxH = size.height * 0.5f
    for (i in 0 until bands) {
        // A level of 1 makes the bar reach half the canvas height above the baseline.
        val h = s.levels[i] * maxH
        val x = left + i * (barW + gap)
        // Each bar's hue is 4° further than the previous bar's, and the whole row drifts 20° per
        // second.
        val c = hue(t * 20f + i * 4f)
        // тело столбца — вертикальный градиент
        drawRoundRect(
            Brush.verticalGradient(listOf(c, c.copy(alpha = 0.55f)), startY = mid - h, endY = mid),
            topLeft = Offset(x, mid - h), size = Size(barW, h),
            cornerRadius = CornerRadius(barW / 3, barW / 3),
        )
        // отражение
        drawRoundRect(
            c.copy(alpha = 0.18f), topLeft = Offset(x, mid + 2f * gap),
            size = Size(barW, h * 0.35f), cornerRadius = CornerRadius(barW / 3, barW / 3),
        )
        // пик-маркер
        drawRect(Color.White.copy(alpha = 0.9f), Offset(x, mid - s.peak(i) * maxH - 4f), Size(barW, 3f))
    }
}

/**
 * This overload takes a SynthSpectrum, so the calls inside that pass a Brush or a Color resolve to
 * the standard DrawScope.drawCircle rather than recursing.
 */
private fun DrawScope.drawCircle(s: SynthSpectrum, t: Float) {
    val c = center
    // The base radius is 20% of the shorter side and grows by up to another 5% with the bass.
    val base = minOf(size.width, size.height) * (0.20f + s.bass * 0.05f)
    // Twice as many spokes as bands, so each band appears twice, mirrored.
    val n = s.bands * 2
    // центральный «ореол», дышащий басом
    drawCircle(
        Brush.radialGradient(
            listOf(hue(t * 15f, a = 0.35f + s.bass * 0.4f), Color.Transparent),
            center = c, radius = base * 2.2f,
        ),
        radius = base * 2.2f, center = c,
    )
    rotate(t * 8f, c) {
        for (i in 0 until n) {
            // зеркальная симметрия
            val src = if (i < s.bands) i else n - 1 - i
            val v = s.levels[src]
            val angle = (i.toFloat() / n) * PI.toFloat() * 2f
            // Every spoke has a minimum length of 15% of base, so silent bands still show, and a
            // full level adds 110% of base.
            val len = base * 0.15f + v * base * 1.1f
            val dir = Offset(cos(angle), sin(angle))
            // The stroke takes 60% of each spoke's share of the circumference, which leaves
            // visible gaps between neighbouring spokes.
            drawLine(
                color = hue(t * 15f + i * 3f),
                start = c + dir * (base * 1.05f),
                end = c + dir * (base * 1.05f + len),
                strokeWidth = (2f * PI.toFloat() * base / n) * 0.6f,
                cap = StrokeCap.Round,
            )
        }
    }
    // белое кольцо
    drawCircle(
        Color.White.copy(alpha = 0.25f + s.bass * 0.5f), base, c, style = Stroke(width = 3f),
    )
}

/**
 * Uses every step-th wave sample. For example, 1024 samples with step 4 give 256 points spread
 * evenly from x = 0 to the full width.
 */
private fun DrawScope.drawWave(s: SynthSpectrum, t: Float, lite: Boolean, path: Path) {
    val midY = size.height / 2f
    val amp = size.height * 0.35f
    val step = if (lite) 8 else 4
    val wave = s.wave
    val count = wave.size / step
    // несколько слоёв с разным hue и амплитудой
    val layers = if (lite) 2 else 3
    // Each successive layer is quieter: the amplitude factor goes 1.6, 1.25, 0.9, the stroke width
    // 8, 5.5, 3, and the alpha 0.9, 0.65, 0.4.
    for (layer in 0 until layers) {
        path.reset()
        for (i in 0 until count) {
            val x = size.width * i / (count - 1)
            val y = midY + wave[i * step] * amp * (1.6f - layer * 0.35f)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(
            path, hue(t * 25f + layer * 40f, a = 0.9f - layer * 0.25f),
            style = Stroke(width = 8f - layer * 2.5f, cap = StrokeCap.Round),
        )
    }
    // тонкий белый центр
    path.reset()
    // Traces the same points as layer 0 (factor 1.6), so the thin white line runs along the centre
    // of the widest coloured stroke.
    for (i in 0 until count) {
        val x = size.width * i / (count - 1)
        val y = midY + wave[i * step] * amp * 1.6f
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    drawPath(path, Color.White.copy(alpha = 0.8f), style = Stroke(width = 2f))
}

/**
 * All sizes are measured against half the shorter side. Additive blending makes overlapping blobs
 * and spokes brighten toward white.
 */
private fun DrawScope.drawAmbience(s: SynthSpectrum, rings: List<Ring>, t: Float, lite: Boolean) {
    val c = center
    val maxR = minOf(size.width, size.height) / 2f
    // дрейфующие цветовые пятна
    val blobs = if (lite) 2 else 3
    for (k in 0 until blobs) {
        val ang = t * (0.30f + k * 0.17f) + k * 2.1f
        val bx = c + Offset(cos(ang) * maxR * 0.5f, sin(ang * 1.3f) * maxR * 0.35f)
        // Blob radius grows with overall energy, and the first blob also swells with the bass.
        val r = maxR * (0.55f + s.energy * 0.6f + if (k == 0) s.bass * 0.4f else 0f)
        drawCircle(
            Brush.radialGradient(
                listOf(hue(t * 12f + k * 120f, a = 0.45f), Color.Transparent),
                center = bx, radius = r,
            ),
            radius = r, center = bx, blendMode = BlendMode.Plus,
        )
    }
    // расходящиеся кольца бита
    for (ring in rings) {
        // ring.radius is a fraction of maxR, and each ring's alpha also sets its stroke width,
        // from 3 px up to 11 px at alpha 1.
        val r = ring.radius * maxR
        drawCircle(
            hue(ring.hue, a = ring.alpha), r, c, style = Stroke(width = 3f + ring.alpha * 8f),
        )
    }
    // вращающиеся тонкие штрихи от уровней
    rotate(-t * 20f, c) {
        val spokes = 24
        for (i in 0 until spokes) {
            // Maps 24 spokes onto the bands. With 32 bands, spoke 23 reads band 30; the clamp
            // keeps the index in range when there are fewer bands than spokes.
            val v = s.levels[(i * s.bands / spokes).coerceAtMost(s.bands - 1)]
            val ang = (i.toFloat() / spokes) * PI.toFloat() * 2f
            val dir = Offset(cos(ang), sin(ang))
            drawLine(
                hue(t * 30f + i * 15f, a = 0.8f),
                c + dir * (maxR * 0.08f), c + dir * (maxR * (0.12f + v * 0.7f)),
                strokeWidth = 4f, cap = StrokeCap.Round, blendMode = BlendMode.Plus,
            )
        }
    }
}

/**
 * Spark coordinates are offsets from the centre, in units of the shorter side, so the burst scales
 * with the canvas.
 */
private fun DrawScope.drawFireworks(s: SynthSpectrum, sparks: Sparks, t: Float) {
    val c = center
    val s0 = minOf(size.width, size.height)
    // фон: подсветка оттенка снизу, усиленная басом
    drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, hue(t * 8f + 220f, 0.6f, a = 0.10f + s.bass * 0.18f)),
            startY = size.height * 0.4f,
        )
    )
    // всплеск взрыва (вспышка в точке выстрела)
    val f = sparks.flash
    // The flash array is used as x, y offset, intensity and hue. As intensity falls from 1 to 0,
    // the glow radius widens from 8% to 30% of the shorter side.
    if (f[2] > 0f) {
        val fx = c + Offset(f[0], f[1]) * s0
        val fr = s0 * (0.08f + 0.22f * (1f - f[2]))
        drawCircle(
            Brush.radialGradient(
                listOf(hue(f[3], 0.4f, a = 0.55f * f[2]), Color.Transparent),
                center = fx, radius = fr,
            ),
            radius = fr, center = fx, blendMode = BlendMode.Plus,
        )
    }
    val n = sparks.n
    for (i in 0 until n) {
        val life = sparks.life[i]
        // Spent sparks stay in the pool but are not drawn.
        if (life <= 0f) continue
        val p = c + Offset(sparks.x[i], sparks.y[i]) * s0
        // Sparks more than 10 px outside the canvas are skipped.
        if (p.x < -10 || p.y < -10 || p.x > size.width + 10 || p.y > size.height + 10) continue
        // The tail points back along the velocity and is scaled to 7% of the shorter side, so
        // faster sparks leave longer streaks.
        val trail = Offset(sparks.vx[i], sparks.vy[i]) * (s0 * 0.07f)
        // Alpha is full while life is at least 0.556. At life 0.3 it drops to 0.54.
        val a = (life * 1.8f).coerceAtMost(1f)
        // Saturation is 0.35 at life 1 and reaches the 0.95 cap at life 0, so high-life sparks
        // look paler.
        val sat = (0.95f - life * 0.6f).coerceIn(0.25f, 0.95f)
        // штрих-«хвост» — вытянут по скорости, тоньше с возрастом
        drawLine(
            hue(sparks.hue[i], sat, a = a),
            p - trail, p,
            strokeWidth = 2f + life * 3f, cap = StrokeCap.Round, blendMode = BlendMode.Plus,
        )
        // The core dot is drawn only while life is above 0.3; below that, only the tail remains.
        if (life > 0.3f) {
            // менее насыщенная точка-ядро искры
            drawCircle(hue(sparks.hue[i], sat * 0.5f, a = a), 1f + life * 2f, p, blendMode = BlendMode.Plus)
        }
    }
}

/**
 * Positions are fractions of the width and height, while radii are fractions of the shorter side.
 */
private fun DrawScope.drawBokeh(s: SynthSpectrum, b: Bokeh, t: Float, lite: Boolean) {
    val w = size.width
    val h = size.height
    val s0 = minOf(w, h)
    // фон: глубокий вертикальный градиент (фиолетово-синий), медленно дрейфует со временем
    val base = 232f + sin(t * 0.05f) * 18f
    drawRect(
        Brush.verticalGradient(
            listOf(hue(base, 0.60f, 0.11f), hue(280f, 0.50f, 0.05f)),
        ),
    )
    // centreHue дрейфует по кругу со временем + сдвиг от общей громкости
    val centreHue = 200f + sin(t * 0.035f) * 70f + s.energy * 20f
    // Sparks and flames skip spent entries, but every bokeh entry is drawn each frame.
    val n = b.n
    for (i in 0 until n) {
        val g = b.glow[i]
        // масштаб растёт от свечения огонька и общего пульса
        val burst = 0.85f + g * 0.40f + b.pulse * 0.06f
        // For example, radius 0.05 with glow 1 and pulse 0 gives burst 1.25, so r is 6.25% of the
        // shorter side.
        val r = s0 * b.radius[i] * burst
        val cx = b.x[i] * w
        val cy = b.y[i] * h
        val center = Offset(cx, cy)
        // общая яркость ограничена сверху, чтобы наложения не выжигали центр в белый
        val a = (0.08f + g * 0.42f + b.pulse * 0.08f).coerceAtMost(0.62f)
        // оттенок сдвигается по полосе спектра огонька
        val tint = hue(centreHue + b.hueOffset[i] + b.band[i] * 90f, 0.50f)
        // лёгкий вариант — простой 3-цветный градиент.
        val grad = if (lite) {
            // Three evenly spaced stops: solid tint, then a fade, then a transparent edge.
            Brush.radialGradient(
                listOf(tint.copy(alpha = a), tint.copy(alpha = a * 0.55f), Color.Transparent),
                center = center, radius = r,
            )
        } else {
            // A dimmer middle and a brighter ring at 90% of the radius, then a fade to transparent
            // at the edge, which gives the lens-bokeh look.
            Brush.radialGradient(
                colorStops = *arrayOf(
                    0f to tint.copy(alpha = a * 0.70f),
                    0.72f to tint.copy(alpha = a * 0.55f),
                    0.90f to tint.copy(alpha = a),       // яркое кольцо у края
                    1f to Color.Transparent,
                ),
                center = center, radius = r,
            )
        }
        drawCircle(grad, radius = r, center = center, blendMode = BlendMode.Plus)
    }
}

/**
 * Eight arms of dots. Odd arms wobble in the opposite direction to even arms, which produces the
 * mirror pattern.
 */
private fun DrawScope.drawKaleidoscope(s: SynthSpectrum, t: Float, lite: Boolean) {
    val c = center
    val s0 = minOf(size.width, size.height)
    val base = s0 * 0.5f
    val arms = 8
    val dots = if (lite) 7 else 12
    // мягкий центральный ореол
    drawCircle(
        Brush.radialGradient(
            listOf(hue(t * 18f + 300f, a = 0.30f + s.bass * 0.4f), Color.Transparent),
            center = c, radius = base * 1.1f,
        ),
        radius = base * 1.1f, center = c,
    )
    rotate(t * 6f, c) {
        for (a in 0 until arms) {
            val armAngle = a * (2f * PI.toFloat() / arms)
            val mirror = if (a % 2 == 0) 1f else -1f
            for (d in 0 until dots) {
                // u runs from 1/dots to 1, so no dot sits at the exact centre. With 12 dots, u
                // goes 0.083, 0.167, … 1.
                val u = (d + 1f) / dots                        // 0..1 вдоль радиуса
                // u = 1 reads the last band; with 32 bands the index is 31.
                val v = s.levels[(u * (s.bands - 1)).toInt()]  // уровень spectrum
                val r = base * u * (0.85f + s.bass * 0.2f)
                val wob = mirror * (0.18f + v * 0.25f) * sin(t * 0.7f + u * 5f)
                val ang = armAngle + wob
                val p = Offset(c.x + r * cos(ang), c.y + r * sin(ang))
                // This local size shadows DrawScope.size inside the loop body, so the canvas size
                // cannot be used below this point.
                val size = base * (0.012f + v * 0.06f) * (1.2f - u * 0.5f)
                drawCircle(
                    hue(t * 25f + u * 180f + a * 8f, a = 0.35f + v * 0.6f),
                    size, p,
                )
            }
        }
    }
    // светящийся центр — пульсирует от баса
    drawCircle(
        Color.White.copy(alpha = 0.15f + s.bass * 0.55f), base * (0.06f + s.bass * 0.06f), c,
    )
}

/**
 * ys must hold at least steps + 1 entries. Each band first fills ys and then builds two paths from
 * it.
 */
private fun DrawScope.drawAurora(
    s: SynthSpectrum,
    t: Float,
    lite: Boolean,
    path: Path,
    ys: FloatArray,
) {
    val h = size.height
    // Lite mode uses fewer profile points and two bands instead of four.
    val steps = if (lite) 20 else AURORA_STEPS
    val bands = if (lite) 2 else 4
    for (b in 0 until bands) {
        // общий профиль высоты полоски для заливки и светящейся ленты
        var topMin = Float.MAX_VALUE
        for (i in 0..steps) {
            val u = i.toFloat() / steps
            val xSpec = s.levels[(u * (s.bands - 1)).toInt()]
            // The base height is 28% of the canvas plus 9% for each further band. Two sine ripples
            // add movement, and a full spectrum level lifts the band up to 12% of the height.
            val y = h * (0.28f + b * 0.09f) +
                sin(u * 6f + t * (0.4f + b * 0.15f) + b * 1.7f) * h * 0.07f +
                sin(u * 13f - t * 0.7f) * h * 0.02f -
                xSpec * h * 0.12f // спектр поднимает ленту
            ys[i] = y
            // topMin is the highest point of the band, used as the start of the fill gradient.
            if (y < topMin) topMin = y
        }
        // мягкая заливка вниз (полупрозрачная, «северное сияние»)
        val bottom = h * (0.22f + s.energy * 0.25f + if (b == 0) s.bass * 0.15f else 0f)
        path.reset()
        for (i in 0..steps) {
            val x = size.width * i / steps
            if (i == 0) path.moveTo(x, ys[i]) else path.lineTo(x, ys[i])
        }
        // Returns along the same profile shifted down by bottom, so the filled shape follows the
        // top curve with a constant thickness.
        for (i in steps downTo 0) {
            path.lineTo(size.width * i / steps, ys[i] + bottom)
        }
        path.close()
        // Bands are 45° apart in hue around green, and the whole set sways ±60° slowly.
        val col = hue(140f + b * 45f + sin(t * 0.1f) * 60f, 0.7f)
        drawPath(
            path,
            Brush.verticalGradient(
                listOf(
                    col.copy(alpha = 0.55f), col.copy(alpha = 0.18f), Color.Transparent,
                ),
                startY = topMin, endY = topMin + bottom * 1.3f,
            ),
            blendMode = BlendMode.Plus,
        )
        // яркий верхний край ленты — линией
        path.reset()
        // The path was reset and filled above, so the top edge alone is rebuilt here for the
        // stroke.
        for (i in 0..steps) {
            val x = size.width * i / steps
            if (i == 0) path.moveTo(x, ys[i]) else path.lineTo(x, ys[i])
        }
        drawPath(
            path,
            col.copy(alpha = 0.5f + s.energy * 0.4f),
            style = Stroke(width = 2f + s.bass * 3f),
            blendMode = BlendMode.Plus,
        )
    }
}

/**
 * Paints the whole area opaque black first, so anything drawn earlier in the same layer is hidden.
 */
private fun DrawScope.drawFlames(s: SynthSpectrum, f: Flames, lite: Boolean) {
    val s0 = minOf(size.width, size.height)
    val w = size.width
    val h = size.height
    // затемнённый фон — огонь контрастнее
    drawRect(Color.Black)
    // тёплый прогрев снизу, усиленный басом и вспышкой
    val warm = (0.10f + s.bass * 0.14f + f.flare * 0.16f).coerceAtMost(0.4f)
    // The warm glow starts at 62% of the height; the alpha computed above caps it at 0.4.
    drawRect(
        Brush.verticalGradient(
            listOf(Color.Transparent, hue(4f, 0.95f, 0.55f, warm)),
            startY = h * 0.62f,
        ),
    )
    val n = f.n
    for (i in 0 until n) {
        val life = f.life[i]
        if (life <= 0f) continue
        // y летит кадр за кадром вверх (нормированный 0..1 → пиксели, ось вниз)
        val p = Offset(f.x[i] * w, h - f.y[i] * h)
        // Flames more than 20 px above or below the canvas are skipped.
        if (p.y < -20f || p.y > h + 20f) continue
        // The flicker varies between 0.2 and 1.0, and the per-particle seed keeps neighbouring
        // flames out of step.
        val flicker = 0.6f + 0.4f * sin(life * 37f + f.seed[i] * 5f)
        // Alpha is 0 both at life 1 and at life 0, and stays full between life 0.556 and 0.9
        // (before flicker). At life 0.95 it is 0.5; at life 0.2 it is 0.36.
        val a = ((1f - life) * 10f).coerceAtMost(1f) * (life * 1.8f).coerceAtMost(1f) * flicker
        // оттенок и насыщенность зависят от оставшейся жизни частицы
        val hueNow = 6f + 32f * life
        // Life from 1 to 0 moves the hue from 38° to 6° (yellow toward red) and raises saturation
        // from 0.75 to 1.
        val sat = 1f - life * 0.25f
        val col = hue(hueNow, sat, a = a)
        val sz = s0 * f.size[i] * (0.5f + life * 0.6f)
        // хвост языка тянется против направления скорости
        val tail = p - Offset(f.vx[i] * w, -f.vy[i] * h) * 0.06f
        drawLine(
            col.copy(alpha = a * 0.5f), tail, p,
            strokeWidth = sz, cap = StrokeCap.Round, blendMode = BlendMode.Plus,
        )
        // Full mode only: a wide, faint halo 2.6 times the flame size.
        if (!lite) {
            // мягкий ореол тёплого света вокруг каждого языка
            drawCircle(col.copy(alpha = a * 0.07f), sz * 2.6f, p, blendMode = BlendMode.Plus)
        }
        // яркое ядро
        drawCircle(col, sz, p, blendMode = BlendMode.Plus)
    }
}

/**
 * Builds a new snowbank path and a new wire path on every frame. Snow positions are fractions of
 * the width and height.
 */
private fun DrawScope.drawNewYear(s: SynthSpectrum, snow: Snow, t: Float, lite: Boolean) {
    val w = size.width
    val h = size.height
    val s0 = minOf(w, h)
    // фон: зимняя ночь — глубокий градиент с ледяным тоном
    drawRect(
        Brush.verticalGradient(
            listOf(hue(228f, 0.75f, 0.10f), hue(218f, 0.6f, 0.22f)),
        ),
    )
    // линии сугробов (заснеженная земля)
    val ice = Color(0xFFE8F0FF)
    // A closed shape along the bottom edge, with two cubic curves forming the bank's top between
    // 84% and 95% of the height.
    val bank = Path().apply {
        moveTo(0f, h)
        lineTo(0f, h * 0.90f)
        cubicTo(w * 0.25f, h * 0.84f, w * 0.45f, h * 0.95f, w * 0.65f, h * 0.89f)
        cubicTo(w * 0.80f, h * 0.85f, w * 0.92f, h * 0.88f, w, h * 0.86f)
        lineTo(w, h)
        close()
    }
    drawPath(bank, Brush.verticalGradient(listOf(ice, Color(0xFFB8C8E8)), startY = h * 0.84f))
    // снег
    val n = snow.n
    for (i in 0 until n) {
        val r = s0 * snow.size[i]
        val p = Offset(snow.x[i] * w, snow.y[i] * h)
        // Alpha grows with flake size; a size of 0.014 gives 0.95.
        val a = 0.45f + (snow.size[i] / 0.014f) * 0.5f
        // мелкие снежинки и лёгкий режим — простой диск; крупные — звёздочка из трёх штрихов.
        if (lite || r <= s0 * 0.008f) {
            // Small flakes, and every flake in lite mode, are plain discs at 60% of their radius.
            drawCircle(Color.White.copy(alpha = a), r * 0.6f, p)
        } else {
            val rot = t * 0.6f + snow.phase[i]
            for (k in 0 until 3) {
                val ang = rot + k * (PI.toFloat() / 3f)
                val d = Offset(cos(ang) * r * 1.5f, sin(ang) * r * 1.5f)
                drawLine(
                    Color.White.copy(alpha = a * 0.85f), p - d, p + d,
                    strokeWidth = r * 0.28f, cap = StrokeCap.Round,
                )
            }
        }
    }
    // гирлянда: по всей ширине + небольшие провисы
    val swags = 3
    val sag = h * 0.07f
    // Within each of the three spans, q = fractional part of fx·3, and 4q(1−q) peaks at 1
    // mid-span. For example, fx = 1/6 gives q = 0.5, so the wire sits the full sag below its 3.5%
    // top line.
    fun wireY(fx: Float) = h * 0.035f + sag * 4f * (fx * swags).mod(1f) * (1f - (fx * swags).mod(1f))
    val wire = Path().apply {
        moveTo(0f, wireY(0f))
        val segSteps = 96
        for (i in 1..segSteps) {
            val fx = i / segSteps.toFloat()
            // 96 segments give about 32 points per swag, which keeps each curve smooth.
            lineTo(fx * w, wireY(fx.coerceAtMost(0.9999f)))
        }
    }
    drawPath(wire, Color(0xFF1B2A1B), style = Stroke(width = s0 * 0.004f))

    // лампы: реагируют на спектр — столбец из bands отобран по позиции
    val bulbs = if (lite) 18 else 27
    // The five listed hues are red, amber, green, blue and purple.
    val palette = floatArrayOf(0f, 45f, 125f, 210f, 300f) // красн/янтарь/зел/голуб/пурп
    for (i in 0 until bulbs) {
        // Each bulb sits at the centre of an equal slot along the width, hung just below the wire.
        val fx = (i + 0.5f) / bulbs
        val bx = fx * w
        val by = wireY(fx) + s0 * 0.012f
        // уровень лампы = её полоса спектра + глобальный flash
        val band = ((i * 7) % s.bands).coerceIn(0, s.bands - 1)
        // «гирлянда мигает» — медленная синусоида поверх спектра, чтобы всегда было движение
        val flicker = 0.5f + 0.5f * sin(t * 2.2f - i * 0.9f)
        // Combines the bulb's band level, the snow flash and a slow travelling flicker, then
        // clamps the result to 0..1 so colour and glow stay in range.
        val lvl = (0.15f + s.levels[band] * 0.85f + snow.flash * 0.6f + flicker * 0.15f).coerceIn(0f, 1f)
        // The palette index advances one step every 2 s, so colours march along the strand.
        val col = hue(palette[(i + (t * 0.5f).toInt()) % palette.size], 0.9f - lvl * 0.25f, 0.35f + lvl * 0.65f)
        // свет лампы
        val r = s0 * 0.011f
        if (!lite) {
            drawCircle(
                Brush.radialGradient(
                    listOf(col.copy(alpha = lvl * 0.7f), Color.Transparent),
                    center = Offset(bx, by), radius = r * (2.5f + lvl * 3f),
                ),
                radius = r * (2.5f + lvl * 3f), center = Offset(bx, by), blendMode = BlendMode.Plus,
            )
        }
        // цоколь + колба
        drawRect(Color(0xFF3A3F3A), Offset(bx - r * 0.45f, by - r * 1.5f), Size(r * 0.9f, r * 0.7f))
        // The bulb's colour brightens and desaturates as its level rises.
        drawOval(col, topLeft = Offset(bx - r * 0.7f, by - r * 0.9f), size = Size(r * 1.4f, r * 2f))
    }
}

/**
 * Routes one scene to its drawing function. Scenes that do not use a given pool or buffer simply
 * ignore it.
 */
private fun DrawScope.drawScene(
    spectrum: SynthSpectrum,
    t: Float,
    lite: Boolean,
    path: Path,
    rings: ArrayList<Ring>,
    sparks: Sparks,
    flames: Flames,
    snow: Snow,
    ys: FloatArray,
    bokeh: Bokeh,
    s: VisualStyle,
) {
    when (s) {
        VisualStyle.SPECTRUM -> drawSpectrum(spectrum, t)
        VisualStyle.CIRCLE -> drawCircle(spectrum, t)
        VisualStyle.WAVE -> drawWave(spectrum, t, lite, path)
        VisualStyle.AMBIENCE -> drawAmbience(spectrum, rings, t, lite)
        VisualStyle.FIREWORKS -> drawFireworks(spectrum, sparks, t)
        VisualStyle.FLAMES -> drawFlames(spectrum, flames, lite)
        VisualStyle.NEW_YEAR -> drawNewYear(spectrum, snow, t, lite)
        VisualStyle.AURORA -> drawAurora(spectrum, t, lite, path, ys)
        VisualStyle.LIGHTS -> drawBokeh(spectrum, bokeh, t, lite)
        VisualStyle.KALEIDOSCOPE -> drawKaleidoscope(spectrum, t, lite)
        VisualStyle.OFF, VisualStyle.MIX -> Unit // OFF — выше; MIX развёрнут в onDraw
    }
}
