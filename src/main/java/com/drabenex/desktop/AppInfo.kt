/*
 * Holds the app version as a compile-time constant string for other code.
 */
package com.drabenex.desktop

/**
 * App metadata.
 */
object AppInfo {
    const val VERSION = "0.6.51"
}
