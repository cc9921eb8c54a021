/*
 * Checks that clearing a resume point removes it, reports position 0 once through onProgressSaved,
 * and raises Store.version so screens redraw.
 */
package com.drabenex.desktop.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClearProgressTest {

    @Test
    fun `clearing a film's progress drops its resume point, tells the sync hook and the screens`() {
        val film = Playable("vod:77", "Film", url = "http://127.0.0.1:9/77.mp4", resumable = true)
        // 60 s into a 100-minute film.
        Store.saveProgress(film, 60_000, 6_000_000)
        assertEquals(60_000L, Store.progress("vod:77")!!.position)
        val pushed = mutableListOf<Long>()
        Store.onProgressSaved = { _, pos, _ -> pushed += pos }
        val version = Store.version
        // The hook is a Store-wide field, so finally unsets it even if clearProgress throws,
        // keeping it out of later tests.
        try {
            Store.clearProgress("vod:77")
        } finally {
            Store.onProgressSaved = null
        }
        assertNull(Store.progress("vod:77"))
        assertEquals(listOf(0L), pushed)
        assertTrue(Store.version > version)
    }
}
