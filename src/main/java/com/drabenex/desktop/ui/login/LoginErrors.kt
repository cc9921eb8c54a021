/*
 * Turns a login failure into a user-facing category and message, and sorts a playlist host string
 * into self, LAN or public. describe walks the exception and its causes, testing them in a fixed
 * priority order so the first matching rule decides the Kind. hostType normalizes the host text,
 * then tests loopback names, private IPv4 ranges and local suffixes in turn. Both are pure
 * functions with no shared state.
 */
package com.drabenex.desktop.ui.login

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

import javax.net.ssl.SSLException

/**
 * Friendly login-error translation.
 *
 * [describe] translates any login failure into a [Kind] and a localized message.
 */
object LoginErrors {

    enum class Kind {
        /** Credentials rejected by the provider. */
        CREDENTIALS,
        HOST, TIMEOUT, REFUSED, BAD_URL, TLS,
        /** 401/403 — the request reached the server, which refused it. */
        ACCESS,
        /** 404/410 — server exists but the endpoint/file is gone. */
        NOT_FOUND,
        /** 5xx — provider-side failure. */
        SERVER,
        EMPTY, FILE_MISSING, TOO_LARGE,
        OTHER;
    }

    /**
     * serverProblem is true for every kind except CREDENTIALS, so OTHER and the playlist-file
     * kinds count as server problems too.
     */
    class Info(val kind: Kind, val message: String) {
        /** Whether this is an IPTV-server problem (anything but rejected credentials). */
        val serverProblem: Boolean get() = kind != Kind.CREDENTIALS
    }

    /** Translate a login failure into what the user should know. Deterministic, no network. */
    fun describe(e: Throwable): Info {
        // The exception and up to nine of its causes.
        val chain = generateSequence(e) { it.cause }.take(10).toList()
        // First HTTP status in the cause chain.
        val http = chain.filterIsInstance<HttpError>().firstOrNull()
        // Branch order is the priority: playlist and credential errors beat HTTP status, and
        // status beats network exceptions. For example, an HttpError 404 caused by a
        // FileNotFoundException yields NOT_FOUND with code 404 from the status branch, before the
        // file branch is reached.
        return when {
            chain.any { it is LoginRejected } ->
                Info(
                    Kind.CREDENTIALS,
                    chain.filterIsInstance<LoginRejected>().first().message
                        ?: tr("core_err_bad_credentials")
                )
            chain.any { it is PlaylistFileMissing } ->
                Info(Kind.FILE_MISSING, ltr("lerr_file_missing"))
            chain.any { it is PlaylistTooLarge } ->
                Info(Kind.TOO_LARGE, ltr("m3u_file_too_big"))
            chain.any { it is EmptyPlaylist } ->
                Info(Kind.EMPTY, ltr("lerr_empty"))
            http != null && (http.code == 401 || http.code == 403) ->
                Info(Kind.ACCESS, ltr("lerr_access", http.code))
            http != null && (http.code == 404 || http.code == 410) ->
                Info(Kind.NOT_FOUND, ltr("lerr_not_found", http.code))
            // Codes such as 400, 402 or 405–499 match no status branch and fall through to the
            // exception checks, ending as OTHER unless a network cause is found.
            http != null && http.code >= 500 ->
                Info(Kind.SERVER, ltr("lerr_server", http.code))
            chain.any { it is UnknownHostException } ->
                Info(Kind.HOST, ltr("scr_login_err_host"))
            chain.any { it is SocketTimeoutException } ->
                Info(Kind.TIMEOUT, ltr("scr_login_err_timeout"))
            chain.any { it is ConnectException || it is NoRouteToHostException } ->
                Info(Kind.REFUSED, ltr("scr_login_err_refused"))
            // Any IllegalArgumentException anywhere in the chain is reported as a bad URL.
            chain.any { it is MalformedURLException || it is IllegalArgumentException } ->
                Info(Kind.BAD_URL, ltr("scr_login_err_bad_url"))
            // The message comes from the outermost exception e, not from the SSLException found in
            // the chain.
            chain.any { it is SSLException } ->
                Info(Kind.TLS, e.message ?: e::class.java.simpleName)
            chain.any { it is FileNotFoundException } ->
                // A missing file is reported as a 404.
                Info(Kind.NOT_FOUND, ltr("lerr_not_found", 404))
            else ->
                Info(Kind.OTHER, e.message ?: e::class.java.simpleName)
        }
    }

    enum class HostType { SELF, LAN, PUBLIC }

    /**
     * Classify a playlist host string.
     * Pure parsing (no DNS): `localhost`/`.localhost`, `127.*`, `0.0.0.0` and `::1` are [HostType.SELF];
     * private or link-local IPv4 addresses and `.local`/`.lan`/`.home` names are [HostType.LAN];
     * everything else — a real domain or a public IP — is [HostType.PUBLIC].
     */
    fun hostType(host: String?): HostType {
        // Traces: " Host:8080/path " becomes "host"; "[::1]:8080" becomes "::1"; "fe80::1" leaves
        // "fe80:" after the last colon, which still holds a colon, so the whole address is kept.
        val h = host?.trim()?.lowercase()?.substringBefore('/')
            ?.let { if (it.startsWith("[")) it.substringBefore(']').removePrefix("[") else it.substringBeforeLast(':').let { s -> if (s.contains(':')) it else s } }
            .orEmpty() // IPv6 kept whole; else strip :port
        // A null or blank host lands here too, through orEmpty.
        if (h.isEmpty()) return HostType.PUBLIC // empty isn't a "local server"
        if (h == "localhost" || h.endsWith(".localhost") || h.startsWith("127.") || h == "0.0.0.0" || h == "::1") return HostType.SELF
        val octets = h.split('.').mapNotNull { it.toIntOrNull() }.takeIf { it.size == 4 && h.count { c -> c == '.' } == 3 }
        if (octets != null) {
            val (a, b) = octets[0] to octets[1]
            // Covers 10/8, 192.168/16, 172.16–172.31 and link-local 169.254.
            if (a == 10 || (a == 192 && b == 168) || (a == 172 && b in 16..31) || (a == 169 && b == 254)) return HostType.LAN
        }
        // Names like "nas.lan" reach this suffix test because they fail the octet parse.
        if (h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home")) return HostType.LAN
        return HostType.PUBLIC
    }
}
