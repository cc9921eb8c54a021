/*
 * Holds one process-wide clock and scene choice for MIX. now() counts seconds from the object's
 * first use; feeding those times to advance() decides when current changes, while previous keeps
 * the outgoing scene.
 */
package com.drabenex.desktop.ui

/**
 * Shared clock and scene rotation for [VisualStyle.MIX].
 */
internal object MixState {
    /** Every style MIX rotates through: all but OFF and MIX itself. */
    val SCENES = VisualStyle.entries.filter { it != VisualStyle.OFF && it != VisualStyle.MIX }

    private val start = System.nanoTime()
    fun now(): Float = (System.nanoTime() - start) / 1_000_000_000f

    /**
     * The first scene is picked at random. [previous] starts out null, so the
     * first scene has nothing to crossfade from.
     */
    var current: VisualStyle = SCENES.random()
        private set
    var previous: VisualStyle? = null
        private set
    var since: Float = -1f
        private set

    /** The first call starts the clock; after that the scene changes once 60 seconds have passed. */
    fun advance(now: Float) {
        if (since < 0f) {
            since = now
            return
        }
        if (now - since >= 60f) {
            previous = current
            // Never step onto the scene already on screen.
            current = SCENES.filter { it != current }.random()
            since = now
        }
    }
}
