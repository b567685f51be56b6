/*
 * Holds one received event: its type name and optional data object.
 */
package br.com.cyveza.noar.engine.obs

import kotlinx.serialization.json.JsonObject

class ObsEvent(val type: String, val data: JsonObject?)
