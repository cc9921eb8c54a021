package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import java.io.IOException

/** Thrown when a playlist yields no channels. */
class EmptyPlaylist : IOException(tr("lara_err_empty_playlist"))
