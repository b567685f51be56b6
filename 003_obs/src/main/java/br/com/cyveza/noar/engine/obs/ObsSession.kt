package br.com.cyveza.noar.engine.obs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/** Conteúdo de um primitivo não-nulo da chave, ou null. */
fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
/**
 * Only the exact lowercase strings "true" and "false" parse; anything else yields null.
 */
fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
fun JsonObject.num(k: String): Double? = str(k)?.toDoubleOrNull()

/**
 * A missing or non-array value yields an empty array, so callers can iterate without a null check.
 */
fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())

/** Coerção de uma entrada de array (JsonElement) para JsonObject. */
fun JsonElement.obj(): JsonObject = jsonObject
