/*
 * Plays a short synthesized click for UI navigation. tick() checks the setting, the failure flag
 * and a 40 ms throttle, then builds the clip with open() on first use and restarts that one cached
 * clip from frame 0 on every later call. The clip, the failure flag and the last-tick time are
 * state shared by every caller.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.Store
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/**
 * Subtle UI-navigation tick sound. Synthesized once (a soft ~45 ms click) as a
 * PCM clip. Every call is gated on the user's navigation-sounds setting, and the
 * audio system is touched lazily so the setting can flip at runtime.
 */
object NavSound {
    private var clip: Clip? = null
    private var failed = false
    private var lastTick = 0L

    /** Gated on the user's setting; mutes ticks fired closer together than 40 ms so
     *  rapid repeats can't pile up clips. */
    fun tick() {
        if (!Store.navSound || failed) return
        val now = System.currentTimeMillis()
        if (now - lastTick < 40) return
        lastTick = now
        try {
            // The clip is built only once, on first use, and reused after that.
            val c = clip ?: open().also { clip = it }
            c.stop(); c.framePosition = 0; c.start()
        } catch (_: Throwable) {
            failed = true   // unplayable env — stop trying silently
        }
    }

    private fun open(): Clip {
        val sampleRate = 44100
        // At 44100 Hz, 45 ms gives 44100 * 45 / 1000 = 1984 samples, and each sample takes two
        // bytes.
        val n = sampleRate * 45 / 1000                    // 45 ms
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val t = i.toDouble() / sampleRate
            val attack = minOf(1.0, t / 0.002)            // 2 ms fade-in (no click)
            val decay = exp(-t / 0.011)                   // fast exponential tail
            val tone = 0.7 * sin(2 * PI * 1760 * t) + 0.3 * sin(2 * PI * 3520 * t)
            // The attack and decay each stay at or below 1 and the tone at or below 1, so the peak
            // is at most 0.6 * 0.35 = 0.21 of full scale.
            val v = attack * decay * tone * 0.6 * 0.35     // quiet — it's a tick, not a beep
            val s = (v * Short.MAX_VALUE).toInt()
            // The low byte is written first, to match the little-endian format declared below.
            pcm[i * 2] = (s and 0xff).toByte()
            pcm[i * 2 + 1] = (s shr 8 and 0xff).toByte()
        }
        // The format is 16-bit, mono, signed and little-endian, which is the layout the loop above
        // writes.
        val fmt = AudioFormat(sampleRate.toFloat(), 16, 1, true, false)
        return AudioSystem.getClip().apply { open(fmt, pcm, 0, pcm.size) }
    }
}
