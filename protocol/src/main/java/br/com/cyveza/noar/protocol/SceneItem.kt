/*
 * Serializable scene entry whose source, id and visibility all must be present when decoding.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SceneItem(
    val source: EngineRef,
    val itemId: String,
    val visible: Boolean,
)
