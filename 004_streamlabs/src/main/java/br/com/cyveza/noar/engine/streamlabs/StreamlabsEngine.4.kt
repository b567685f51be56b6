package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonPrimitive

class StreamlabsEngine : BroadcastEngine {
    @Volatile private var state: StudioState
    private var streamSince: Long = 0L
    private var recordSince: Long = 0L
    private val info: StateFlow<EngineInfo>

    // All requests are started in parallel, then awaited and combined into one snapshot.
    private suspend fun readState(s: SlSession): Read = coroutineScope {
        val sceneCall = async { s.call("ScenesService", "getScenes") }
        val activeCall = async { s.call("ScenesService", "activeSceneId") }
        val studioCall = async { s.call("StudioModeService", "studioModeEnabled") }
        val streamCall = async { s.call("StreamingService", "getModel") }
        val audioCall = async { s.call("AudioService", "getSources") }
        val typeCall = async { s.call("SourcesService", "getSources") }

        // A failed or non-array reply yields no scenes instead of an error; non-object entries are
        // dropped.
        val sceneObjs = (sceneCall.await().array ?: emptyList()).mapNotNull { it.asObj() }
        val parsed = rawOf(sceneObjs)
        val scenes = buildScenes(sceneObjs, parsed)

        val studioOn = studioCall.await().obj?.bool("studioMode") == true
        val activeId = (activeCall.await().result as? JsonPrimitive)?.content

        // Source id → type.
        val typeOf = typeCall.await().array
            ?.mapNotNull { it.asObj() }
            ?.associate { (it.str("sourceId") ?: "") to (it.str("type") ?: "") }
            ?: emptyMap()

        val groups = (audioCall.await().array ?: emptyList()).mapNotNull { it.asObj() }

        val model = streamCall.await().obj
        val now = System.currentTimeMillis()
        val live = outputOf(model?.str("streamingStatus"), record = false)
        val rec = outputOf(model?.str("recordingStatus"), record = true)
        // Both start times are stored in fields and reused on the next read; each call to
        // readState overwrites them.
        streamSince = since(live, model?.str("streamingStatusTime"), now)
        recordSince = since(rec, model?.str("recordingStatusTime"), now)

        // The active scene is only taken as program outside Studio Mode.
        val programId = when {
            !studioOn -> activeId
            else -> null
        }
        // Outside Studio Mode, program stays null when the active id matches no scene in the list.
        val program = if (programId == null) null else scenes.firstOrNull { it.ref.id == programId }?.ref

        val channels = groups.map { channelOf(it, typeOf) }

        // since is rebuilt as now minus the stored start time, so an inactive output always
        // reports 0.
        val studio = StudioState(
            scenes = scenes, program = program, studioMode = studioOn,
            audioChannels = channels,
            stream = live.copy(since = if (live.active) now - streamSince else 0L),
            recording = rec.copy(since = if (rec.active) now - recordSince else 0L),
        )
        // The resources map falls back to an AudioSource["<sourceId>"] string when a group has no
        // resourceId; a missing sourceId becomes an empty key, and duplicate keys keep the last
        // group.
        Read(
            state = studio,
            raw = parsed,
            resources = groups.associate { it.str("sourceId").orEmpty() to (it.str("resourceId") ?: "AudioSource[\"${it.str("sourceId")}\"]") },
        )
    }

}
