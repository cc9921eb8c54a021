/*
 * Runs a QR-style login pairing: the device registers a random short code and a 32-character
 * secret with the relay, hands the code and a phone URL to the caller, then polls every two
 * seconds until credentials arrive. Every network call goes through post, which turns any thrown
 * failure into null so the loop just tries again. The same code and secret pair is sent to both
 * open and poll, so polling only means something after an open has succeeded.
 */
package com.drabenex.desktop.ui.login

import com.drabenex.desktop.data.Http
import com.drabenex.desktop.data.Store
import java.net.URLEncoder
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * QR ile giriş: cihaz seansı açar, kullanıcı telefonun tarayıcısıyla giriş yapar,
 * cihaz giriş bilgilerini geçitten yoklayarak alır.
 */
object WebLoginRelay {
    val BASE = Store.service("https://pairing-relay.example")
    val SHORT_URL = Store.service("https://pairing-relay.example/pair").substringAfter("://")

    // Karıştırılabilecek karakterler (i, l, o, 0, 1) yok
    private const val CODE_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"
    private const val SECRET_ALPHABET = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** Ekranda 3'erli blok: "K7G B2Q" */
    fun display(code: String): String =
        code.uppercase().chunked(3).joinToString(" ")

    /**
     * A new SecureRandom is made per call and each character is picked uniformly, so six
     * characters from the 31-letter code alphabet give 31^6 possible codes.
     */
    fun randomString(n: Int, alphabet: String = SECRET_ALPHABET): String {
        val rnd = SecureRandom()
        return (1..n).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString("")
    }

    fun newCode(): String = randomString(6, CODE_ALPHABET)

    /** Geçide POST — (http durumu, gövde) veya hata durumunda null. */
    fun post(action: String, fields: Map<String, String>): Pair<Int, String>? =
        runCatching {
            // Only values are URL-encoded; keys go in raw, so callers must pass keys that need no
            // escaping.
            val body = fields.entries.joinToString("&") { (k, v) ->
                "$k=" + URLEncoder.encode(v, "UTF-8")
            }
            // A null response stream gives an empty body, and any exception from the request
            // becomes null through getOrNull.
            Http.request(
                "$BASE/pair/api.php?a=$action", "POST",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"), body, 10_000,
            ) { code, _, s -> code to (s?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "") }
        }.getOrNull()

    /** (c,s) çifti için oturum aç — 200 dönünce true. */
    fun open(code: String, secret: String): Boolean =
        post("open", mapOf("c" to code, "s" to secret))?.first == 200

    /**
     * Tam döngüyü yürütür: kod + secret üretir, oturumu açar, okuyacağı URL'yi ekrana
     * basılması için geri çağırır, kullanıcı girişini bekler. Oturum açılamazsa veya
     * iptal edildiğinde null döner. Seans 8 dakikada bir yeniden açılır.
     */
    suspend fun await(
        lang: String,
        onReady: suspend (code: String, url: String) -> Unit,
    ): PhoneCredentials? = withContext(Dispatchers.IO) {
        // The secret is kept for all three tries and only the code changes; isActive is checked
        // before each open, so cancellation stops the retries early.
        val secret = randomString(32)
        // Açılamazsa yeni kodla en fazla 3 kez dene
        val code = (1..3).asSequence().map { newCode() }.firstOrNull { isActive && open(it, secret) }
            ?: return@withContext null

        val url = "$BASE/pair/?c=$code&l=" + URLEncoder.encode(lang, "UTF-8")
        onReady(code, url)

        var lastOpen = System.currentTimeMillis()
        while (true) {
            if (!isActive) return@withContext null
            delay(2_000)

            // 8 dakikadan eski seansı yenile
            if (System.currentTimeMillis() - lastOpen > 480_000) {
                // A failed refresh leaves lastOpen unchanged, so the refresh is tried again on the
                // next tick.
                if (open(code, secret)) lastOpen = System.currentTimeMillis()
            }

            // Network errors and statuses other than 404 and 200 simply lead to the next poll.
            val (status, resp) = post("poll", mapOf("c" to code, "s" to secret)) ?: continue
            when (status) {
                404 -> {
                    // Seans bulunamadı — yeniden aç ve beklemeye dön.
                    if (open(code, secret)) lastOpen = System.currentTimeMillis()
                }
                200 -> {
                    // A body that isn't JSON, has no credentials object, or is rejected by
                    // phoneCredentialsOf keeps the loop polling instead of ending the wait.
                    val creds = runCatching { JSONObject(resp).optJSONObject("credentials") }
                        .getOrNull() ?: continue
                    val map = creds.keys().asSequence().associateWith { creds.optString(it) }
                    return@withContext map.phoneCredentialsOf() ?: continue
                }
            }
        }
        null
    }
}
