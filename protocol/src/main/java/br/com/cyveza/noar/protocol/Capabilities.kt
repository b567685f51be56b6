package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Recursos suportados pelo servidor. Campos ausentes assumem o valor padrão.
 */
@Serializable
data class Capabilities(
    val programObservable: Boolean = true,
    val previewBus: Boolean = false,
    val studioModeToggle: Boolean = false,
    val thumbnails: Boolean = false,
    val meters: Boolean = false,
    val faderScale: FaderScale = FaderScale.CUBIC,
    val recordPause: Boolean = false,
    val transitionInfo: Boolean = false,
    val dualOutput: Boolean = false,
)
