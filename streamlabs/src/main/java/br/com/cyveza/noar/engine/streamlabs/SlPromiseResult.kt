package br.com.cyveza.noar.engine.streamlabs

import kotlinx.serialization.json.JsonElement

/**
 * Resultado final de uma `promise`; `rejected` indica se ela foi rejeitada.
 */
class SlPromiseResult(val data: JsonElement?, val rejected: Boolean)
