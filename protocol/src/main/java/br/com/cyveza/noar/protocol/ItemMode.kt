package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * What an item key does to its source: flip its visibility, or only hide it.
 */
@Serializable
enum class ItemMode { TOGGLE, HIDE }
