/*
 * Produces a fake spectrum and waveform for demo visuals without audio input. Each update derives
 * tempo, section density and kick, snare and hat envelopes from smooth value noise. It then writes
 * per-band levels and peaks, smoothed energy and bass, and finally the wave buffer from sine
 * components scaled by those values.
 */
package com.drabenex.desktop.ui

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

// ------------------------------------------------------------------------------------------------
// SYNTHESIZER (demo) — generates smooth, musical-looking levels from drifting noise curves with a
// beat pulse layered on top.
// ------------------------------------------------------------------------------------------------

internal class SynthSpectrum(val bands: Int = 48) {
    val levels = FloatArray(bands)
    private val peaks = FloatArray(bands)
    val wave = FloatArray(WAVE_SIZE)   // normalized [-1..1]
    private var t = 0f
    private var beat = 0f
    private var ph1 = 0f; private var ph2 = 0f; private var ph3 = 0f; private var ph4 = 0f
    private val seed = Random.nextFloat() * 500f
    var bass = 0f; private set     // smoothed low-end energy
    var energy = 0f; private set   // smoothed overall loudness

    fun peak(band: Int) = peaks[band]

    fun update(dt: Float) {
        t += dt
        // noise returns [0,1), so tempo drifts between 104 and 130 bpm; at 117 bpm and dt=1/60,
        // beat grows by 0.0325.
        val bpm = 104f + 26f * noise(t * 0.015f + seed)
        beat += dt * bpm / 60f
        // pulse is the 0..1 position inside the current beat, so exp(-pulse*k) spikes at the start
        // of each beat.
        val pulse = beat - floor(beat)
        // Every other beat is the "snare".
        val odd = (floor(beat).toInt() and 1) == 1

        // Song "sections": energy drifts between sparse and dense, like verse/chorus.
        val section = 0.5f + 0.5f * noise(t * 0.06f + seed * 2f)
        // Percussion only enters in dense sections.
        val drums = ((section - 0.6f) / 0.1f).coerceIn(0f, 1f)
        // drums ramps from 0 at section 0.6 to 1 at 0.7, which silences kick and snare in sparse
        // sections.
        val kick = exp(-pulse * 8f) * drums
        // Snare + hi-hat hits.
        val snare = if (odd) exp(-pulse * 6f) * drums else 0f
        // Hats run at twice the beat rate and still sound at 0.4 strength without drums.
        val hatPhase = (beat * 2f) - floor(beat * 2f)
        val hat = exp(-hatPhase * 14f) * (0.4f + 0.6f * drums)

        var total = 0f
        for (b in 0 until bands) {
            val u = b.toFloat() / (bands - 1)
            val tilt = 0.64f - 0.3f * u
            val n1 = noise(t * (0.5f + u * 1.6f) + b * 3.17f + seed)
            val n2 = noise(t * (5f + u * 9f) + b * 7.31f + seed * 3f)
            var v = tilt * section * (0.5f + 0.5f * n1) + 0.14f * (n2 - 0.5f)
            // The kick feeds only u below 0.2, the snare a triangle around u=0.4 ±0.22, and the
            // hat ramps in from u=0.6 to full strength at 1.
            v += kick * 0.50f * (1f - u * 5f).coerceAtLeast(0f)
            v += snare * 0.28f * (1f - abs(u - 0.4f) / 0.22f).coerceAtLeast(0f)
            v += hat * 0.22f * ((u - 0.6f) / 0.4f).coerceIn(0f, 1f)
            v = v.coerceIn(0f, 1f)
            // Instant attack, slow release: a rise is taken at once, while a fall moves only 14%
            // toward v per update.
            levels[b] = if (v > levels[b]) v else levels[b] * 0.86f + v * 0.14f
            peaks[b] = max(peaks[b] - 0.01f, levels[b])   // peak cap falls slowly
            total += levels[b]
        }
        energy = energy * 0.80f + (total / bands) * 0.20f

        // Bass averages the lowest eighth of the bands, at least two of them: 48 bands gives 6.
        val lowBands = max(2, bands / 8)
        var lowSum = 0f
        for (i in 0 until lowBands) lowSum += levels[i]
        val bassNow = lowSum / lowBands
        bass = if (bassNow > bass) bassNow else bass * 0.90f + bassNow * 0.10f

        // Waveform built from several sine components: bass/kick = big low lobe, loudness = body,
        // hats/snare = fine fuzz, plus a slow drift.
        ph1 += dt * 0.9f;  ph2 -= dt * 1.7f; ph3 += dt * 3.1f;  ph4 -= dt * 0.35f
        val a1 = 0.08f + bass * 0.22f + kick * 0.08f      // bass swell
        val a2 = 0.04f + energy * 0.14f                    // overall loudness → body size
        val a3 = 0.02f + hat * 0.05f + snare * 0.04f       // fast transient fuzz
        val a4 = 0.05f * noise(t * 0.4f + seed)            // slow drift
        // The worst-case amplitudes sum to 0.38+0.18+0.11+0.05=0.72, which keeps samples inside
        // [-1,1].
        for (i in 0 until WAVE_SIZE) {
            val x = i.toFloat() / WAVE_SIZE
            wave[i] = (a1 * sin(TAU * (x * 2f + ph1))
                     + a2 * sin(TAU * (x * 7f + ph2)) * sin(TAU * (x * 1.3f + ph4))
                     + a3 * sin(TAU * (x * 29f + ph3))
                     + a4 * sin(TAU * (x * 4.5f - ph2 * 0.5f)))
        }
    }

    companion object {
        const val WAVE_SIZE = 1024
        private const val TAU = 6.2831855f

        // Cheap smooth 1-D value noise.
        private fun noise(x: Float): Float {
            val i = floor(x); val f = x - i
            val s = f * f * (3f - 2f * f)
            // A smoothstep blend of hashed lattice values, so the output is continuous and stays
            // in [0,1).
            return hash(i) * (1f - s) + hash(i + 1f) * s
        }

        private fun hash(n: Float): Float {
            val h = sin(n * 127.1f + 311.7f) * 43758.5453f
            // The fractional part of a scaled sine gives a pseudo-random value in [0,1) for each
            // lattice point.
            return h - floor(h)
        }
    }
}
