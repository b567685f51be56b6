package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as readAudioSources, so both return the same kind of response.
 */
internal suspend fun StreamlabsEngine.refreshAudioSources(session: SlSession): SlResponse =
    need(session, "AudioService", "getSources")
