package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as refreshAudioT: SourcesService with getSources.
 */
internal suspend fun StreamlabsEngine.readStateSrcD(session: SlSession): SlResponse =
    need(session, "SourcesService", "getSources")
