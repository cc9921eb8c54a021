package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.Categorized
import com.drabenex.desktop.data.Store

// Yetişkin kategorisindeki veya adı yetişkin anahtarlarıyla eşleşen öğeleri listeden çıkar
fun withoutAdult(
    l: List<Categorized>,
    adultCats: Set<String>,
    name: (Categorized) -> String,
): List<Categorized> =
    l.filterNot { it.anyCategoryIn(adultCats) || Store.isAdultName(name(it)) }
