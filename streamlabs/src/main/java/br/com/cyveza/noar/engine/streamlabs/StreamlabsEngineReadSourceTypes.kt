package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as refreshSourceTypes: SourcesService with getSources.
 */
internal suspend fun StreamlabsEngine.readSourceTypes(session: SlSession): SlResponse =
    need(session, "SourcesService", "getSources")
