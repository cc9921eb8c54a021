/*
 * Checks JsonRows.read: only objects in a top-level array become rows, values turn into text,
 * nulls and empty or nested containers are dropped, and a top-level object gives no rows.
 */
package com.drabenex.desktop.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JsonRowsTest {

    @Test
    fun `rows flatten values to text and skip what is not an object`() {
        val rows = JsonRows.read(
            """[{"a":1.50,"b":"x","c":true,"d":null,"e":[1,"2",[3]],"f":{"k":5,"n":{"z":1}},"g":[]},7,[1]]""".byteInputStream(),
        )
        assertEquals(listOf(mapOf("a" to "1.50", "b" to "x", "c" to "true", "e" to "1,2", "f" to "k:5")), rows)
        assertEquals(emptyList<Map<String, String>>(), JsonRows.read("""{"a":1}""".byteInputStream()))
    }
}
