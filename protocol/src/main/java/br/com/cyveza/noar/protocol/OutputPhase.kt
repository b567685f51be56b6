/*
 * Serializable phases of an output; OutputState counts only ON and RECONNECTING as active.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable enum class OutputPhase { OFF, STARTING, ON, STOPPING, RECONNECTING }
