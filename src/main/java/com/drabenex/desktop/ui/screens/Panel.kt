package com.drabenex.desktop.ui.screens

/** Which side panel is open. */
internal enum class Panel { NONE, ARCHIVE, TRACKS, SLEEP, INFO, CHANNELS }
