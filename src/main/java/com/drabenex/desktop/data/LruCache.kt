/*
 * Gives the data layer a bounded cache: get refreshes an entry's recency, put may evict the least
 * recently used entry, and evictAll empties it.
 */
package com.drabenex.desktop.data

import java.util.LinkedHashMap

// LinkedHashMap in access-order mode that drops its eldest entry once it
// holds more than max entries; every access is synchronized.
internal class LruCache<K, V>(private val max: Int) {
    private val map = object : LinkedHashMap<K, V>(16, 0.75f, true) {
        // This runs after each insertion, so with max 2 a third key evicts the least recently used
        // one; max 0 keeps nothing.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > max
    }

    /**
     * In access order even a read moves the entry to the most-recent end, so get changes the map
     * too.
     */
    @Synchronized operator fun get(key: K): V? = map[key]
    @Synchronized operator fun set(key: K, value: V) { map[key] = value }
    @Synchronized fun evictAll() = map.clear()
}
