package com.drabenex.desktop.ui.screens

/** Sort mode of a list. [title] is the locale key. */
internal enum class Sort(val title: String) { NEW("scr_sort_newest"), AZ("scr_sort_az"), RATING("scr_sort_rating") }
