package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as readStateSrcD, so both return the same kind of response.
 */
internal suspend fun StreamlabsEngine.refreshAudioT(session: SlSession): SlResponse =
    need(session, "SourcesService", "getSources")
