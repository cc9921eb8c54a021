/*
 * File-private enum of PIN flow steps, with NONE for no step.
 */
package com.drabenex.desktop.ui

internal enum class PinStep { NONE, NEW, CONFIRM, OLD_FOR_CHANGE, OLD_FOR_REMOVE, KIDS_OFF }
