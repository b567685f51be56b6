/*
 * Defines the closed set of protocol messages as a sealed interface whose subtypes are all
 * @Serializable data classes, so kotlinx.serialization can encode and decode any of them
 * polymorphically through Message. Each subtype's SerialName, not its Kotlin class name, is the
 * discriminator value written into the encoded form, so renaming a class leaves the wire format
 * unchanged but changing a SerialName changes it.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Todas as mensagens do protocolo.
 */
@Serializable
sealed interface Message {

    @Serializable @SerialName("challenge") data class Challenge(val nonce: String) : Message
    /**
     * Carries the whole engine picture at once; EngineChanged below repeats engine, capabilities,
     * state and config but has no host identity or status.
     */
    @Serializable @SerialName("welcome") data class Welcome(
        val hostId: String,
        val hostName: String,
        val hostVersion: String,
        val engine: EngineInfo,
        val status: EngineStatus,
        val capabilities: Capabilities,
        val state: StudioState,
        val config: EngineConfig,
    ) : Message
    @Serializable @SerialName("rejected") data class Rejected(val reason: RejectReason) : Message
    @Serializable @SerialName("engine") data class EngineChanged(
        val engine: EngineInfo,
        val capabilities: Capabilities,
        val state: StudioState,
        val config: EngineConfig,
    ) : Message
    @Serializable @SerialName("patch") data class Patch(val patches: List<StatePatch>) : Message
    @Serializable @SerialName("status") data class StatusChanged(val status: EngineStatus) : Message
    @Serializable @SerialName("capabilities") data class CapabilitiesChanged(val capabilities: Capabilities) : Message
    @Serializable @SerialName("config") data class ConfigChanged(val config: EngineConfig) : Message
    @Serializable @SerialName("ack") data class Ack(val id: Long) : Message
    /**
     * The params default lets input that has no params field decode to an empty map; Notice works
     * the same way.
     */
    @Serializable @SerialName("error") data class Error(
        val id: Long,
        val code: String,
        val params: Map<String, String> = emptyMap(),
    ) : Message
    @Serializable @SerialName("notice") data class Notice(
        val code: String,
        val params: Map<String, String> = emptyMap(),
    ) : Message
    @Serializable @SerialName("meters") data class Meters(val levels: List<MeterLevel>) : Message
    @Serializable @SerialName("pong") data class Pong(val t: Long) : Message

    /**
     * locale is nullable with a null default, so input may leave it out.
     */
    @Serializable @SerialName("hello") data class Hello(
        val protocolVersion: Int,
        val deviceId: String,
        val deviceName: String,
        val proof: String,
        val locale: String? = null,
    ) : Message
    /** Troca o idioma. */
    @Serializable @SerialName("locale") data class SetLocale(val locale: String) : Message
    /**
     * Wraps a Command with a Long id, the same type as the id in Ack and Error.
     */
    @Serializable @SerialName("command") data class CommandMsg(val id: Long, val command: Command) : Message
    @Serializable @SerialName("updateConfig") data class UpdateConfig(val config: EngineConfig) : Message
    @Serializable @SerialName("subscribe") data class Subscribe(
        val meters: Boolean,
        val thumbnailsFps: Int,
    ) : Message
    @Serializable @SerialName("ping") data class Ping(val t: Long) : Message
}
