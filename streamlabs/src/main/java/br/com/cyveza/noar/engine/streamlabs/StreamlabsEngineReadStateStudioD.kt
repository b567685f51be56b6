package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readStateStudioD(session: SlSession): SlResponse =
    need(session, "TransitionsService", "getModel")
