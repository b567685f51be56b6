package br.com.cyveza.noar.engine.streamlabs

/**
 * Makes the same need call as refreshAudioA: AudioService with getSources.
 */
internal suspend fun StreamlabsEngine.readStateAudioD(session: SlSession): SlResponse =
    need(session, "AudioService", "getSources")
