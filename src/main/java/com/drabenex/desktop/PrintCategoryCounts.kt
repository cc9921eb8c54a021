/*
 * Loads the VOD and series category lists one after the other and prints how many each has.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.XtreamApi

suspend fun printCategoryCounts(api: XtreamApi) {
    val vod = api.vodCategories(); val ser = api.seriesCategories()
    println("     vod cats=${vod.size} series cats=${ser.size}")
}
