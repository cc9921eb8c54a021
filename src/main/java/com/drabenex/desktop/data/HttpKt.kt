/*
 * Builds an application User-Agent string from JVM system properties and provides replaceFile,
 * which Http.download uses to commit a finished temporary file over its target.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/** User-Agent aplikacije sa opisom sistema. */
val USER_AGENT = "LaraTVPlayer/${AppInfo.VERSION} (${systemInfo()})"

/** Opis sistema za User-Agent (OS, verzija, arhitektura). */
private fun systemInfo(): String {
    val os = System.getProperty("os.name").orEmpty()
    val ver = System.getProperty("os.version").orEmpty()
    // "aarch64" becomes ARM64, and "x86_64" or "amd64" becomes x64; any other architecture name is
    // passed through unchanged.
    val platformArch = when (val arch = System.getProperty("os.arch")) {
        "aarch64" -> "ARM64"; "x86_64", "amd64" -> "x64"; else -> arch
    }
    return when {
        // A version starting with "10", or an OS name containing "11", is reported as "Windows NT
        // 10.0"; other Windows versions keep their raw version.
        os.startsWith("Windows") ->
            "Windows NT ${if (ver.startsWith("10") || "11" in os) "10.0" else ver}; Win64; $platformArch"
        // Dots in the macOS version become underscores, so 14.2 becomes "Mac OS X 14_2"; no
        // architecture is appended here.
        os.startsWith("Mac") -> "Macintosh; Mac OS X ${ver.replace('.', '_')}"
        else -> "$os $ver; $platformArch"
    }
}

/** Zameni cilj privremenim fajlom, atomski gde fajl sistem to podržava. */
@Throws(IOException::class)
fun replaceFile(tmp: File, target: File) {
    val t = tmp.toPath(); val d = target.toPath()
    try {
        // The atomic move replaces any existing target in one step; if the file system refuses an
        // atomic move, an ordinary replacing move is used instead.
        Files.move(t, d, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        // Bez atomskog premeštanja: obična zamena.
        Files.move(t, d, StandardCopyOption.REPLACE_EXISTING)
    }
}
