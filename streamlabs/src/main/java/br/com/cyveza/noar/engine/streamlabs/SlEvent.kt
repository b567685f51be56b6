package br.com.cyveza.noar.engine.streamlabs

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Evento recebido: `resourceId` = "<service>.<evento>" e `data` com o conteúdo do evento.
 */
class SlEvent(val resourceId: String, val data: JsonElement?) {
    /**
     * Without a dot, substringBefore returns the whole resourceId, so service equals resourceId
     * and name is empty.
     */
    val service: String get() = resourceId.substringBefore('.')
    val name: String get() = resourceId.substringAfter('.', "")
    val obj: JsonObject? get() = data as? JsonObject
}
