/*
 * Requests ScenesService "getScenes" through need on the given session and returns need's
 * SlResponse as is.
 */
package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readScenes(session: SlSession): SlResponse =
    need(session, "ScenesService", "getScenes")
