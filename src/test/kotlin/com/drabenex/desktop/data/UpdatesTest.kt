package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import com.drabenex.desktop.ui.installUpdate
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class UpdatesTest {

    private val dir get() = File(Store.cacheDir, "update")

    /**
     * Lower-case hex SHA-256 of the file, in the form the feed's sha256 field uses.
     */
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun `the feed's newer version is downloaded with its checksum checked and its installer started`() =
        ServicesStandIn().use { s ->
            Store.services = s.base
            val info = Updates.check(Store.updateUrl)!!
            assertTrue(Updates.newer(info.version, AppInfo.VERSION))
            val progress = mutableListOf<Float>()
            val file = runBlocking { Updates.download(info) { progress += it } }
            assertEquals(info.sha256, sha256(file))
            assertEquals(1f, progress.last())
            // Progress ends at 1 and never goes down along the way.
            assertEquals(progress.sorted(), progress)
            installUpdate(file)
            val log = File(s.state, "installer-runs.log")
            val end = System.currentTimeMillis() + 5000
            while (!log.exists() && System.currentTimeMillis() < end) Thread.sleep(50)
            assertTrue(log.readText().contains(" ${info.version} "))
        }

    @Test
    fun `a wrong checksum or a cancel leaves no file, and only check throws when the feed is down`() {
        ServicesStandIn().use { s ->
            val info = Updates.check("${s.base}/update.json")!!
            dir.deleteRecursively()
            // A checksum that differs from the file's makes download throw IOException.
            assertThrows<IOException> { runBlocking { Updates.download(info.copy(sha256 = "0".repeat(64))) {} } }
            runBlocking {
                // Cancelling from inside the progress callback cancels the downloading job.
                val job = launch { Updates.download(info) { cancel() } }
                job.join()
                assertTrue(job.isCancelled)
            }
            // Neither the failed nor the cancelled download may leave a file behind.
            assertEquals(emptyList<String>(), dir.list()!!.toList())
            s.close()
            // With the feed down, fetchInfo gives null while check throws.
            assertNull(Updates.fetchInfo("${s.base}/update.json"))
            assertThrows<IOException> { Updates.check("${s.base}/update.json") }
        }
    }

    @Test
    fun `versions compare number by number`() {
        assertTrue(Updates.newer("0.6.52", "0.6.51"))
        assertTrue(Updates.newer("0.10", "0.9"))
        // The text after the numbers does not stop 1.0.1 from counting as newer than 1.0.
        assertTrue(Updates.newer("1.0.1-beta", "1.0"))
        assertFalse(Updates.newer("0.6.51", "0.6.51"))
        // The extra zero part makes 1.0 no newer than 1.
        assertFalse(Updates.newer("1.0", "1"))
        // Parts compare as numbers, not text, so 9 is below 51.
        assertFalse(Updates.newer("0.6.9", "0.6.51"))
    }
}
