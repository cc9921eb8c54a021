package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.LocalPlaylist

import java.io.File

/** Imports a local .m3u playlist file through [LocalPlaylist]. */
internal fun importM3uPlaylist(file: File): String? = LocalPlaylist.import(file)
