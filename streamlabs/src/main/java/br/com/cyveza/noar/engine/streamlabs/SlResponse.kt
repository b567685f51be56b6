package br.com.cyveza.noar.engine.streamlabs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Campos `result` e `error` da mensagem JSON-RPC — o conteúdo de `result` é interpretado
 * pelo consumidor, não aqui.
 */
class SlResponse(
    val result: JsonElement?,
    val errorCode: Int?,
    val errorMessage: String?,
    val promiseId: String? = null // se vier embrulhado numa promise
) {
    /**
     * Only errorCode decides success; a response with errorMessage but no errorCode still counts
     * as ok.
     */
    val ok get() = errorCode == null
    /**
     * Null when result is absent or is not an object; array below likewise, so at most one of them
     * is non-null.
     */
    val obj get() = result as? JsonObject
    val array get() = result as? JsonArray
}
