package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/** What a host tells about itself before pairing. */
@Serializable
data class HostInfo(
    val id: String,
    val hostName: String,
    val engineKind: EngineKind,
    val protocolVersion: Int,
)
