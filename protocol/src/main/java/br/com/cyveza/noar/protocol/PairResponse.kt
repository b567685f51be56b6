package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/** Result of a successful pairing: the host's identity and the device token. */
@Serializable
data class PairResponse(val hostId: String, val hostName: String, val token: String)
