/*
 * Holds the EPG hits for one section; hits may be null.
 */
package com.drabenex.desktop.ui.screens

import com.drabenex.desktop.data.EpgHit

internal class ProgramSection(val hits: List<EpgHit>?)
