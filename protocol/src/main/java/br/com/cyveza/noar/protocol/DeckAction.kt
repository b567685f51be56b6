/*
 * Defines the serializable actions a deck key can trigger; each subtype's serial name tags it so
 * polymorphic decoding picks the right class.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a deck key does.
 */
@Serializable
sealed interface DeckAction {
    /**
     * Tagged "scene"; an absent target decodes as Bus.PROGRAM.
     */
    @Serializable
    @SerialName("scene")
    data class SceneCut(
        val scene: EngineRef,
        val target: Bus = Bus.PROGRAM,
    ) : DeckAction

    /**
     * Tagged "item"; an absent mode decodes as ItemMode.TOGGLE.
     */
    @Serializable
    @SerialName("item")
    data class Item(
        val scene: EngineRef,
        val source: EngineRef,
        val mode: ItemMode = ItemMode.TOGGLE,
    ) : DeckAction
}
