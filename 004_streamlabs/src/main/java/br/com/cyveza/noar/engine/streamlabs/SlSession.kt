package br.com.cyveza.noar.engine.streamlabs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Helpers ([asObj]/[str]/[bool]/[num]/[arr]) para ler campos de um `JsonElement` já em mãos
 * (o conteúdo de `result` ou a `data` de um evento).
 */
fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
/**
 * JsonNull is a JsonPrimitive, so it is filtered out; numbers and booleans come back as their text
 * content.
 */
fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
/**
 * Strict parsing accepts only "true" or "false"; any other text gives null, not false.
 */
fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
fun JsonObject.num(k: String): Double? = str(k)?.toDoubleOrNull()
/**
 * A missing or non-array field yields an empty array, so callers can iterate without a null check.
 */
fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
