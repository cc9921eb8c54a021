/*
 * Formats dates, times and durations for display using SimpleDateFormat instances that each thread
 * caches and rebuilds when the default locale changes. The weekday name from the private day
 * helper is prefixed onto dayTime and onto dayLabel's labels for other days. dayLabel uses
 * translated strings for yesterday, today and tomorrow. startOfDay returns local midnight for a
 * day offset, and clock renders an elapsed duration.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.i18n.tr
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Formatiranje vremena i datuma, uslovno na izabrani jezik. */
object Fmt {

    /**
     * Holds one formatter per pattern along with the locale they were built for, so the cache can
     * tell when that locale has gone stale.
     */
    private class Formats(val locale: Locale) {
        val day = SimpleDateFormat("EEE", locale)
        val time = SimpleDateFormat("HH:mm", locale)
        val date = SimpleDateFormat("dd.MM.yyyy", locale)
        val dayTime = SimpleDateFormat("dd.MM. HH:mm", locale)
        val dayMonth = SimpleDateFormat("dd.MM.", locale)
    }

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own Formats instead of sharing
     * one.
     */
    private val formats = ThreadLocal<Formats>()

    private fun formatsForLocale(): Formats {
        val locale = java.util.Locale.getDefault()
        val cached = formats.get()
        // The cached set is reused only while the default locale is unchanged; otherwise a new set
        // is built and stored for this thread.
        if (cached != null && cached.locale == locale) {
            return cached
        }
        return Formats(locale).also(formats::set)
    }

    /**
     * Produces the abbreviated weekday with any trailing dots removed and its first letter
     * titlecased in the default locale.
     */
    private fun day(ms: Long): String =
        formatsForLocale().day.format(Date(ms)).trimEnd('.').let { d ->
            d.replaceFirstChar { it.titlecase(java.util.Locale.getDefault()) }
        }

    fun time(ms: Long): String = formatsForLocale().time.format(Date(ms))

    fun date(ms: Long): String = formatsForLocale().date.format(Date(ms))

    fun dayTime(ms: Long): String = day(ms) + " " + formatsForLocale().dayTime.format(Date(ms))

    /** Relativni naziv dana za pomak od danas (0 = danas). */
    fun dayLabel(offset: Int): String = when (offset) {
        0 -> tr("core_today")
        1 -> tr("core_tomorrow")
        -1 -> tr("core_yesterday")
        else -> {
            // Calendar rolls across month and year ends, so an offset of 2 gives the weekday plus
            // the "dd.MM." of the day after tomorrow.
            val cal = Calendar.getInstance().apply {
                add(Calendar.DAY_OF_YEAR, offset)
            }
            day(cal.timeInMillis) + " " + formatsForLocale().dayMonth.format(cal.time)
        }
    }

    /** Početak dana (lokalno) za zadati pomak od danas; epoch milisekunde. */
    fun startOfDay(offset: Int): Long {
        // The day is shifted first and the time fields are zeroed afterwards, so the result is
        // local midnight of the target day.
        val cal = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, offset)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return cal.timeInMillis
    }

    /** H:MM:SS / M:SS. */
    fun clock(ms: Long): String {
        // Milliseconds are truncated. For example, 3,725,000 ms gives s=3725 and "1:02:05", while
        // 65,000 ms gives "1:05".
        val s = ms / 1000
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
        else "%d:%02d".format(s / 60, s % 60)
    }
}
