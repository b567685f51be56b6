package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

// A reference to an engine object. [id] may be null, in which case [name]
// is the key. Two refs match when their ids match (if present on both),
// else by name.
@Serializable
data class EngineRef(
    val id: String? = null,
    val name: String,
) {
    /**
     * When only one side has an id, comparison falls back to name, so an id-bearing ref can match
     * a nameless-id one.
     */
    fun matches(other: EngineRef?): Boolean {
        if (other == null) return false
        // Null other never matches.
        return if (id != null && other.id != null) id == other.id else name == other.name
    }

    /** Stable key for a `mutableMapOf<String, …>` even when ids are absent. */
    val key: String get() = id ?: "name:$name"
}
