/*
 * Mutable retry bookkeeping for one playback: counters, last position and duration, a completion
 * flag, pending jobs and the last activity time, first stamped at construction.
 */
package com.drabenex.desktop.ui.screens

import kotlinx.coroutines.Job

internal class RetryState {
    var retries = 0           // gap/stall retries
    var vodRetries = 0        // VOD-specific open-failure retries
    var openAttempts = 0      // absolute open count
    var lastPos = 0L
    var lastDur = 0L
    var completed = false
    var retryJob: Job? = null
    var errorJob: Job? = null
    var activityAt = System.currentTimeMillis()
}
