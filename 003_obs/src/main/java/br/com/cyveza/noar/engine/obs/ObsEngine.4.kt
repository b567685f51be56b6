package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.TransitionInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ObsEngine(private val requestTimeoutMs: Long) : BroadcastEngine {

    @Volatile private var state: StudioState = StudioState()

    /** Timestamps locais de início. */
    private var streamSince: Long = 0
    private var recordSince: Long = 0

    private val _caps = MutableStateFlow(Capabilities())

    /** Sessão ativa enquanto conectado. */
    @Volatile private var session: ObsSession? = null

    /**
     * Relê o estado a partir da fonte da verdade (OBS) e atualiza o estado
     * cacheado e as capacidades.
     */
    private suspend fun reconcile(s: ObsSession) {
        // State is replaced before capabilities are recomputed, since caps() is read after the new
        // state is in place.
        state = readState(s)
        _caps.value = caps()
    }

    /**
     * Relê a coleção após o OBS trocá-la e publica todas as views derivadas
     * (o preview só em modo estúdio).
     */
    private suspend fun reloadAfterCollectionChange(s: ObsSession) {
        val new = readState(s)
        val patches = mutableListOf<StatePatch>(
            StatePatch.Scenes(new.scenes),
            StatePatch.AudioList(new.audio),
        )
        patches += StatePatch.StudioMode(new.studioMode)
        patches += StatePatch.Program(new.program)
        // Preview is only published in studio mode, matching readState leaving it null otherwise.
        if (new.studioMode) patches += StatePatch.Preview(new.preview)
        patches += StatePatch.Transition(new.transition)
        publish(patches)
    }

    /**
     * Lê o estado completo em dois lotes: primeiro as leituras básicas, depois os
     * itens de cada cena e volume/mudo de cada entrada. Falha quando
     * `GetSceneList` não devolve dados.
     */
    private suspend fun readState(s: ObsSession): StudioState {
        val core = s.batch(
            listOf(
                "GetSceneList",
                "GetStudioModeEnabled",
                "GetInputList",
                "GetStreamStatus",
                "GetRecordStatus",
                "GetCurrentSceneTransition",
            ).map { it to null },
            requestTimeoutMs,
        )

        // Only the scene list is mandatory; the other core reads fall back to defaults (studio
        // mode off, no inputs, outputs off, no transition).
        val sceneList = core[0].data ?: error("GetSceneList falhou (${core[0].code})")
        val studioMode = core[1].data?.bool("studioModeEnabled") ?: false
        val inputs = core.getOrNull(2)?.data?.arr("inputs")?.map { it.obj() }.orEmpty()

        val scenesRows = sceneRows(sceneList)
        val perScene = scenesRows.map { (_, uuid) ->
            "GetSceneItemList" to buildJsonObject { put("sceneUuid", uuid) }
        }
        // Each input adds two requests in fixed order, volume then mute, which buildAudio relies
        // on when pairing results.
        val perInput = inputs.flatMap { input ->
            val uuid = input.str("inputUuid") ?: ""
            val req = buildJsonObject { put("inputUuid", uuid) }
            listOf("GetInputVolume" to req, "GetInputMute" to req)
        }
        val followUp = perScene + perInput
        val followRes = s.batch(followUp, requestTimeoutMs)

        // The follow-up batch holds one GetSceneItemList per scene first, then a volume/mute pair
        // per input, so results are split by position: with 3 scenes and 2 inputs, items 0..2 go
        // to scenes and 3..6 to audio.
        val scenes = buildScenes(scenesRows, followRes.take(scenesRows.size))
        val audio = buildAudio(inputs, followRes.drop(scenesRows.size))

        val now = System.currentTimeMillis()
        val stream = outputFromStatus(core[3])
        val record = outputFromStatus(core[4]).copy(paused = core[4].data?.bool("outputPaused") ?: false)

        // Start times are back-computed from the reported duration: at now=100000 with
        // outputDuration 40000, streamSince becomes 60000. An inactive output reports 0, so its
        // start equals now.
        streamSince = now - stream.elapsedMs
        recordSince = now - record.elapsedMs

        // Program and preview are resolved against the freshly built scene list, so a UUID not
        // present there yields null rather than a dangling reference.
        val programId = sceneList.str("currentProgramSceneUuid")?.let { uuid ->
            scenes.firstOrNull { it.ref.id == uuid }?.ref
        }
        // Preview is only meaningful in studio mode; otherwise it is always null.
        val previewId = if (studioMode) {
            sceneList.str("currentPreviewSceneUuid")?.let { uuid ->
                scenes.firstOrNull { it.ref.id == uuid }?.ref
            }
        } else null

        return StudioState(
            scenes = scenes,
            program = programId,
            preview = previewId,
            studioMode = studioMode,
            transition = core.getOrNull(5)?.data?.let(::transitionOf),
            audio = audio,
            stream = stream,
            record = record,
        )
    }

    /** Estado de transmissão/gravação a partir de `Get*Status`. */
    private fun outputFromStatus(r: ObsResponse): OutputState {
        val d = r.data ?: return OutputState()
        // A missing response or inactive output maps to the default OutputState, ignoring any
        // reconnecting flag.
        if (!(d.bool("outputActive") ?: false)) return OutputState()
        val reconnecting = d.bool("outputReconnecting") ?: false
        return OutputState(
            phase = if (reconnecting) OutputPhase.RECONNECTING else OutputPhase.ON,
            elapsedMs = d.num("outputDuration")?.toLong() ?: 0L,
        )
    }

    private fun transitionOf(d: JsonObject): TransitionInfo? =
        d.str("transitionName")?.let { TransitionInfo(it, d.num("transitionDuration")?.toInt() ?: 0) }
}
