package com.drabenex.desktop.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID

object LocalPlaylist {
    const val SCHEME = "local://"
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, checked both before and during copying.
     */
    const val MAX_BYTES = 50L * 1024 * 1024

    /**
     * Only letters, digits and hyphens before ".m3u" are accepted, so path separators never reach
     * File; a store id is a 36-character UUID plus ".m3u", while its ".tmp" name never matches.
     */
    private val ID = Regex("^[A-Za-z0-9-]{8,64}\\.m3u$")

    var dir: File? = File(Store.dir, "playlists")

    // An account's `server` field can hold either "local://<id>?name=…" or a
    // remote base URL.
    fun isLocal(server: String?): Boolean = server?.trim()?.startsWith(SCHEME, ignoreCase = true) == true

    // The file id named by a marker, or null when it isn't a valid id.
    private fun id(server: String): String? {
        val raw = server.trim().substring(SCHEME.length).substringBefore('?')
        return raw.takeIf { it.matches(ID) }
    }

    // The ?name= query value is only for display; a missing or malformed
    // value falls back to the id, then to a fixed name.
    fun displayName(server: String): String =
        server.trim().substringAfter('?', "").split('&')
            .firstOrNull { it.startsWith("name=") }?.substringAfter('=')
            ?.let { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrNull() }
            ?.takeIf { it.isNotBlank() } ?: id(server) ?: "playlist.m3u"

    // Resolves a marker to its file; null for an invalid id or when there is
    // no storage directory.
    fun file(server: String): File? {
        val fileId = id(server) ?: return null
        val d = dir ?: return null
        return File(d, fileId)
    }

    /**
     * Only the display name is URL-encoded and it is cut to 120 characters first; the id is
     * inserted as is.
     */
    fun marker(id: String, displayName: String): String =
        SCHEME + id + "?name=" + URLEncoder.encode(displayName.take(120), "UTF-8")

    // Parses an account's saved file; a missing file throws PlaylistFileMissing.
    fun read(server: String): M3uPlaylist {
        val f = file(server)
        if (f == null || !f.isFile) throw PlaylistFileMissing(displayName(server))
        // use closes the stream even when parsing throws.
        f.inputStream().use { return M3u.parse(it) }
    }

    // Streams input to disk under a fresh uuid name, enforcing the size cap
    // as it copies, then parses the finished file and rejects it unless at
    // least one playable entry came out. Any failure deletes the temp and
    // target files before propagating.
    fun store(input: InputStream, displayName: String): String {
        val d = dir ?: throw IOException("No storage")
        d.mkdirs()
        // A fresh random UUID for every call keeps two stores from sharing a file name.
        val id = UUID.randomUUID().toString() + ".m3u"
        // Writing goes to a temp name first, so the target name is only filled after validation.
        val tmp = File(d, "$id.tmp")
        val target = File(d, id)
        try {
            tmp.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    total += n
                    // The cap is checked before a chunk is written: with 52,400,000 bytes read, a
                    // further 65,536-byte chunk makes 52,465,536, which throws, and that chunk is
                    // never written.
                    if (total > MAX_BYTES) throw PlaylistTooLarge()
                    out.write(buf, 0, n)
                }
            }
            // An unparseable or entry-less file fails here, before the file
            // is ever referenced by an account.
            val parsed = tmp.inputStream().use { M3u.parse(it) }
            if (parsed.channels.isEmpty() && parsed.movies.isEmpty() && parsed.series.isEmpty()) {
                throw EmptyPlaylist()
            }
            replaceFile(tmp, target)
        } catch (t: Throwable) {
            tmp.delete()
            target.delete()
            throw t
        }
        // The marker is built only after the file reached its target name.
        return marker(id, displayName)
    }

    // The file's size is checked against the cap before any streaming starts.
    fun import(file: File): String {
        // length() is 0 for a missing file, so this early check passes and the copy loop still
        // enforces the cap; the file's own name becomes the display name.
        if (file.length() > MAX_BYTES) throw PlaylistTooLarge()
        return file.inputStream().use { store(it, file.name) }
    }

    fun delete(server: String?) {
        // Remote servers are ignored, and an invalid id resolves to no file, so nothing is
        // deleted.
        if (server != null && isLocal(server)) file(server)?.delete()
    }

    // Deletes playlist files no account refers to, but only once they are
    // older than minAgeMs.
    fun prune(accounts: List<Account>, minAgeMs: Long = 6L * 60 * 60 * 1000) {
        val d = dir ?: return
        // Only ids that pass the ID pattern are collected; all other names in the directory count
        // as unreferenced.
        val known = accounts.mapNotNull { a -> a.creds.server.takeIf { isLocal(it) }?.let { id(it) } }.toSet()
        // The default age is 21,600,000 ms (6 hours), so a file that store just wrote, whose
        // marker is not yet on any account, survives a prune; leftover ".tmp" files are never in
        // known and go once old enough.
        val now = System.currentTimeMillis()
        d.listFiles()?.forEach { f ->
            if (f.name !in known && now - f.lastModified() > minAgeMs) f.delete()
        }
    }

}
