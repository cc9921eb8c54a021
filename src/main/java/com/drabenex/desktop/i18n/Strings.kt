/*
 * The UI's string tables: one properties file a language under resources/i18n, read once and kept.
 * The active language is snapshot state, so composition follows a change at once; tr and plural work
 * from any thread and before use() is called, falling back to English and then to the key itself.
 */
package com.drabenex.desktop.i18n

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

object Strings {

    class Language(val tag: String, val nativeName: String)

    val SUPPORTED = listOf(
        Language("en", "English"),
        Language("sr", "Српски"),
        Language("sr-Latn", "Srpski"),
        Language("bs", "Bosanski"),
        Language("hr", "Hrvatski"),
    )

    var language by mutableStateOf("en")
        private set

    private val tables = ConcurrentHashMap<String, Properties>()

    /** Makes [tag] the active language (an unknown tag falls back to English) and the default Locale. */
    fun use(tag: String) {
        language = SUPPORTED.firstOrNull { it.tag == tag }?.tag ?: "en"
        Locale.setDefault(Locale.forLanguageTag(language))
    }

    /** The supported language closest to the system's locale. */
    fun systemDefault(): String {
        val locale = Locale.getDefault()
        return when {
            locale.language == "sr" && locale.script == "Latn" -> "sr-Latn"
            SUPPORTED.any { it.tag == locale.language } -> locale.language
            else -> "en"
        }
    }

    internal fun lookup(key: String): String? =
        table(language).getProperty(key) ?: table("en").getProperty(key)

    private fun table(tag: String): Properties = tables.getOrPut(tag) {
        Properties().apply {
            Strings::class.java.getResourceAsStream("/i18n/$tag.properties")
                ?.reader(Charsets.UTF_8)?.use { load(it) }
        }
    }

    /** CLDR plural category for [n]: English knows one/other, the South Slavic languages one/few/other. */
    internal fun pluralForm(n: Int): String {
        if (language == "en") return if (n == 1) "one" else "other"
        val m10 = n % 10
        val m100 = n % 100
        return when {
            m10 == 1 && m100 != 11 -> "one"
            m10 in 2..4 && m100 !in 12..14 -> "few"
            else -> "other"
        }
    }
}

/** The text of [key] in the active language, formatted with [args]; the key itself when it has no text. */
fun tr(key: String, vararg args: Any?): String = Strings.lookup(key)?.let { format(it, args) } ?: key

/** The plural form of [key] that fits [n] in the active language, formatted with [args]. */
fun plural(key: String, n: Int, vararg args: Any?): String =
    (Strings.lookup("$key.${Strings.pluralForm(n)}") ?: Strings.lookup("$key.other"))?.let { format(it, args) } ?: key

private fun format(raw: String, args: Array<out Any?>): String =
    if (args.isEmpty()) raw else String.format(raw, *args)
