/*
 * Carries one parsed request result: success flag, status code, response data and comment.
 */
package br.com.cyveza.noar.engine.obs

import kotlinx.serialization.json.JsonObject

internal class ObsResponse(val ok: Boolean, val code: Int, val data: JsonObject?, val comment: String? = null)
