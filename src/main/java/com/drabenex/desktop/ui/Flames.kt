/*
 * Simulates rising flames and embers in a fixed-size ring of particles, advanced per frame by
 * update from spectrum data. Ambient spawns accumulate with energy, beats trigger cone bursts and
 * a flare, and rises in the high bands add small crackle bursts. Each live particle then eases
 * toward its rise speed, sways sideways, moves and ages. Here y grows upward from the bottom, and
 * life falls from 1 toward 0.
 */
package com.drabenex.desktop.ui

import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

/** A reusable flame/ember particle pool in normalized coords (0..1, y rising from the bottom). */
internal class Flames(val n: Int) {
    val x = FloatArray(n)
    val y = FloatArray(n)
    val vx = FloatArray(n)
    val vy = FloatArray(n)
    val life = FloatArray(n) // 0 = dead, 1 = just born
    private val lifeStep = FloatArray(n) // decay rate (1 / lifespan)
    val size = FloatArray(n)
    private val risePull = FloatArray(n) // target vertical speed (rise)
    val seed = FloatArray(n)
    var flare = 0f // 0..1, decays after a beat — drives a base glow

    /**
     * Next slot to write; new spawns overwrite the oldest slot, alive or not, so the pool never
     * grows.
     */
    private var ptr = 0
    private var budget = 0f    // background spawn accumulator
    private var crackle = 0f   // high-frequency ember spawn accumulator
    private var lastHi = 0f

    private fun spawn(px: Float, py: Float, pvx: Float, pvy: Float, rise: Float, size: Float, lifespan: Float) {
        val i = ptr; ptr = (ptr + 1) % n
        x[i] = px; y[i] = py; vx[i] = pvx; vy[i] = pvy; risePull[i] = rise
        // Life runs 1 to 0 over the given seconds; e.g. lifespan 2.0 gives lifeStep 0.5 per second.
        this.life[i] = 1f; lifeStep[i] = 1f / lifespan; this.size[i] = size
        seed[i] = Random.nextFloat() * 6.28f
    }

    /** A cone burst of embers at (px, ~bottom). `beat` scales the push. */
    private fun burst(px: Float, beat: Float, count: Int) {
        repeat(count) {
            // The angle is measured from straight up and spreads wider on stronger beats, about
            // ±0.45 rad at beat 0.
            val ang = (Random.nextFloat() - 0.5f) * (0.9f + beat * 0.5f) // -> up (0)
            val sp = 0.45f + Random.nextFloat() * 0.7f + beat * 0.5f
            spawn(
                px + (Random.nextFloat() - 0.5f) * 0.08f, -0.02f + Random.nextFloat() * 0.06f,
                sin(ang) * sp * 0.5f, cos(ang) * sp,
                0.12f + Random.nextFloat() * 0.2f,
                0.0018f + Random.nextFloat() * 0.0025f, 1.6f + Random.nextFloat() * 2.0f,
            )
        }
    }

    fun update(
        dt: Float, levels: FloatArray, bands: Int, bass: Float, energy: Float, hit: Boolean,
        t: Float, lite: Boolean,
    ) {
        var hi = 0f
        // Averages the top third of bands; with bands = 16 that is indices 10..15, six bands.
        for (b in (bands * 2 / 3) until bands) hi += levels[b]
        hi /= (bands - bands * 2 / 3).coerceAtLeast(1)

        // 1) Ambient spawn (bottom row) — always on, faster with energy.
        budget += (if (lite) 22f else 55f) * (0.35f + energy * 1.6f) * dt
        while (budget >= 1f) {
            budget -= 1f
            spawn(
                Random.nextFloat(), -0.02f, (Random.nextFloat() - 0.5f) * 0.06f,
                0.10f + Random.nextFloat() * 0.25f,
                0.10f + Random.nextFloat() * 0.22f,
                0.0012f + Random.nextFloat() * 0.0022f, 2.5f + Random.nextFloat() * 2.5f,
            )
        }

        // 2) Beat — 1-3 bursts at random horizontal positions, more with strong bass.
        if (hit) {
            flare = 1f
            val beat = 0.5f + bass * 0.6f
            // Non-lite mode uses one or two bursts, plus one more when bass exceeds 0.6; lite mode
            // always uses one.
            val bursts = if (lite) 1 else 1 + Random.nextInt(2) + (if (bass > 0.6f) 1 else 0)
            // With bass 1.0, beat is 1.1, so a non-lite burst holds (32 * 1.15).toInt() = 36
            // embers.
            repeat(bursts) { burst(0.1f + Random.nextFloat() * 0.8f, beat, ((if (lite) 14 else 32) * (0.6f + beat * 0.5f)).toInt()) }
            // Existing live particles get an upward kick of 0.12 to 0.27, which the rise pull
            // below then eases back.
            for (i in 0 until n) if (life[i] > 0f) vy[i] += 0.12f + bass * 0.15f // shake existing up
        }

        // 3) Crackle — spark at random spots when the high band transient-rises.
        crackle += ((hi - lastHi).coerceAtLeast(0f) * 30f + hi * 1.5f) * dt
        lastHi = hi
        if (crackle >= 1f) {
            // Reset to zero rather than decremented, so at most one crackle burst fires per frame
            // and any excess is dropped.
            crackle = 0f
            burst(Random.nextFloat(), 0.15f, if (lite) 4 else 9) // tiny, sparse embers
        }

        // Flare falls linearly, going from 1 to 0 in about 0.56 s.
        flare = (flare - dt * 1.8f).coerceAtLeast(0f)

        // 4) Integrate.
        for (i in 0 until n) {
            if (life[i] <= 0f) continue
            // Vertical speed relaxes toward the particle's own risePull, so beat kicks fade out.
            vy[i] += (risePull[i] - vy[i]) * (1f - exp(-dt * 0.9f))
            vx[i] += (sin(t * 1.3f + y[i] * 7f + seed[i]) * 0.22f +
                      sin(t * 0.37f + seed[i] * 2f) * 0.08f) * dt
            vx[i] *= exp(-dt * 1.1f)
            x[i] += vx[i] * dt
            y[i] += vy[i] * dt
            life[i] -= lifeStep[i] * dt
            // Particles past the top are killed at once instead of aging out.
            if (y[i] > 1.15f) life[i] = 0f
        }
    }
}
