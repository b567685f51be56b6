/*
 * Generates random tokens, nonces and six-digit pairing codes, and runs a challenge-response over
 * them. tokenKey hashes a token into an HMAC key, proof signs a nonce with that key, and verify
 * recomputes the proof and compares it. Binary results share one SecureRandom and one URL-safe,
 * unpadded Base64 encoder.
 */
package br.com.cyveza.noar.protocol

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object PairingCrypto {
    private val random = SecureRandom()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** Token aleatório de 256 bits. */
    fun newToken(): String {
        // 32 bytes encode to 43 Base64 characters without padding.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        return b64.encodeToString(bytes)
    }

    /** Desafio aleatório de 128 bits. */
    fun newNonce(): String {
        // 16 bytes encode to 22 characters.
        val bytes = ByteArray(16)
        random.nextBytes(bytes)
        return b64.encodeToString(bytes)
    }

    /** Código curto de pareamento, 6 dígitos. */
    fun newPairCode(): String = random.nextInt(1_000_000).toString().padStart(6, '0')

    /** Chave do desafio-resposta: SHA-256 do token. */
    fun tokenKey(token: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))

    /**
     * Computes HMAC-SHA256 over the nonce's UTF-8 bytes; the 32-byte digest comes out as a
     * 43-character string.
     */
    fun proof(key: ByteArray, nonce: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64.encodeToString(mac.doFinal(nonce.toByteArray(Charsets.UTF_8)))
    }

    /** Confere a prova recebida contra a esperada (comparação em tempo constante). */
    fun verify(key: ByteArray, nonce: String, proof: String): Boolean =
        MessageDigest.isEqual(
            proof(key, nonce).toByteArray(Charsets.UTF_8),
            proof.toByteArray(Charsets.UTF_8),
        )

    fun encodeKey(key: ByteArray): String = b64.encodeToString(key)
    /**
     * Reverses encodeKey; java.util.Base64 throws IllegalArgumentException on malformed input.
     */
    fun decodeKey(s: String): ByteArray = Base64.getUrlDecoder().decode(s)
}
