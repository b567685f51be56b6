/*
 * Fixed set of button colors serialized by name; DeckButton defaults to GRAPHITE.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class DeckColor { GRAPHITE, BLUE, CYAN, AMBER, PINK }
