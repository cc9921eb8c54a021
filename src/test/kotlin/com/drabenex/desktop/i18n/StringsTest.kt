/*
 * Checks the i18n layer. Strings.use switches the active table, tr looks up a key and falls back
 * to the key itself, and plural picks a form by count. Every bundled properties file must carry
 * the English keys with the same number of arguments. Strings keeps the language globally, so
 * @AfterEach goes back to English.
 */
package com.drabenex.desktop.i18n

import java.util.Properties
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StringsTest {

    @AfterEach
    fun back() = Strings.use("en")

    @Test
    fun `tr formats the active language and falls back to the key`() {
        Strings.use("en")
        assertEquals("Home", tr("core_tab_home"))
        assertEquals("no_such_key", tr("no_such_key"))
        Strings.use("hr")
        assertEquals("hr", Strings.language)
        assertEquals(tr("core_tab_home"), table("hr").getProperty("core_tab_home"))
        // An unsupported tag leaves English active.
        Strings.use("xx")
        assertEquals("en", Strings.language)
    }

    @Test
    fun `plural picks the form of the language`() {
        Strings.use("en")
        assertEquals(listOf("1 day", "2 days"), listOf(1, 2).map { plural("core_archive_days", it, it) })
        Strings.use("sr-Latn")
        val t = table("sr-Latn")
        // In sr-Latn, 1 and 21 take "one", 3 and 22 take "few", and 5, 11 and 112 take "other".
        // The teens are "other" even when they end in 1 or 2.
        val forms = listOf(1, 3, 5, 11, 21, 22, 112).map { plural("core_archive_days", it, it) }
        val keys = listOf("one", "few", "other", "other", "one", "few", "other")
        // Each expected text is the chosen form from the file, formatted with the count.
        assertEquals(keys.zip(listOf(1, 3, 5, 11, 21, 22, 112)).map { (k, n) -> String.format(t.getProperty("core_archive_days.$k"), n) }, forms)
    }

    @Test
    fun `every language has the keys of English with the same arguments`() {
        val en = table("en")
        val args = Regex("%\\d+[$]s")
        for (lang in Strings.SUPPORTED.map { it.tag }) {
            val t = table(lang)
            // Keys are compared by the part before the first dot. Plural variants such as
            // core_archive_days.one then count as one key, and a language may have a different set
            // of forms.
            val want = en.stringPropertyNames().map { it.substringBefore('.') }.toSet()
            assertEquals(want, t.stringPropertyNames().map { it.substringBefore('.') }.toSet(), lang)
            // Only keys without a dot are checked for arguments, counting positional %N$s
            // placeholders.
            for (k in en.stringPropertyNames().filter { !it.contains('.') })
                assertEquals(args.findAll(en.getProperty(k)).count(), args.findAll(t.getProperty(k)).count(), "$lang $k")
        }
    }

    private fun table(tag: String) = Properties().apply {
        StringsTest::class.java.getResourceAsStream("/i18n/$tag.properties")!!.reader().use { load(it) }
    }
}
