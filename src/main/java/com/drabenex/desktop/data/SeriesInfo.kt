package com.drabenex.desktop.data

/** Detalhes (sinopse, elenco, temporadas). */
data class SeriesInfo(
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val year: String?,
    val rating: Double,
    val backdrop: String?,
    val seasons: Map<Int, List<Episode>>,
    // itens extras (opcionais)
    val trailer: String? = null,
    val originalTitle: String? = null,
    val age: String? = null,
)
