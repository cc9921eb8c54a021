/*
 * These are process-wide mutable fields, so any value set at runtime is seen by every reader.
 */
package com.drabenex.desktop

/**
 * Developer state-dump settings. Empty/null = those dumps do nothing.
 */
object Debug {
    var press: List<String> = emptyList()
    var tab: String? = null
    var render: String? = null
    // Delay before taking the first render dump, in milliseconds.
    var renderDelay: Long = 6_000L
}
