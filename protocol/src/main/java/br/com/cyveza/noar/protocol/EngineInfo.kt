/*
 * Describes an engine by kind and version string; when decoded input omits simulated, it defaults
 * to false.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class EngineInfo(
    val kind: EngineKind,
    val version: String,
    val simulated: Boolean = false,
)
