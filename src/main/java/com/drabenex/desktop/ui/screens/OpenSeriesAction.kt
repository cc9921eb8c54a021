/*
 * Binds a navigator and a series into a no-argument callback that opens that series.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.Nav
import com.drabenex.desktop.data.Series

/** Opens the given series through the navigator. */
internal class OpenSeriesAction(
    private val nav: Nav,
    private val sr: Series,
) : () -> Unit {
override operator fun invoke() { nav.openSeries(sr) }
}
