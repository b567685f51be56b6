/*
 * Requests StreamingService "getModel" through need on the given session and returns need's
 * SlResponse as is.
 */
package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readStreamingModel(session: SlSession): SlResponse =
    need(session, "StreamingService", "getModel")
