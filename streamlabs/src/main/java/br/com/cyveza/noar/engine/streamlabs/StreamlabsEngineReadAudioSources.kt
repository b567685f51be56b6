package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as refreshAudioSources: AudioService with getSources.
 */
internal suspend fun StreamlabsEngine.readAudioSources(session: SlSession): SlResponse =
    need(session, "AudioService", "getSources")
