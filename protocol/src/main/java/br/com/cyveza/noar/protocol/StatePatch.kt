/*
 * Defines the engine state updates as one sealed serializable type, with each variant tagged by
 * its SerialName. Those names identify the variant in encoded data, so renaming a tag changes the
 * wire format.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Atualização de estado do motor.
 */
@Serializable
sealed interface StatePatch {
    companion object

    @Serializable @SerialName("scenes")       data class Scenes(val scenes: List<Scene>) : StatePatch
    /**
     * The scene is nullable, so a patch can state that no program scene is set.
     */
    @Serializable @SerialName("program")      data class Program(val scene: EngineRef?) : StatePatch
    @Serializable @SerialName("preview")      data class Preview(val scene: EngineRef?) : StatePatch
    @Serializable @SerialName("studioMode")   data class StudioMode(val enabled: Boolean) : StatePatch
    @Serializable @SerialName("transition")   data class Transition(val info: TransitionInfo?) : StatePatch
    @Serializable @SerialName("transitioning") data class Transitioning(val active: Boolean) : StatePatch
    /**
     * AudioList carries every channel at once, while Audio carries a single channel.
     */
    @Serializable @SerialName("audioList")    data class AudioList(val channels: List<AudioChannel>) : StatePatch
    @Serializable @SerialName("audio")        data class Audio(val channel: AudioChannel) : StatePatch

    /**
     * The tag "item" differs from the class name, and only the tag is encoded.
     */
    @Serializable
    @SerialName("item")
    data class ItemVisible(val scene: EngineRef, val itemId: String, val visible: Boolean) : StatePatch

    /**
     * Stream and Record share the OutputState payload, so only their tags tell them apart.
     */
    @Serializable @SerialName("stream") data class Stream(val output: OutputState) : StatePatch
    @Serializable @SerialName("record") data class Record(val output: OutputState) : StatePatch
}
