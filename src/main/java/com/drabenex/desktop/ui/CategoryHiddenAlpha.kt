/*
 * Graphics-layer block that draws a hidden category at 0.45 alpha and a visible one fully opaque.
 */
package com.drabenex.desktop.ui

import androidx.compose.ui.graphics.GraphicsLayerScope

/** Fades a hidden category. */
internal class CategoryHiddenAlpha(private val isHidden: Boolean) :
    Function1<GraphicsLayerScope, Unit> {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.alpha = if (isHidden) 0.45f else 1f
    }
}
