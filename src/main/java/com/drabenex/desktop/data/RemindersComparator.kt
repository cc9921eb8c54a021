/*
 * Orders reminders earliest start first, using the natural ascending order of start.
 */
package com.drabenex.desktop.data

import java.util.Comparator

/** Chronological by start time. */
internal class RemindersComparator : Comparator<Store.Reminder> {
    override fun compare(a: Store.Reminder, b: Store.Reminder) = a.start.compareTo(b.start)
}
