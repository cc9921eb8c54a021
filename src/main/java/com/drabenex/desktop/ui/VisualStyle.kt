/*
 * Lists the visualizer styles, each with a stored key and a label. next() steps through ORDER,
 * which is a fixed display order that differs from declaration order. of() turns a stored key back
 * into a style.
 */
package com.drabenex.desktop.ui

enum class VisualStyle(val key: String, val label: String) {
    OFF("off", "viz_off"),
    SPECTRUM("spectrum", "viz_spectrum"),
    CIRCLE("circle", "viz_circle"),
    WAVE("wave", "viz_wave"),
    AMBIENCE("ambience", "viz_ambience"),
    FIREWORKS("fireworks", "viz_fireworks"),
    AURORA("aurora", "viz_aurora"),
    MIX("mix", "viz_mix"),
    LIGHTS("lights", "viz_lights"),
    KALEIDOSCOPE("kaleidoscope", "viz_kaleidoscope"),
    FLAMES("flames", "viz_flames"),
    NEW_YEAR("newyear", "viz_new_year");

    /**
     * The modulo wraps past the end of ORDER, so MIX.next() is OFF, since MIX is the last entry.
     */
    fun next(): VisualStyle = ORDER[(ORDER.indexOf(this) + 1) % ORDER.size]

    companion object {
        val ORDER = listOf(
            OFF, SPECTRUM, CIRCLE, WAVE, AMBIENCE, FIREWORKS,
            FLAMES, NEW_YEAR, AURORA, LIGHTS, KALEIDOSCOPE, MIX,
        )

        /**
         * The keys "tunnel" and "pulsar" map to LIGHTS and "stars" maps to FIREWORKS. A null or
         * unknown key falls back to MIX.
         */
        fun of(key: String?): VisualStyle = when (key) {
            "tunnel", "pulsar" -> LIGHTS
            "stars" -> FIREWORKS
            else -> entries.firstOrNull { it.key == key } ?: MIX
        }
    }
}
