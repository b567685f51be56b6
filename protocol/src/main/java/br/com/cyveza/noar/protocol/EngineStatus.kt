package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Engine state, with an optional error `code`.
 */
@Serializable
data class EngineStatus(
    val state: EngineState,
    val code: String? = null,
)
