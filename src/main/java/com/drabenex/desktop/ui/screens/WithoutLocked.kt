package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Categorized

// Kilitli kategorideki öğeleri listeden gizle
fun withoutLocked(l: List<Categorized>, locked: Set<String>): List<Categorized> =
    l.filter { !it.anyCategoryIn(locked) }
