/*
 * Checks the pairing proof and the JSON wire format. A proof made from a token's key and a nonce
 * verifies only with that same key and nonce. Messages, commands and state patches encode with
 * their names in a type field and decode back to equal values.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WireTest {
    @Test
    fun `proof verifies with the right key and nonce only`() {
        val token = PairingCrypto.newToken()
        // The key survives encodeKey and decodeKey, so a stored key still checks proofs made from
        // the token.
        val key = PairingCrypto.decodeKey(PairingCrypto.encodeKey(PairingCrypto.tokenKey(token)))
        val nonce = PairingCrypto.newNonce()
        val proof = PairingCrypto.proof(PairingCrypto.tokenKey(token), nonce)
        assertTrue(PairingCrypto.verify(key, nonce, proof))
        assertFalse(PairingCrypto.verify(PairingCrypto.tokenKey("other"), nonce, proof))
        // A fresh nonce fails even with the right key, so a proof holds only for the nonce it was
        // made for.
        assertFalse(PairingCrypto.verify(key, PairingCrypto.newNonce(), proof))
    }

    @Test
    fun `messages, commands and patches carry their wire names and decode back`() {
        val cmd = Message.CommandMsg(7, Command.SetItemVisible(EngineRef("s", "S"), EngineRef(name = "Logo"), false))
        val text = noArJson.encodeToString(Message.serializer(), cmd)
        val obj = noArJson.parseToJsonElement(text).jsonObject
        assertEquals("command", obj["type"]!!.jsonPrimitive.content)
        assertEquals("setItem", obj["command"]!!.jsonObject["type"]!!.jsonPrimitive.content)
        assertEquals(cmd, noArJson.decodeFromString(Message.serializer(), text))

        val patch = Message.Patch(listOf(StatePatch.ItemVisible(EngineRef("s", "S"), "3", true), StatePatch.Program(null)))
        val patchText = noArJson.encodeToString(Message.serializer(), patch)
        assertTrue(""""type":"item"""" in patchText && """"type":"program"""" in patchText)
        assertEquals(patch, noArJson.decodeFromString(Message.serializer(), patchText))

        // An unknown field is ignored on decode, so messages from a newer peer still parse.
        val future = """{"type":"ping","t":5,"sentBy":"a newer tablet"}"""
        assertEquals(Message.Ping(5), noArJson.decodeFromString(Message.serializer(), future))
    }
}
