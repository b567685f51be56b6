package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readStateStreamD(session: SlSession): SlResponse =
    need(session, "StreamingService", "getModel")
