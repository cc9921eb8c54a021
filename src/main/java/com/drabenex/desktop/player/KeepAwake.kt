/*
 * A daemon thread, scheduled only on Windows, checks every 15 seconds (first after 5) whether any
 * registered player is playing. It then asks Windows through SetThreadExecutionState to keep the
 * system and display awake, or clears that request, and keeps the last request in awake.
 */
package com.drabenex.desktop.player

import com.sun.jna.platform.win32.Kernel32
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Keeps Windows from going to sleep or turning the display off while ANY
 * registered player is actually playing. A watchdog polls every 15s and only
 * calls the OS while something plays or right after playback stopped, when it
 * releases the request again.
 */
object KeepAwake {
    /**
     * Int.MIN_VALUE has only the top bit set, giving the 0x80000000 pattern that a hex literal
     * cannot express as an Int.
     */
    private const val ES_CONTINUOUS      = Int.MIN_VALUE
    private const val ES_SYSTEM_REQUIRED = 0x00000001
    private const val ES_DISPLAY_REQUIRED = 0x00000002

    // Weak refs so a player the GC already took drops out instead of leaking.
    private val players =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<VideoPlayer, Boolean>()))
    private val isWindows = (System.getProperty("os.name") ?: "").startsWith("Windows")
    private var awake = false   // only ever touched from the watchdog's single thread

    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "keep-awake").apply { isDaemon = true } }
            .also { if (isWindows) it.scheduleWithFixedDelay(::update, 5, 15, TimeUnit.SECONDS) }

    fun register(p: VideoPlayer) { players.add(p) }
    fun unregister(p: VideoPlayer) { players.remove(p) }

    private fun update() {
        val playing = synchronized(players) { players.any { it.playing } }
        // Returns only when nothing plays and the request was already released. While playing, the
        // call repeats on every tick, and the first idle tick sends ES_CONTINUOUS alone to drop
        // the request.
        if (playing == awake && !playing) return
        runCatching {
            Kernel32.INSTANCE.SetThreadExecutionState(
                if (playing) ES_CONTINUOUS or ES_SYSTEM_REQUIRED or ES_DISPLAY_REQUIRED
                else ES_CONTINUOUS
            )
        }
        // Set even when the native call threw, because runCatching swallows the failure.
        awake = playing
    }
}
