/*
 * Lets only one copy of the app run by holding a loopback TCP port. acquire binds the port, or,
 * when binding fails, sends a show line to the process that holds it. The winner keeps a daemon
 * thread accepting connections and calls onActivate for each show line it reads.
 */
package com.drabenex.desktop.data

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * Whichever copy binds the loopback port first becomes the one instance; a later
 * copy asks it to show its window.
 */
object SingleInstance {
    private const val PORT = 47651
    private var server: ServerSocket? = null

    /** Invoked when another copy asks this instance to show itself. */
    @Volatile var onActivate: (() -> Unit)? = null

    /**
     * @return true if this process is the live instance (caller should continue
     * starting up), or if another copy holds the port but could not be signalled;
     * false if another instance was signalled and the caller should exit.
     */
    fun acquire(): Boolean {
        val loopback = InetAddress.getLoopbackAddress()
        // Binding fails when another process already holds the port; 4 is the backlog of pending
        // connections.
        val sock = runCatching { ServerSocket(PORT, 4, loopback) }.getOrNull()
        if (sock == null) {
            val told = runCatching {
                Socket(loopback, PORT).use { it.getOutputStream().write("show\n".toByteArray()) }
            }.isSuccess
            // Exits only if the signal was delivered; otherwise this copy starts up too.
            return !told
        }
        server = sock
        Thread({
            while (!sock.isClosed) {
                val line = runCatching {
                    sock.accept().use { it.getInputStream().bufferedReader().readLine() }
                }.getOrNull()
                if (line == "show") onActivate?.invoke()
            }
        }, "single-instance").apply { isDaemon = true; start() }
        return true
    }
}
