/*
 * Maps a failed load's exception, together with up to nine of its causes, to a coarse Kind and a
 * user-facing message, mostly translated through tr. describe checks the app's own exception types
 * first, then HTTP status codes, then standard network, URL and TLS exceptions, and otherwise
 * keeps the top-level message. hostType separately sorts a typed address into this machine, the
 * local network or the public internet by name patterns and private IPv4 ranges. Both hold no
 * state.
 */
package com.drabenex.desktop.ui

import com.drabenex.desktop.data.EmptyPlaylist
import com.drabenex.desktop.data.HttpError
import com.drabenex.desktop.data.LoginRejected
import com.drabenex.desktop.data.PlaylistFileMissing
import com.drabenex.desktop.data.PlaylistTooLarge
import com.drabenex.desktop.i18n.tr

import java.io.FileNotFoundException
import java.net.ConnectException
import java.net.MalformedURLException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale

import javax.net.ssl.SSLException

/**
 * Turns a load failure into a readable message instead of a stringified exception.
 *
 * This walks the cause chain and falls back to the raw message when nothing
 * more specific matches.
 */
internal object LoadErrorText {

    /** Coarse failure bucket. */
    enum class Kind { CREDENTIALS, HOST, TIMEOUT, REFUSED, BAD_URL, TLS, OTHER, ACCESS, NOT_FOUND, SERVER, EMPTY, FILE_MISSING, TOO_LARGE, OFFLINE }

    /**
     * The result of describe; message is ready to show, either translated or taken from an
     * exception.
     */
    class Info(val kind: Kind, val message: String) {
        /** True for the host, timeout, refused and unclassified kinds. */
        val network get() = kind == Kind.HOST || kind == Kind.TIMEOUT || kind == Kind.REFUSED || kind == Kind.OTHER
    }

    /** What a host name refers to: this machine, the local network or the public internet. */
    enum class HostType { SELF, LAN, PUBLIC }

    /**
     * Classifies a host the user typed, ignoring any path, port or IPv6 brackets.
     */
    fun hostType(host: String?): HostType {
        val h = host?.trim()?.lowercase(Locale.ROOT)
            ?.substringBefore('/')
            ?.let {
                if (it.startsWith("[")) it.substringBefore(']').removePrefix("[")
                else it.substringBeforeLast(':').let { cut -> if (':' !in cut) cut else it }
            } ?: ""
        // A null or blank host counts as public.
        if (h.isEmpty()) return HostType.PUBLIC
        if (h == "localhost" || h.endsWith(".localhost") || h.startsWith("127.") || h == "0.0.0.0" || h == "::1") {
            return HostType.SELF
        }
        // Only a dotted quad with four numeric parts reaches the range test, so "10.0.0" or
        // "10.a.b.c" fall through to the suffix checks.
        val octets = h.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 && h.count { c -> c == '.' } == 3 }
        if (octets != null) {
            val (a, b) = octets
            if (a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31) || (a == 169 && b == 254)) {
                return HostType.LAN
            }
        }
        if (h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home")) return HostType.LAN
        return HostType.PUBLIC
    }

    /**
     * The order of checks decides the bucket when several kinds appear in one chain; for example,
     * an HttpError with code 503 gives SERVER even if an UnknownHostException is also chained.
     */
    fun describe(e: Throwable): Info {
        // take(10) bounds the walk, so a cause chain that loops back on itself cannot run forever.
        val chain = generateSequence(e) { it.cause }.take(10).toList()
        // Only the outermost HttpError is used for the status checks.
        val http = chain.filterIsInstance<HttpError>().firstOrNull()

        // Own types first — they are as specific as it gets.
        if (chain.any { it is LoginRejected }) {
            val why = chain.filterIsInstance<LoginRejected>().firstOrNull()?.message
                ?: tr("core_err_bad_credentials")
            return Info(Kind.CREDENTIALS, why)
        }
        if (chain.any { it is PlaylistFileMissing }) return Info(Kind.FILE_MISSING, tr("lerr_file_missing"))
        if (chain.any { it is PlaylistTooLarge }) return Info(Kind.TOO_LARGE, tr("m3u_file_too_big"))
        if (chain.any { it is EmptyPlaylist }) return Info(Kind.EMPTY, tr("lerr_empty"))

        if (http != null && (http.code == 401 || http.code == 403)) {
            return Info(Kind.ACCESS, tr("lerr_access", http.code))
        }
        if (http != null && (http.code == 404 || http.code == 410)) {
            return Info(Kind.NOT_FOUND, tr("lerr_not_found", http.code))
        }
        // Any other 4xx code falls through to the exception checks below.
        if (http != null && http.code >= 500) {
            return Info(Kind.SERVER, tr("lerr_server", http.code))
        }

        if (chain.any { it is UnknownHostException }) return Info(Kind.HOST, tr("scr_login_err_host"))
        if (chain.any { it is SocketTimeoutException }) return Info(Kind.TIMEOUT, tr("scr_login_err_timeout"))
        if (chain.any { it is ConnectException || it is NoRouteToHostException }) {
            return Info(Kind.REFUSED, tr("scr_login_err_refused"))
        }
        // An IllegalArgumentException anywhere in the chain is treated as a bad URL.
        if (chain.any { it is MalformedURLException || it is IllegalArgumentException }) {
            return Info(Kind.BAD_URL, tr("scr_login_err_bad_url"))
        }
        // TLS failures show the top-level exception's message, or its class name when it has none,
        // rather than a translated text.
        if (chain.any { it is SSLException }) return Info(Kind.TLS, e.message ?: e.javaClass.simpleName)
        // A missing file with no HTTP status is reported the same way as a 404.
        if (chain.any { it is FileNotFoundException }) {
            return Info(Kind.NOT_FOUND, tr("lerr_not_found", 404))
        }

        return Info(Kind.OTHER, e.message ?: e.javaClass.simpleName)
    }
}
