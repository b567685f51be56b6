/*
 * Serializable record of one audio channel: its engine reference, kind, position and whether it is
 * muted.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AudioChannel(
    val ref: EngineRef,
    val kind: AudioKind,
    val position: Float,
    val muted: Boolean,
)
