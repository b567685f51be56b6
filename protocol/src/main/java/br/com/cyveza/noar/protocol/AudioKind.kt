/*
 * Serializable set of five source categories used as an AudioChannel's kind.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class AudioKind { MIC, DESKTOP, MEDIA, BROWSER, OTHER }
