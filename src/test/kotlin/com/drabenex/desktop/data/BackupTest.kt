/*
 * Checks Store's backup round trip: the export leaves out the PIN hash, a foreign or unparsable
 * backup is refused with settings untouched, and a good restore brings back the settings but keeps
 * this machine's PIN.
 */
package com.drabenex.desktop.data

import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BackupTest {

    /**
     * Store is process-wide, so the PIN and refresh interval go back to no PIN and 24 hours for
     * the tests after this one.
     */
    @AfterEach
    fun clear() { Store.setPin(null); Store.refreshHours = 24 }

    @Test
    fun `a backup carries the settings without the PIN, and a restore keeps this machine's PIN`() {
        Store.setPin("1234")
        Store.refreshHours = 6
        val backup = Store.exportBackup()
        assertFalse(JSONObject(backup).getJSONObject("data").has("pinHash"))

        Store.refreshHours = 12
        assertFalse(Store.importBackup("""{"app":"Other","data":{"refreshHours":1}}"""))
        assertFalse(Store.importBackup("not a backup"))
        assertEquals(12, Store.refreshHours)

        Store.setPin("9999")
        assertTrue(Store.importBackup(backup))
        assertEquals(6, Store.refreshHours)
        assertTrue(Store.checkPin("9999"))
    }
}
