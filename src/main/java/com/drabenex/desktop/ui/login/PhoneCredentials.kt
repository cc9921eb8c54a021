/*
 * The account a phone sends through the pairing relay of WebLoginRelay: server address, user name
 * and password, as the phone's form posts them.
 */
package com.drabenex.desktop.ui.login

class PhoneCredentials(val server: String, val username: String, val password: String)

/** The credentials of a relay answer, or null while one of the three is missing or blank. */
fun Map<String, String>.phoneCredentialsOf(): PhoneCredentials? {
    val server = this["server"]?.trim().orEmpty()
    val username = this["username"]?.trim().orEmpty()
    val password = this["password"].orEmpty()
    if (server.isEmpty() || username.isEmpty() || password.isEmpty()) return null
    return PhoneCredentials(server, username, password)
}
