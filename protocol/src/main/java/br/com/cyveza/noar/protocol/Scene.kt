/*
 * Serializable scene record tied to an engine reference; decodes as non-nested with no items when
 * omitted.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Scene(
    val ref: EngineRef,
    val nested: Boolean = false,
    val items: List<SceneItem> = emptyList(),
)
