/*
 * Holds the result of loading EPG entries, an entry list or an error message.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.EpgEntry

internal class EpgState(val list: List<EpgEntry>? = null, val error: String? = null)
