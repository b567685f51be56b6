package br.com.cyveza.noar.protocol

import kotlinx.serialization.json.Json

/**
 * The one Json of the wire protocol and of the stored configs. Sealed types are told apart by
 * their @SerialName under "type"; keys this side doesn't know are ignored.
 */
val noArJson: Json = Json { ignoreUnknownKeys = true }
