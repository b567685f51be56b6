/*
 * Serializable enum of the five states an engine can be reported in.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class EngineState { OFFLINE, CONNECTING, NEEDS_CREDENTIALS, READY, FAILED }
