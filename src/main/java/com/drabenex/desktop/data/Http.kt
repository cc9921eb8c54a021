/*
 * Wraps HttpURLConnection in blocking calls that build on one another. connect sends the request,
 * follows redirects by hand and returns the connection with its final status. request reads that
 * status, flattens the headers, picks the body stream and closes it after the handler. open turns
 * non-2xx statuses into HttpError and never hands over a null stream. get reads text through open,
 * and download streams to a temporary file and then commits it with replaceFile.
 */
package com.drabenex.desktop.data

import com.drabenex.desktop.AppInfo
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * Tanak sloj nad [HttpURLConnection]. Blokirajući IO.
 */
object Http {
    /** GET, vraća telo kao tekst ili baca IOException. */
    fun get(url: String, readTimeoutMs: Int = 60_000): String {
        // The body is always decoded as UTF-8, whatever charset the server declares.
        return open(url, readTimeoutMs) { input ->
            input.bufferedReader(Charsets.UTF_8).readText()
        }
    }

    /**
     * GET koji striminguje telo na disk umesto da ga drži u memoriji. Piše u
     * privremeni fajl pa njime zamenjuje [target].
     */
    fun download(url: String, target: File) {
        // The temporary file is the target's name plus ".tmp" in the same directory, so the final
        // move stays within one directory.
        val tmp = File(target.parentFile, target.name + ".tmp")
        open(url) { input ->
            tmp.outputStream().use { output ->
                input.copyTo(output, bufferSize = 64 * 1024)
            }
        }
        // Only a failure of the replace step deletes the temporary file and rewraps the error with
        // the target's name.
        try {
            replaceFile(tmp, target)
        } catch (e: IOException) {
            tmp.delete()
            throw IOException("Ne mogu da sacuvam ${target.name}", e)
        }
    }

    /**
     * Otvara zahtev i prepušta `InputStream` rukovaocu (streaming bez
     * materijalizacije). Automatski zatvara tok po završetku rukovaoca.
     */
    fun <T> open(url: String, readTimeoutMs: Int = 60_000, read: (InputStream) -> T): T =
        request(url, readTimeoutMs = readTimeoutMs) { code, _, input ->
            if (code !in 200..299) throw HttpError(code)
            // For 204, request passes a null body, so the reader receives an empty stream instead.
            // A 304 never gets here because it is outside 2xx.
            read(input ?: ByteArrayInputStream(ByteArray(0)))
        }

    /**
     * Jedan HTTP zahtev sa kontrolom metode, zaglavlja i tela. Rukovalac dobija
     * HTTP status, zaglavlja (imena malim slovima, prva vrednost) i telo; tok se
     * zatvara po završetku rukovaoca.
     */
    fun <T> request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        readTimeoutMs: Int = 60_000,
        handle: (code: Int, headers: Map<String, String>, body: InputStream?) -> T,
    ): T {
        // connect has already followed redirects, so this status is the final one.
        val conn = connect(url, method, headers, body, readTimeoutMs)
        val code = conn.responseCode
        // Entries with a null key (the status line) or no values are dropped. Names are lowercased
        // with Locale.ROOT and only the first value is kept, so repeated headers lose their later
        // values.
        val responseHeaders = conn.headerFields.entries
            .filter { it.key != null && !it.value.isNullOrEmpty() }
            .associate { it.key.lowercase(Locale.ROOT) to it.value.first() }
        val stream = when {
            // Za kodove >= 400 telo je u errorStream-u; 304 i 204 nemaju telo.
            code >= 400 -> conn.errorStream
            code == 304 || code == 204 -> null
            else -> conn.inputStream
        }
        // The handler runs even without a body. When a stream exists, use closes it even if the
        // handler throws.
        return if (stream == null) {
            handle(code, responseHeaders, null)
        } else {
            stream.use { handle(code, responseHeaders, it) }
        }
    }

    /**
     * Otvara zahtev sa ručnim praćenjem preusmerenja (najviše 6 zahteva) i
     * vraća konekciju sa krajnjim statusom.
     */
    @Throws(IOException::class)
    fun connect(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        readTimeoutMs: Int = 60_000,
        connectTimeoutMs: Int = 10_000,
    ): HttpURLConnection {
        var target = url
        var verb = method
        // Six attempts means the original request plus at most five redirects; a sixth redirect
        // falls through to the exception below.
        repeat(6) {
            val conn = (URL(target).openConnection() as HttpURLConnection)
            try {
                conn.connectTimeout = connectTimeoutMs
                conn.readTimeout = readTimeoutMs
                // Automatic redirects are disabled so this loop controls the method change and the
                // hop limit itself.
                conn.instanceFollowRedirects = false
                conn.requestMethod = verb
                conn.setRequestProperty("User-Agent", Store.userAgent)
                headers.forEach { (name, value) -> conn.setRequestProperty(name, value) }
                // The body goes only with non-GET verbs. Once a redirect switches the verb to GET,
                // later hops send no body.
                if (body != null && verb != "GET") {
                    conn.doOutput = true
                    // The check ignores case, so a caller's own Content-Type in any casing is kept
                    // and the JSON default is not added.
                    if (headers.keys.none { it.equals("Content-Type", ignoreCase = true) }) {
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    }
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                // Reading the status forces the request out, so an IO failure here disconnects the
                // connection before the error is rethrown.
                conn.responseCode
            } catch (e: IOException) {
                // Zatvori vezu ako zahtev ne uspe.
                conn.disconnect()
                throw e
            }
            val code = conn.responseCode
            // The connection is returned still open, and the caller must read and close its
            // stream, as request does.
            if (code !in 300..399 || code == 304) return conn // krajnji status
            val location = conn.getHeaderField("Location")
            val errorStream = conn.errorStream
            // The redirect response's body is closed before the next hop; closing inputStream is
            // wrapped in runCatching because it can throw.
            if (errorStream != null) errorStream.close() else runCatching { conn.inputStream.close() }
            val base = URL(target)
            if (location == null) {
                throw IOException("Redirect bez lokacije")
            }
            target = URL(base, location).toString()
            // 301, 302 and 303 continue with GET, while 307 and 308 keep the original verb and
            // resend the body.
            if (code != 307 && code != 308) verb = "GET" // osim 307/308, preusmerenje nastavlja GET-om bez tela
        }
        throw IOException("Previse redirekcija")
    }
}

/*
 * Builds an application User-Agent string from JVM system properties and provides replaceFile,
 * which Http.download uses to commit a finished temporary file over its target.
 */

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
