package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Series

/** "Yeni Diziler" — son eklenen 30 dizi (lastModified). */
internal fun newSeries(m: List<Series>): List<Series> =
    m.sortedByDescending { it.lastModified }.take(30)
