/*
 * Counts the bytes a URL's stream yields, up to 4096.
 */
package com.drabenex.desktop

import com.drabenex.desktop.data.Http

suspend fun readStreamBytes(url: String): Int = Http.open(url, 15_000) { s ->
    val buf = ByteArray(4096); var n = 0
    // Loops because one read may return fewer bytes than asked, stopping when the buffer is full
    // or a read returns a negative value.
    while (n < buf.size) { val r = s.read(buf, n, buf.size - n); if (r < 0) break; n += r }
    n
}
