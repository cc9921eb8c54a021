/*
 * Describes a saved account and derives display labels from it, handling local playlist files
 * differently from server URLs.
 */
package com.drabenex.desktop.data

/**
 * A saved account: an id, an optional display name and its login credentials.
 */
data class Account(
    val id: String,
    val name: String?,
    val creds: Credentials,
) {
    /**
     * Falls back from a non-blank name to the username, then to the playlist name without its
     * extension, else to the host cut at its first slash.
     */
    val title: String
        get() = name?.takeIf { it.isNotBlank() }
            ?: creds.username.ifBlank {
                if (isFile) LocalPlaylist.displayName(creds.server)
                    .substringBeforeLast('.') else host.substringBefore('/')
            }

    /** Friendly host: the playlist name for files, else the URL host. */
    val host: String
        get() = if (isFile) LocalPlaylist.displayName(creds.server)
        else creds.server.removePrefix("http://").removePrefix("https://").trimEnd('/')

    /** Whether this account is backed by a local playlist file. */
    val isFile: Boolean get() = LocalPlaylist.isLocal(creds.server)
}
