/*
 * Plays channel 101 in VideoPlayer with no window and waits for decoded frames. It then checks the
 * image width, the aspect and the reported stream size. release runs in finally, so the player is
 * freed even when an assertion fails.
 */
package com.drabenex.desktop.player

import com.drabenex.desktop.StandInPanel
import com.drabenex.desktop.data.XtreamApi
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class VideoPlayerTest {

    @Test
    fun `a live channel decodes headless through the callback surface, drawn in its own shape`() {
        val api = XtreamApi(StandInPanel.creds())
        val channel = runBlocking { api.channels() }.first { it.id == "101" }
        val player = VideoPlayer()
        try {
            player.play(api.play(channel).url, live = true)
            // Waits until more than 10 frames have been decoded and an aspect is known.
            StandInPanel.await("frames") { player.frameCount > 10 && player.aspect > 0f }
            assertTrue(player.playing && player.progressed && !player.error)
            val image = player.currentImage()!!
            // The width of the current frame matches the stream's 640 pixels.
            assertEquals(640, image.width)
            // The stand-in's picture is 640x360, whatever height libvlc pads the buffer to.
            assertEquals(640f / 360f, player.aspect, 0.01f)
            assertEquals("640x360", player.streamInfo()!!.let { "${it.width}x${it.height}" })
        } finally {
            player.release()
        }
    }
}
