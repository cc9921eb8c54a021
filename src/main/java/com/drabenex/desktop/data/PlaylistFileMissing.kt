package com.drabenex.desktop.data

import java.io.IOException

/** Thrown when a playlist file is missing. */
class PlaylistFileMissing(val displayName: String) :
    IOException("Playlist file missing: $displayName")
