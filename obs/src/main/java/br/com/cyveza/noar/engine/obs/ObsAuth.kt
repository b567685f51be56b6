/*
 * Builds the obs-websocket authentication string from a password, salt and challenge by hashing
 * and Base64-encoding twice.
 */
package br.com.cyveza.noar.engine.obs

import java.security.MessageDigest
import java.util.Base64

/** Autenticação obs-websocket:
 *  secret = base64(sha256(senha + salt)); auth = base64(sha256(secret + challenge)). */
object ObsAuth {
    fun authentication(password: String, salt: String, challenge: String): String {
        val secret = sha("$password$salt")
        return sha("$secret$challenge")
    }

    /**
     * Returns the standard Base64 text of the SHA-256 hash of the string's UTF-8 bytes.
     */
    private fun sha(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        return Base64.getEncoder().encodeToString(digest)
    }
}
