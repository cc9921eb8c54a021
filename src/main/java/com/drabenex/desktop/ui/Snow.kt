/*
 * Simulates n snowflakes in normalized 0..1 coordinates, and update advances every flake once per
 * frame. A beat hit flips a shared gust direction, strengthens the gust and sets flash, which
 * decays on its own for the caller to read.
 */
package com.drabenex.desktop.ui

import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

// ------------------------------------------------------------------------------------------------
// SNOW — tiny white flakes that fall, drift on sine wind and gust on the beat.
// ------------------------------------------------------------------------------------------------

internal class Snow(val n: Int) {
    val x = FloatArray(n) { Random.nextFloat() }
    val y = FloatArray(n) { Random.nextFloat() }
    /**
     * The product of two randoms skews sizes toward small, within 0.002 to 0.014.
     */
    val size = FloatArray(n) { 0.002f + Random.nextFloat() * Random.nextFloat() * 0.012f }
    val phase = FloatArray(n) { Random.nextFloat() * 6.28f }
    private var gust = 0f
    private var gustDir = 1f
    var flash = 0f

    fun update(dt: Float, bass: Float, energy: Float, hit: Boolean, t: Float) {
        if (hit) {
            gustDir = -gustDir
            // Each hit adds at least 0.4, capped at 1.2, so rapid hits saturate rather than grow
            // without bound.
            gust = (gust + 0.4f + bass * 0.5f).coerceAtMost(1.2f)
            flash = 1f
        }
        gust *= exp(-dt * 1.4f)
        flash = (flash - dt * 2.2f).coerceAtLeast(0f)
        val wind = sin(t * 0.23f) * 0.035f + gust * gustDir * 0.22f
        val speed = 0.55f + energy * 0.9f + gust * 0.4f

        for (i in 0 until n) {
            // Size is normalized to about 0..1, so larger flakes fall faster and drift further.
            val depth = size[i] / 0.014f
            y[i] += (0.03f + depth * 0.11f) * speed * dt
            x[i] += dt * (wind * (0.4f + depth) + sin(t * 1.3f + phase[i]) * 0.015f)
            if (y[i] > 1.03f) {
                y[i] = -0.03f
                x[i] = Random.nextFloat()
            }
            // Horizontal wrap over a 1.06 span keeps the 0.03 margin: x=1.04 becomes -0.02.
            if (x[i] < -0.03f) x[i] += 1.06f else if (x[i] > 1.03f) x[i] -= 1.06f
        }
    }
}
