package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The closed set of commands. Each subtype is serialized under its `@SerialName`.
 */
@Serializable
sealed interface Command {

    // --- Scene / transition control ---

    @Serializable @SerialName("setProgram")
    data class SetProgramScene(val scene: EngineRef) : Command

    @Serializable @SerialName("setPreview")
    data class SetPreviewScene(val scene: EngineRef) : Command

    /** `cut` defaults to false and is only encoded when set or when defaults are encoded. */
    @Serializable @SerialName("transition")
    data class Transition(val cut: Boolean = false) : Command

    @Serializable @SerialName("setStudioMode")
    data class SetStudioMode(val enabled: Boolean) : Command

    // --- Audio / item control ---

    @Serializable @SerialName("setVolume")
    data class SetVolume(val source: EngineRef, val position: Float) : Command

    @Serializable @SerialName("setMute")
    data class SetMute(val source: EngineRef, val muted: Boolean) : Command

    /**
     * The wire name "setItem" differs from the class name; callers matching on the serialized type
     * must use "setItem", not "setItemVisible".
     */
    @Serializable @SerialName("setItem")
    data class SetItemVisible(val scene: EngineRef, val source: EngineRef, val visible: Boolean) : Command

    // --- Output control ---

    @Serializable @SerialName("startStream") data object StartStream : Command
    /**
     * Data objects carry no fields, so each encodes as its type discriminator alone.
     */
    @Serializable @SerialName("stopStream") data object StopStream : Command
    @Serializable @SerialName("startRecord") data object StartRecord : Command
    @Serializable @SerialName("stopRecord") data object StopRecord : Command
    @Serializable @SerialName("pauseRecord") data object PauseRecord : Command
    @Serializable @SerialName("resumeRecord") data object ResumeRecord : Command

    /**
     * Serialized like every other subtype, so the password appears in plain text in the encoded
     * command; anything that logs or persists encoded commands will carry it.
     */
    @Serializable @SerialName("setPassword")
    data class SetEnginePassword(val password: String) : Command
}
