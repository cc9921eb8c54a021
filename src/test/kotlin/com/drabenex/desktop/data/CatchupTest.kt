/*
 * Checks how XtreamApi.catchup builds replay URLs for an M3U channel from its catchup source,
 * always for the same 45-minute programme.
 */
package com.drabenex.desktop.data

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Catch-up URLs of M3U channels: catchup-source templates, shift, and the XC timeshift guess. */
class CatchupTest {

    private val api = XtreamApi(Credentials("http://h/list.m3u", "", "", AccountKind.M3U))
    private val start = 1_700_000_000_000L // 2023-11-14 22:13:20 UTC
    private val entry = EpgEntry("Show", "", start, start + 45 * 60_000, true)

    private fun url(source: String?, live: String = "http://h:8080/live/u/p/101.ts") =
        api.catchup(Channel("101", 1, "One", null, "c", 72, catchupSource = source, url = live), entry).url

    @Test
    fun `catchup-source placeholders are filled from the programme`() {
        // A start of 1_700_000_000_000 ms gives utc 1700000000 and 45 minutes give duration 2700
        // and end 1700002700, while {duration:60} divides by 60 to give 45.
        assertEquals(
            "http://h/a/1700000000/2700?d=45&e=1700002700&t=2023-11-14:22-13",
            url("http://h/a/{utc}/\${duration}?d={duration:60}&e=\${end}&t={Y}-{m}-{d}:{H}-{M}"),
        )
        // A source that starts with + is appended to the channel's live URL instead of replacing
        // it.
        assertEquals("http://h:8080/live/u/p/101.ts?utc=1700000000&s=2700", url("+?utc={start}&s={duration}"))
    }

    @Test
    fun `shift appends the start, xc guesses the timeshift path, other live URLs have none`() {
        // lutc follows the current clock, so only the part before it is compared.
        assertTrue(url("shift").startsWith("http://h:8080/live/u/p/101.ts?utc=1700000000&lutc="))
        val day = SimpleDateFormat("yyyy-MM-dd:HH-mm").format(Date(start))
        assertEquals("http://h:8080/timeshift/u/p/45/$day/101.ts", url("xc"))
        // Without a source, a live URL not shaped like /live/user/pass/id gives no timeshift guess
        // and throws IOException.
        assertThrows<IOException> { url(null, live = "http://h/stream.m3u8") }
    }
}
