/*
 * Serializable record for one deck button, where label and color have defaults and the action is
 * required.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class DeckButton(
    val label: String = "",
    val color: DeckColor = DeckColor.GRAPHITE,
    val action: DeckAction,
)
