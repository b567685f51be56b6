package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * One curated entry of the MESA or MIXER list: the engine object and whether it is shown.
 */
@Serializable
data class ListEntry(
    val ref: EngineRef,
    val visible: Boolean,
)
