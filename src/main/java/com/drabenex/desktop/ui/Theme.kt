/*
 * The app's colours: a dark TV theme. Text on bg and on every surface stays readable in white, textDim
 * and textFaint; red marks focus, cursors and what is chosen, accent fills primary actions.
 */
package com.drabenex.desktop.ui

import androidx.compose.ui.graphics.Color

/** Screen background. */
val bg = Color(0xFF14111A)
/** Chips and rows on the background. */
val surface = Color(0xFF1D1925)
/** Dialogs, panels and text fields. */
val surface1 = Color(0xFF25202F)
/** Placeholders, keys and secondary buttons: lighter than [surface1]. */
val surface2 = Color(0xFF352E42)
/** Secondary text and icons. */
val textDim = Color(0xFFB9B3C6)
/** Fainter text: past items, paths, hints. */
val textFaint = Color(0xFF878195)
/** Brand red: focus, cursors, locks, progress. */
val red = Color(0xFFE53946)
/** Primary buttons, ratings and the chosen chip; white text reads on it. */
val accent = Color(0xFF7357E8)
/** A second badge colour. */
val accent2 = Color(0xFF0A8FA3)
/** Done and success marks. */
val green = Color(0xFF43A047)
