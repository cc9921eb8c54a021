/*
 * Per-ring state: radius and alpha are mutable, while hue is fixed at construction.
 */
package com.drabenex.desktop.ui

internal class Ring(var radius: Float, var alpha: Float, val hue: Float)
