/*
 * Recommends up to twenty same-category series, highest interest score first.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Series

fun similarSeries(all: List<Series>, series: Series): List<Series> {
    // Skips the series itself by matching id.
    val byCategory = all.filter { it.id != series.id && it.categoryIds.any(series::inCategory) }
    return byCategory.sortedByDescending { it.interestScore() }.take(20)
}
