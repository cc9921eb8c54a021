/*
 * Holds the shared animation state for the visualizers and steps it once per frame. tick() updates
 * the spectrum and advances MixState while Mix is active. It then feeds bass, energy and beat hits
 * to each particle system the style shows, and grows and fades the beat rings. The particle
 * systems are built lazily by the sparks/bokeh/flames/snow getters. lastT and lastBass carry over
 * between ticks: a repeated timestamp is ignored, and a backward one gives a zero step.
 */
package com.drabenex.desktop.ui

import kotlin.math.pow

internal object VizEngine {
    val spectrum = SynthSpectrum()
    val rings = ArrayList<Ring>()
    private var sparks: Sparks? = null
    private var bokeh: Bokeh? = null
    private var flames: Flames? = null
    private var snow: Snow? = null
    private var lastBass = 0f
    private var lastT = 0L

    /**
     * The cached instance is reused only while its n matches the requested count. A different n
     * replaces it with a fresh instance, dropping its current state.
     */
    fun sparks(n: Int): Sparks = sparks?.takeIf { it.n == n } ?: Sparks(n).also { sparks = it }
    fun bokeh(n: Int): Bokeh = bokeh?.takeIf { it.n == n } ?: Bokeh(n).also { bokeh = it }
    fun flames(n: Int): Flames = flames?.takeIf { it.n == n } ?: Flames(n).also { flames = it }
    fun snow(n: Int): Snow = snow?.takeIf { it.n == n } ?: Snow(n).also { snow = it }

    /** Does [st] draw the effect [s]? Mix does, while [s] is its current or previous effect. */
    private fun showing(st: VisualStyle, s: VisualStyle) =
        st == s || (st == VisualStyle.MIX && (MixState.current == s || MixState.previous == s))

    /** Advance every simulation to the timestamp [t] (nanoseconds), paced by the delta since the last tick. */
    fun tick(t: Long, st: VisualStyle, lite: Boolean) {
        if (t == lastT) return
        // The first tick gets dt 0. A 250 ms stall is clamped to 0.1 s so the simulations cannot
        // leap, and a backward timestamp is clamped to 0.
        val dt = if (lastT == 0L) 0f else ((t - lastT) / 1_000_000_000f).coerceIn(0f, 0.1f)
        lastT = t
        spectrum.update(dt)
        if (st == VisualStyle.MIX) MixState.advance(MixState.now())
        val k = dt * 60f  // 60-fps-equivalent steps, so sustained speed stays framerate-independent

        val bass = spectrum.bass
        // Beat onset: the bass jumped sharply and is above a floor.
        val hit = bass - lastBass > 0.04f && bass > 0.35f

        if (showing(st, VisualStyle.FIREWORKS)) sparks(sparkCount(lite)).update(dt, bass, spectrum.energy, hit, t / 1e9f)
        if (showing(st, VisualStyle.NEW_YEAR)) snow(snowCount(lite)).update(dt, bass, spectrum.energy, hit, t / 1e9f)
        if (showing(st, VisualStyle.FLAMES)) flames(flameCount(lite)).update(dt, spectrum.levels, spectrum.bands, bass, spectrum.energy, hit, t / 1e9f, lite)
        if (showing(st, VisualStyle.LIGHTS)) bokeh(bokehCount(lite)).update(dt, spectrum.levels, spectrum.bands, hit, spectrum.energy, t / 1e9f)

        // At most 14 rings exist at once. Each new ring starts at radius 0 and alpha 0.9, with an
        // angle that turns 40 per second of t, kept within 0..360.
        if (hit && rings.size < 14) {
            rings.add(Ring(0f, 0.9f, (t / 1e9f * 40f) % 360f))
        }
        // Stored after the hit test, so the next frame's onset is measured against this frame's
        // bass.
        lastBass = bass

        // Fades by 0.975 per 60-fps step. At dt 1/30 s, k is 2 and alpha is multiplied by about
        // 0.951.
        val ringFade = 0.975.pow(k.toDouble()).toFloat()
        for (r in rings) {
            r.radius += (0.012f + spectrum.energy * 0.020f) * k
            r.alpha *= ringFade
        }
        // A ring is removed as soon as it fades below 0.03 or grows past radius 1.6, whichever
        // comes first.
        rings.removeAll { it.alpha < 0.03f || it.radius > 1.6f }
    }
}
