package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Transição identificada por `name`, com duração `durationMs` em milissegundos.
 */
@Serializable
data class TransitionInfo(
    val name: String,
    val durationMs: Int,
)
