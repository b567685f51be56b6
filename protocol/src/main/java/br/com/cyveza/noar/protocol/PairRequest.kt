package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/** Redeems a pairing code for the given device. */
@Serializable
data class PairRequest(
    val code: String,
    val deviceId: String,
    val deviceName: String,
)
