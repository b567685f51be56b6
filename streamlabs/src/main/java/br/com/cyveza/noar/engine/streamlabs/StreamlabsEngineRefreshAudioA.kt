package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as readStateAudioD, so both return the same kind of response.
 */
internal suspend fun StreamlabsEngine.refreshAudioA(session: SlSession): SlResponse =
    need(session, "AudioService", "getSources")
