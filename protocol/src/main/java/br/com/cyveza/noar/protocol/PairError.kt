/*
 * Serializable payload that carries a single string error code.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class PairError(val code: String)
