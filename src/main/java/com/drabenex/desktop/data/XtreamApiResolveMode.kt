/*
 * Passes the Lara login result to laraAccount; a NotLaraServer error instead sets kind to
 * AccountKind.XTREAM.
 */
package com.drabenex.desktop.data

private fun XtreamApi.laraLoginOrXtream() = try { laraAccount(lara!!.login()) } catch (e: NotLaraServer) { kind = AccountKind.XTREAM }

internal fun XtreamApi.modeProbe(){laraLoginOrXtream()}
