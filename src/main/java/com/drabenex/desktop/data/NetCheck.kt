/*
 * Probes fixed public addresses in listed order and stops at the first connection that succeeds;
 * with Store.services set it probes that host and port instead.
 */
package com.drabenex.desktop.data

import java.net.InetSocketAddress
import java.net.Socket

/** Lightweight reachability check: online if any target accepts a TCP connection. */
object NetCheck {
    private val TARGETS get() = Store.services?.let { java.net.URI(it) }?.let { listOf(it.host to it.port) }
        ?: listOf("1.1.1.1" to 443, "8.8.8.8" to 443, "1.1.1.1" to 53)

    /**
     * Any connect failure counts as unreachable, so an offline result takes up to three timeouts.
     */
    fun online(timeoutMs: Int = 2500): Boolean =
        TARGETS.any { (host, port) ->
            runCatching { Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }; true }
                .getOrDefault(false)
        }
}
