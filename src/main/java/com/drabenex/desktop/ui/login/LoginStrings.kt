/*
 * The login screen's own strings beside the shared tables: the sign-in banner's title and the
 * messages of LoginErrors, per language. ltr reads them when the shared tables lack a key, in the
 * active language and then in English. Entries are String.format patterns.
 */
package com.drabenex.desktop.ui.login

object LoginStrings {
    private val tables: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "scr_login_failed" to "Sign-in failed",
            "lerr_file_missing" to "The playlist file can't be found. It may have been moved or deleted.",
            "m3u_file_too_big" to "The playlist file is too large.",
            "lerr_empty" to "The list is empty: no channels, movies or series were found.",
            "lerr_access" to "Access denied (%1\$s). Check your username, password or subscription.",
            "lerr_not_found" to "Not found (%1\$s). Check the address.",
            "lerr_server" to "Server error (%1\$s). Please try again later.",
            "scr_login_err_host" to "Server not found. Check the address.",
            "scr_login_err_timeout" to "The server isn't responding. Try again later.",
            "scr_login_err_refused" to "The server refused the connection. Check the address and port.",
            "scr_login_err_bad_url" to "The address isn't valid. Check it and try again.",
        ),
        "sr" to mapOf(
            "scr_login_failed" to "Пријава није успела",
            "lerr_file_missing" to "Фајл листе није пронађен. Можда је премештен или обрисан.",
            "m3u_file_too_big" to "Фајл листе је превелик.",
            "lerr_empty" to "Листа је празна: нема канала, филмова ни серија.",
            "lerr_access" to "Приступ је одбијен (%1\$s). Проверите корисничко име, лозинку или претплату.",
            "lerr_not_found" to "Није пронађено (%1\$s). Проверите адресу.",
            "lerr_server" to "Грешка на серверу (%1\$s). Покушајте касније.",
            "scr_login_err_host" to "Сервер није пронађен. Проверите адресу.",
            "scr_login_err_timeout" to "Сервер не одговара. Покушајте касније.",
            "scr_login_err_refused" to "Сервер је одбио везу. Проверите адресу и порт.",
            "scr_login_err_bad_url" to "Адреса није исправна. Проверите је и покушајте поново.",
        ),
        "sr-Latn" to mapOf(
            "scr_login_failed" to "Prijava nije uspela",
            "lerr_file_missing" to "Fajl liste nije pronađen. Možda je premešten ili obrisan.",
            "m3u_file_too_big" to "Fajl liste je prevelik.",
            "lerr_empty" to "Lista je prazna: nema kanala, filmova ni serija.",
            "lerr_access" to "Pristup je odbijen (%1\$s). Proverite korisničko ime, lozinku ili pretplatu.",
            "lerr_not_found" to "Nije pronađeno (%1\$s). Proverite adresu.",
            "lerr_server" to "Greška na serveru (%1\$s). Pokušajte kasnije.",
            "scr_login_err_host" to "Server nije pronađen. Proverite adresu.",
            "scr_login_err_timeout" to "Server ne odgovara. Pokušajte kasnije.",
            "scr_login_err_refused" to "Server je odbio vezu. Proverite adresu i port.",
            "scr_login_err_bad_url" to "Adresa nije ispravna. Proverite je i pokušajte ponovo.",
        ),
        "bs" to mapOf(
            "scr_login_failed" to "Prijava nije uspjela",
            "lerr_file_missing" to "Datoteka liste nije pronađena. Možda je premještena ili obrisana.",
            "m3u_file_too_big" to "Datoteka liste je prevelika.",
            "lerr_empty" to "Lista je prazna: nema kanala, filmova ni serija.",
            "lerr_access" to "Pristup je odbijen (%1\$s). Provjerite korisničko ime, lozinku ili pretplatu.",
            "lerr_not_found" to "Nije pronađeno (%1\$s). Provjerite adresu.",
            "lerr_server" to "Greška na serveru (%1\$s). Pokušajte kasnije.",
            "scr_login_err_host" to "Server nije pronađen. Provjerite adresu.",
            "scr_login_err_timeout" to "Server ne odgovara. Pokušajte kasnije.",
            "scr_login_err_refused" to "Server je odbio vezu. Provjerite adresu i port.",
            "scr_login_err_bad_url" to "Adresa nije ispravna. Provjerite je i pokušajte ponovo.",
        ),
        "hr" to mapOf(
            "scr_login_failed" to "Prijava nije uspjela",
            "lerr_file_missing" to "Datoteka popisa nije pronađena. Možda je premještena ili izbrisana.",
            "m3u_file_too_big" to "Datoteka popisa je prevelika.",
            "lerr_empty" to "Popis je prazan: nema kanala, filmova ni serija.",
            "lerr_access" to "Pristup je odbijen (%1\$s). Provjerite korisničko ime, lozinku ili pretplatu.",
            "lerr_not_found" to "Nije pronađeno (%1\$s). Provjerite adresu.",
            "lerr_server" to "Pogreška na poslužitelju (%1\$s). Pokušajte kasnije.",
            "scr_login_err_host" to "Poslužitelj nije pronađen. Provjerite adresu.",
            "scr_login_err_timeout" to "Poslužitelj ne odgovara. Pokušajte kasnije.",
            "scr_login_err_refused" to "Poslužitelj je odbio vezu. Provjerite adresu i port.",
            "scr_login_err_bad_url" to "Adresa nije ispravna. Provjerite je i pokušajte ponovno.",
        ),
    )

    /** The pattern of [key] in [lang], or null when that language has none. */
    fun get(lang: String?, key: String): String? = tables[lang]?.get(key)
}
