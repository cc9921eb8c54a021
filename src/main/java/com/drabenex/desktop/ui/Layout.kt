package com.drabenex.desktop.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/** True when the app is rendering for a 10-foot (TV) screen. */
val LocalTvLayout: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }
