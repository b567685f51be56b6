package br.com.cyveza.noar.engine.streamlabs

internal suspend fun StreamlabsEngine.readStateScenesD(session: SlSession): SlResponse =
    need(session, "ScenesService", "getScenes")
