/*
 * Orders episodes by ascending episode number using compareValues.
 */
package com.drabenex.desktop.data

private class XtreamApiEpisodeComparator : Comparator<Episode> {
    override fun compare(a: Episode, b: Episode) = compareValues(a.num, b.num)
}
