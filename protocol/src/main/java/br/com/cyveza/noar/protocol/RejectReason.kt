/*
 * Defines a two-constant enum that kotlinx.serialization can encode and decode.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class RejectReason { NOT_PAIRED, VERSION }
