package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException
import kotlin.jvm.Volatile

class ObsEngine(
    private val requestTimeoutMs: Long
) : BroadcastEngine {

    private val log: Logger = LoggerFactory.getLogger(ObsEngine::class.java)

    @Volatile private var state: StudioState = StudioState(engineKey = "obs", engineUp = false)
    override val events: SharedFlow<List<StatePatch>> = MutableSharedFlow()

    @Volatile private var session: ObsSession? = null

    /**
     * Marcadores do que ficou defasado durante uma rajada de eventos.
     */
    private enum class Dirty { NONE, SCENES, AUDIO }

    private suspend fun refreshTransition(s: ObsSession) {
        val t = req(s, "GetCurrentSceneTransition").data?.let { transitionOf(it) }
        if (t != state.transition) publish(StatePatch.Transition(t))
    }

    /** Lista os inputs e lê volume+mudo de cada um. */
    private suspend fun refreshAudio(s: ObsSession) {
        val data = req(s, "GetInputList").data ?: return
        val inputs = data.arr("inputs")?.map { it.obj() } ?: return
        // Each input yields two requests in fixed order, volume then mute, so the batch replies
        // come in pairs that buildAudio receives alongside the inputs.
        val requests = inputs.flatMap { i ->
            val u = buildJsonObject { put("inputUuid", i.str("inputUuid").orEmpty()) }
            listOf("GetInputVolume" to u, "GetInputMute" to u)
        }
        val resp = s.batch(requests, requestTimeoutMs)
        val audio = buildAudio(inputs, resp)
        // Publishing only on change avoids emitting patches when the refresh found nothing new.
        if (audio != state.audio) publish(StatePatch.AudioList(audio))
    }

    /** Consome eventos empilhados, coalesce o trabalho de rede e drena em rajada. */
    private suspend fun consume(s: ObsSession, events: Channel<ObsEvent>) {
        var scenesDirty = false
        var audioDirty = false
        // Events already queued are taken with tryReceive and handled before any refresh, so a
        // burst of N events costs at most one scene query and one audio query instead of N.
        for (first in events) {
            var next: ObsEvent? = first
            while (next != null) {
                try {
                    when (handle(s, next)) {
                        Dirty.SCENES -> scenesDirty = true
                        Dirty.AUDIO -> audioDirty = true
                        Dirty.NONE -> {}
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("evento ${next.type} falhou: ${e.message}")
                }
                next = events.tryReceive().getOrNull()
            }
            try {
                if (scenesDirty) {
                    // The flag is cleared before the call, so if refreshScenes throws, the scene
                    // refresh is not retried until a later event marks scenes dirty again.
                    scenesDirty = false
                    refreshScenes(s)
                }
                if (audioDirty) {
                    audioDirty = false
                    refreshAudio(s)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // uma falha na reconsulta de cenas adia a de áudio para a próxima rajada
                log.warn("reconsulta falhou: ${e.message}")
            }
        }
    }

    private fun sceneRef(d: JsonObject): EngineRef? {
        val uuid = d.str("sceneUuid")
        // A scene without sceneName gives null; sceneUuid may be absent.
        val name = d.str("sceneName") ?: return null
        return EngineRef(uuid, name)
    }

}
