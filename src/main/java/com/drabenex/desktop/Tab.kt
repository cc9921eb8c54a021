/*
 * Lists the main sections, pairing each with a string-resource key for its title and an icon.
 * Nav.goTab takes one of these values.
 */
package com.drabenex.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import com.drabenex.desktop.ui.AppIcons

/** Main sections of the app. */
enum class Tab(val titleRes: String, val icon: ImageVector) {
    /**
     * titleRes holds resource keys, not display text. RADIO and SETTINGS use keys without the
     * core_tab_ prefix. entries returns the values in this declaration order.
     */
    HOME("core_tab_home", Icons.Default.Home),
    LIVE("core_tab_live", AppIcons.liveTv),
    GUIDE("core_tab_guide", Icons.Default.DateRange),
    MOVIES("core_tab_movies", AppIcons.movie),
    SERIES("core_tab_series", AppIcons.series),
    RADIO("radio_title", AppIcons.radio),
    SEARCH("core_tab_search", Icons.Default.Search),
    FAVORITES("core_tab_favorites", Icons.Default.Favorite),
    SETTINGS("set_title", Icons.Default.Settings),
    ACCOUNT("core_tab_account", Icons.Default.Person),
}
