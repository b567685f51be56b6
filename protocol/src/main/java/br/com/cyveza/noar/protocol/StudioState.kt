package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Snapshot of the studio: its scenes, program and preview, transition, audio channels and outputs.
 */
@Serializable
data class StudioState(
    val scenes: List<Scene> = emptyList(),
    /** Scene currently on the live output. */
    val program: EngineRef? = null,
    /** Scene staged in Studio Mode, if any. */
    val preview: EngineRef? = null,
    /** Whether Studio Mode (preview→program staging) is active. */
    val studioMode: Boolean = false,
    val transition: TransitionInfo? = null,
    /** True while a preview→program transition is in flight. */
    val transitioning: Boolean = false,
    val audio: List<AudioChannel> = emptyList(),
    val stream: OutputState = OutputState(),
    val record: OutputState = OutputState(),
) {
    /**
     * Returns the first scene whose ref matches, or null when ref is null or nothing matches; with
     * duplicate matches the earlier list entry wins.
     */
    fun scene(ref: EngineRef?): Scene? = ref?.let { r -> scenes.firstOrNull { it.ref.matches(r) } }
    /**
     * Looks up an audio channel the same way, by first match in list order; null when absent.
     */
    fun channel(ref: EngineRef): AudioChannel? = audio.firstOrNull { it.ref.matches(ref) }
}
