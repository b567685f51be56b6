/*
 * Requests TransitionsService "getModel" through need on the given session and returns need's
 * SlResponse as is.
 */
package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readTransitionsModel(session: SlSession): SlResponse =
    need(session, "TransitionsService", "getModel")
