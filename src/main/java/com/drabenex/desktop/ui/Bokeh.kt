/*
 * Drives a pool of drifting bokeh particles whose brightness follows an audio spectrum, advanced
 * once per frame by update. Positions are normalized 0..1, with y falling as a particle rises.
 * Each particle keeps a fixed band position, and its glow chases that band's level, rising fast
 * and falling slowly. Callers read the public arrays and pulse to draw.
 */
package com.drabenex.desktop.ui

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/** Output-reactive bokeh. Each particle is pinned to a frequency band and brightens when
 *  that band is loud. On a detected beat a global [pulse] fires and then fades out. */
internal class Bokeh(val n: Int) {
    val x = FloatArray(n) { Random.nextFloat() }
    val y = FloatArray(n) { Random.nextFloat() }
    /**
     * Radius spans 0.04..0.18; multiplying two random floats skews most circles toward the small
     * end.
     */
    val radius = FloatArray(n) { 0.04f + Random.nextFloat() * Random.nextFloat() * 0.14f }
    private val vx = FloatArray(n) { (Random.nextFloat() - 0.5f) * 0.01f }
    private val vy = FloatArray(n) { -(0.004f + Random.nextFloat() * 0.01f) }     // drift upward
    private val phase = FloatArray(n) { Random.nextFloat() * 2 * PI.toFloat() }
    val band = FloatArray(n) { Random.nextFloat() }                       // 0 bass .. 1 treble
    val hueOffset = FloatArray(n) { Random.nextFloat() * 70f - 35f }
    val glow = FloatArray(n)
    var pulse = 0f
        private set

    fun update(dt: Float, levels: FloatArray, bands: Int, hit: Boolean, energy: Float, t: Float) {
        val tempo = 1f + energy * 1.2f                     // calm -> slow, energetic -> fast
        // Frame-rate independent smoothing factors: at dt = 1/60, attack is about 0.08 per frame
        // and decay about 0.023.
        val attack = 1f - exp(-dt * 5f)        // fast rise to the band's energy
        val decay = 1f - exp(-dt * 1.4f)       // slower release -> a held glow, not a strobe
        for (i in 0 until n) {
            x[i] += (vx[i] + sin(t * 0.25f + phase[i]) * 0.006f) * dt * tempo
            y[i] += vy[i] * dt * tempo
            val r = radius[i]
            // Once a particle has fully left the top edge, it re-enters just below the bottom at a
            // fresh x with glow reset, so it fades back in.
            if (y[i] < -r * 1.5f) { y[i] = 1f + r * 1.5f; x[i] = Random.nextFloat(); glow[i] = 0f }
            // Wraps horizontally over a 1.3-wide window (-0.15..1.15), so particles can leave the
            // frame before reappearing on the other side.
            if (x[i] < -0.15f) x[i] += 1.3f else if (x[i] > 1.15f) x[i] -= 1.3f
            // Maps band 0..1 to an index: with bands = 16, band 1.0 gives 15 * 0.85 = 12.75, so
            // index 12; the top bands are never sampled.
            val v = levels[(band[i] * (bands - 1) * 0.85f).toInt().coerceIn(0, bands - 1)]
            glow[i] += (v - glow[i]) * (if (v > glow[i]) attack else decay)
        }
        // A hit resets pulse to 1, after which it decays by exp(-2.5 dt), falling to about 8%
        // after one second.
        pulse = if (hit) 1f else pulse * exp(-dt * 2.5f)
    }
}
