package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as readSourceTypes, so both return the same kind of response.
 */
internal suspend fun StreamlabsEngine.refreshSourceTypes(session: SlSession): SlResponse =
    need(session, "SourcesService", "getSources")
