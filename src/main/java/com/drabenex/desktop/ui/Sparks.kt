/*
 * Keeps a fixed pool of n sparks used as a ring buffer: burst overwrites slots starting at next,
 * and update both spawns bursts and moves live sparks. A burst fires on a beat hit once the 0.22 s
 * cooldown has passed, or after 0.6 s without any burst. Each burst also sets flash for the caller
 * to draw.
 */
package com.drabenex.desktop.ui

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

// ------------------------------------------------------------------------------------------------
// SPARKS — particle burst on beats / idle fill; sparks die out (no continuous stream).
// ------------------------------------------------------------------------------------------------

internal class Sparks(val n: Int) {
    val x = FloatArray(n); val y = FloatArray(n)
    val vx = FloatArray(n); val vy = FloatArray(n)
    val life = FloatArray(n)      // <= 0 means dead and free
    val hue = FloatArray(n)
    private var next = 0
    val flash = FloatArray(4)     // x, y, alpha, hue
    private var cooldown = 0f
    private var idle = 0f

    private fun burst(cx: Float, cy: Float, count: Int, h: Float, power: Float) {
        val warm = h + 40f + Random.nextFloat() * 80f
        repeat(count) { i ->
            val p = next; next = (next + 1) % n
            val a = Random.nextFloat() * 2f * PI.toFloat()
            val sp = (0.55f + Random.nextFloat() * 0.45f) * power
            x[p] = cx; y[p] = cy
            vx[p] = cos(a) * sp; vy[p] = sin(a) * sp
            life[p] = 0.75f + Random.nextFloat() * 0.25f
            // Every third spark gets the warmer shifted hue, and the rest stay within ±12 of h.
            hue[p] = if (i % 3 == 0) warm else h + Random.nextFloat() * 24f - 12f
        }
        flash[0] = cx; flash[1] = cy; flash[2] = 1f; flash[3] = h
    }

    fun update(dt: Float, bass: Float, energy: Float, hit: Boolean, t: Float) {
        cooldown -= dt
        idle += dt
        // The idle timer counts from the last burst of either kind, so quiet passages still get a
        // weaker burst every 0.6 s.
        if ((hit && cooldown <= 0f) || idle > 0.6f) {
            val power = 0.35f + bass * 0.45f + energy * 0.2f
            burst(
                cx = Random.nextFloat() * 1.3f - 0.65f,
                cy = -0.32f + Random.nextFloat() * 0.3f,
                count = if (hit) n / 4 else n / 6,
                h = (t * 37f + Random.nextFloat() * 140f) % 360f,
                power = if (hit) power else power * 0.7f,
            )
            cooldown = 0.22f
            idle = 0f
        }

        val drag = exp(-dt * 1.9f)
        val gravity = 0.26f
        // Sparks burn out faster as music energy rises.
        val fade = dt * (0.38f + energy * 0.12f)
        for (i in 0 until n) {
            if (life[i] <= 0f) continue
            // Positive gravity increases vy, so sparks speed up toward larger y while drag bleeds
            // off their speed.
            vx[i] *= drag; vy[i] = vy[i] * drag + gravity * dt
            x[i] += vx[i] * dt; y[i] += vy[i] * dt
            life[i] -= fade
        }
        flash[2] = (flash[2] - dt * 3f).coerceAtLeast(0f)
    }
}
