/*
 * Serializable enum of the two engine kinds that EngineInfo can report.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class EngineKind { OBS, STREAMLABS }
