/*
 * Requests ScenesService "activeSceneId" through need on the given session and returns need's
 * SlResponse as is.
 */
package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readActiveSceneId(session: SlSession): SlResponse =
    need(session, "ScenesService", "activeSceneId")
