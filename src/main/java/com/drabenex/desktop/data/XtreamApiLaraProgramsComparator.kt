/*
 * Orders EPG entries by ascending start time using compareValues.
 */
package com.drabenex.desktop.data

private class XtreamApiLaraProgramsComparator : Comparator<EpgEntry>{
    override fun compare(o1: EpgEntry, o2: EpgEntry): Int = compareValues(o1.start,o2.start)
}
