/*
 * Provides two command-line checks that end the process with an exit code. selfTest drives the
 * account store, XtreamApi and one VideoPlayer in turn and prints timings. Its result depends on
 * whether any of the first three channels produced a new frame within 20 seconds. titlebarTest
 * shows a window and reports whether the title-bar call succeeded. Both call exitProcess, so
 * nothing after them runs.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Fmt
import com.drabenex.desktop.data.Store
import com.drabenex.desktop.data.XtreamApi
import com.drabenex.desktop.player.VideoPlayer
import com.drabenex.desktop.player.Vlc
import com.drabenex.desktop.ui.WindowsTitleBar

import javax.swing.JFrame

import kotlinx.coroutines.runBlocking

// ────────────────────────────────────────────────────────────────────────
// Self-test against the active account.
// Logs in, loads channels + EPG, runs searches, plays the first three
// channels and reports start times and image sizes.
// Exits with 0 if any channel showed a picture, 2 otherwise.
// ────────────────────────────────────────────────────────────────────────
fun selfTest(): Unit = runBlocking {
    // Falls back to the first stored account when none is active, and exits with code 1 when there
    // are none.
    val acc = Store.activeAccount() ?: Store.accounts().firstOrNull()
    println("account: ${acc?.title}")
    if (acc == null) kotlin.system.exitProcess(1)
    val api = XtreamApi(acc.creds)

    val login = api.login()
    println("login: ${login.status}, tz=${login.timezone}")

    // t is reused as the start time of each timed step below.
    var t = System.currentTimeMillis()
    val channels = api.channels()
    println("channels: ${channels.size} (${System.currentTimeMillis() - t} ms)")

    t = System.currentTimeMillis()
    val epg = api.epgIndex.load()
    println("epg index: ${epg.size} programs (${System.currentTimeMillis() - t} ms)")

    for (q in listOf("Dnevnik", "Slagalica", "film")) {
        t = System.currentTimeMillis()
        val hits = api.epgIndex.search(q, channels)
        val e0 = hits.firstOrNull()
        println("  search '$q': ${hits.size} hits (${System.currentTimeMillis() - t} ms)" +
            (e0?.let { " e.g. ${it.channel.name} ${Fmt.dayTime(it.program.start)} ${it.program.title}" } ?: ""))
    }

    println("vlc: ${Vlc.factory != null}")

    val player = VideoPlayer()
    var pass = 0
    for (ch in channels.take(3)) {
        t = System.currentTimeMillis()
        // Takes the frame count before play; frames count once this channel's video output is open,
        // since the previous channel's last frames can still arrive. The same player is reused for
        // all three channels.
        val before = player.frameCount
        player.play(api.play(ch).url)
        // Wait until a new frame arrives (or timeout)
        var firstFrameMs = -1L
        var playingMs = -1L
        // Polls every 50 ms for up to 20 s. A value of -1 in playingMs or firstFrameMs means that
        // event never happened.
        while (System.currentTimeMillis() - t < 20_000) {
            Thread.sleep(50)
            if (playingMs < 0 && player.playing) playingMs = System.currentTimeMillis() - t
            if (player.hasVideo && player.frameCount > before) { firstFrameMs = System.currentTimeMillis() - t; break }
        }
        println("channel ${ch.name}: playing after ${playingMs} ms, first picture after ${firstFrameMs} ms, error=${player.error}")
        // Sample the current image 20 times and collect the distinct sizes
        val sizes = (1..20).mapNotNull {
            Thread.sleep(40)
            try { player.currentImage()?.let { img -> "${img.width}x${img.height}" } }
            catch (e: Throwable) { println("  IMAGE ERROR: ${e}"); null }
        }.distinct()
        println("  image: $sizes")
        // A channel passes only if a new frame arrived, and one passing channel is enough for exit
        // code 0.
        if (firstFrameMs >= 0) pass++
    }
    player.release()
    kotlin.system.exitProcess(if (pass > 0) 0 else 2)
}

// ────────────────────────────────────────────────────────────────────────
// Dark title-bar check.
// Shows a small window, applies the title-bar colors, waits 1 s and
// exits with 0 on success, 3 otherwise.
// ────────────────────────────────────────────────────────────────────────
fun titlebarTest() {
    val frame = JFrame("LaraTV test")
    frame.setSize(320, 120)
    frame.isVisible = true
    val ok = WindowsTitleBar
        .apply(frame, 0x14111A, 0xFFFFFF)
    println("dark title bar: $ok, ${System.getProperty("os.name")} build ${System.getProperty("os.version")}")
    Thread.sleep(1000)
    frame.dispose()
    kotlin.system.exitProcess(if (ok) 0 else 3)
}
