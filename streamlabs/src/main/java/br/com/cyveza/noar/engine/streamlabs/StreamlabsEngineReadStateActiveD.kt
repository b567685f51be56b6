package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readStateActiveD(session: SlSession): SlResponse =
    need(session, "ScenesService", "activeSceneId")
