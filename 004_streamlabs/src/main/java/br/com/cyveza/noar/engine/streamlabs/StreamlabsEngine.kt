package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.FaderScale
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.apply
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow
import org.slf4j.LoggerFactory

class StreamlabsEngine(
    private val settings: () -> StreamlabsSettings = { StreamlabsSettings() },
    private val backoffMs: List<Long> = listOf(1_000, 2_000, 4_000, 10_000),
    private val requestTimeoutMs: Long = 3_000,
    private val pollMs: Long = 1_000,
    private val connectTimeoutMs: Int = 3_000,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : BroadcastEngine {

    private enum class Outcome { CLOSED, UNREACHABLE, AUTH }

    private val log = LoggerFactory.getLogger("StreamlabsEngine")

    @Volatile private var state = StudioState()
    private var streamSince = 0L
    private var recordSince = 0L
    @Volatile private var rawScenes: Map<String, List<RawItem>> = emptyMap()
    @Volatile private var audioRes: Map<String, String> = emptyMap()

    private val _info = MutableStateFlow(EngineInfo(EngineKind.STREAMLABS, ""))
    private val _status = MutableStateFlow(EngineStatus(EngineState.CONNECTING))
    private val _caps = MutableStateFlow(caps())
    private val _events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 256)

    override val info: StateFlow<EngineInfo> = _info.asStateFlow()
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()
    override val capabilities: StateFlow<Capabilities> = _caps.asStateFlow()
    override val events: SharedFlow<List<StatePatch>> = _events.asSharedFlow()
    override val meters: Flow<List<MeterLevel>> = flow {}

    @Volatile private var session: SlSession? = null
    @Volatile private var tokenOverride: String? = null
    // Conflated, so several wake signals sent while the loop is busy collapse into a single
    // pending one.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null

    // Eventos assinados em cada serviço do Streamlabs.
    private val subscriptions: List<Pair<String, List<String>>> = listOf(
        "ScenesService" to listOf(
            "sceneSwitched", "sceneAdded", "sceneRemoved", "itemAdded", "itemRemoved", "itemUpdated",
        ),
        "SourcesService" to listOf("sourceAdded", "sourceRemoved", "sourceUpdated"),
        "StreamingService" to listOf("streamingStatusChange", "recordingStatusChange"),
        "TransitionsService" to listOf("studioModeChanged"),
        "SceneCollectionsService" to listOf("collectionSwitched"),
    )

    private fun caps() = Capabilities(
        canPreview = !state.studioMode,
        canScenePreview = false,
        canScreenshot = false,
        canSourceToggle = false,
        canSendChat = false,
        faderScale = FaderScale.IEC,
        transitionPoint = false,
        canRestartMedia = false,
        // Verdadeiro se QUALQUER cena tem registro de source vertical.
        t4VerticalSceneDepth = rawScenes.values.any { items -> items.any { it.vertical } },
    )

    private fun publish(vararg patches: StatePatch) = publish(patches.toList())
    @Synchronized
    private fun publish(patches: List<StatePatch>) {
        if (patches.isEmpty()) return
        state = state.apply(patches)
        // tryEmit never suspends; with 256 spare slots filled by slow collectors, the patch list
        // is dropped from events while state still includes it.
        _events.tryEmit(patches)
        _caps.value = caps() // reavalia após o patch
    }

    override suspend fun start() {
        // Calling start twice does not launch a second loop while the first is active.
        if (loop?.isActive == true) return
        loop = scope.launch { runLoop() }
    }
    override suspend fun stop() {
        loop?.cancel()
        session?.close()
        session = null
        // Cancelling the scope is final: a later start() launches into a cancelled scope and the
        // loop never runs.
        scope.cancel()
        _status.value = EngineStatus(EngineState.OFFLINE)
    }

    private suspend fun runLoop() {
        var attempt = 0
        while (scope.isActive) {
            // Single-element array used as an out-parameter: connectOnce marks it above zero when
            // READY is reached, and the mark survives even when connectOnce then throws.
            val reachedReady = IntArray(1)
            val outcome = try {
                connectOnce(reachedReady)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Qualquer falha vira CLOSED em vez de derrubar o loop.
                log.warn("falha na conexão com o Streamlabs: ${e.javaClass.simpleName}")
                Outcome.CLOSED
            }
            // The counter restarts only when the connection reached READY, so a server that
            // accepts and then drops at once keeps climbing the backoff instead of retrying every
            // second.
            if (reachedReady[0] > 0) attempt = 0 // reseta só se a conexão chegou a READY
            when (outcome) {
                Outcome.AUTH -> {
                    _status.value = EngineStatus(EngineState.NEEDS_CREDENTIALS)
                    // Blocks with no timeout until something sends on wake; bad credentials are
                    // not retried on a timer.
                    wake.receive()
                    attempt = 0
                }
                Outcome.CLOSED, Outcome.UNREACHABLE -> {
                    _status.value = EngineStatus(EngineState.OFFLINE)
                    // Delay grows with each failed attempt and stays at the last entry once
                    // attempt passes the end; with the defaults, attempts 0,1,2,3,4+ wait 1s, 2s,
                    // 4s, 10s, 10s. An empty backoffMs list would throw here.
                    val wait = backoffMs[attempt.coerceAtMost(backoffMs.lastIndex)]
                    attempt++
                    withTimeoutOrNull(wait) { wake.receive() } // wake antecipa a reconexão
                }
            }
        }
    }
}
