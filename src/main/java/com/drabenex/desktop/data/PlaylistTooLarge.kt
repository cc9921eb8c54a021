package com.drabenex.desktop.data

import java.io.IOException

/** Thrown when a playlist file is too large. */
class PlaylistTooLarge : IOException("Playlist file too large")
