package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonArray

class StreamlabsEngine : BroadcastEngine {

    /**
     * The initial value comes from caps(). reconcile sets it again after each full state read.
     */
    private val _caps = MutableStateFlow<Capabilities>(caps())

    @Volatile private lateinit var state: StudioState

    @Volatile private var rawScenes: Map<String, List<RawItem>> = emptyMap()
    @Volatile private var audioRes: Map<String, String> = emptyMap()

    /** Pares (servico, eventos) assinados por subscribeAll. */
    private val subscriptions: List<Pair<String, List<String>>> = listOf(
        Streaming to listOf(
            STREAMING_ACTIVE, STREAMING_STATUS, RECORDING_ACTIVE, RECORDING_STATUS,
            STREAM_DATA, RECORDING_DATA
        ),
        Scenes to listOf(SCENE_LIST, SCENE_CHANGED, ADDED, REMOVED, SCENE_REMOVED, "sceneSwitched"),
        SourcesService to listOf(
            SOURCE_ADDED, SOURCE_REMOVED, SOURCE_UPDATED, SOURCE_MEDIA_CONTROL,
            SOURCE_FOLDER_ADDED, SOURCE_FOLDER_REMOVED, SOURCE_FOLDER_UPDATED
        ),
        Transitions to listOf(TRANSITION_ADDED, TRANSITION_REMOVED),
        Audio to listOf(AUDIO_CHANGED, AUDIO_DEVICE_CHANGED),
        Store to listOf(STORE_ADDED, STORE_REMOVED),
        System to listOf(HEARTBEAT),
        Crypt to listOf(CRYPT_ENCRYPT)
    )

    /** Envia a requisicao e lanca SlRequestException se a resposta nao for ok. */
    private suspend fun need(
        s: SlSession,
        resource: String,
        method: String,
        args: JsonArray = JsonArray(emptyList())
    ): SlResponse {
        val r = req(s, resource, method, args)
        // A failed response with no error code is reported as -1, and one with no message as
        // "erro", so the exception always has both fields.
        if (!r.ok) throw SlRequestException(r.errorCode ?: -1, r.errorMessage ?: "erro")
        return r
    }

    /** Assina todos os eventos listados em subscriptions. Falha de assinatura lanca (para). */
    private suspend fun subscribeAll(s: SlSession) {
        // Requests go out one at a time in list order, and the first one that fails throws and
        // stops the loop. Any subscriptions made before that failure remain in place.
        for ((svc, evs) in subscriptions) for (e in evs) need(s, svc, e)
    }

    private suspend fun reconcile(s: SlSession) {
        val (st, raw, res) = readState(s)
        rawScenes = raw
        audioRes = res
        // The raw maps are written before state, so anything that reads state afterwards finds
        // rawScenes and audioRes already matching it.
        state = st
        _caps.value = caps()
    }

    private suspend fun reloadAfterCollectionChange(s: SlSession) {
        val (n, raw, res) = readState(s)
        rawScenes = raw; audioRes = res
        // Only the raw maps and the published patches change here. The state field keeps its
        // previous value.
        publish(
            StatePatch.Scenes(n.scenes),
            StatePatch.AudioList(n.audio),
            StatePatch.StudioMode(n.studioMode),
            StatePatch.Program(n.program),
            StatePatch.Stream(n.stream),
            StatePatch.Record(n.record)
        )
    }
}
