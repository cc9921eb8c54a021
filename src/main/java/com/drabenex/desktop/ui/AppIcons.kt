/*
 * The app's own icon names, each a plain Material ImageVector, so that non-composable code such as the
 * Tab enum can hold them.
 */
package com.drabenex.desktop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.ui.graphics.vector.ImageVector

object AppIcons {
    val play: ImageVector = Icons.Default.PlayArrow
    val replay: ImageVector = Icons.Default.Replay
    val hidden: ImageVector = Icons.Default.VisibilityOff
    val visible: ImageVector = Icons.Default.Visibility
    val movie: ImageVector = Icons.Default.Movie
    val series: ImageVector = Icons.Default.VideoLibrary
    val liveTv: ImageVector = Icons.Default.LiveTv
    val radio: ImageVector = Icons.Default.Radio
    val lock: ImageVector = Icons.Default.Lock
    val lockOpen: ImageVector = Icons.Default.LockOpen
    val back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val check: ImageVector = Icons.Default.Check
}
