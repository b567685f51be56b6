package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.MeterLevel
import java.util.Base64
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * OBS via obs-websocket v5.
 */
class ObsEngine(
    parentScope: CoroutineScope,
    private val rpc: ObsRpc = ObsSession.DEFAULT_RPC,
    requestTimeout: Duration = ObsSession.DEFAULT_TIMEOUT,
    private val reconnectMin: Duration = 1.seconds,
    private val reconnectMax: Duration = 30.seconds,
    private val stableReset: Duration = 10.seconds
) : BroadcastEngine {

    override val id = "obs"
    /**
     * Child SupervisorJob of the parent's job: cancelling the parent stops this engine, but a
     * failure in one child coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(parentScope.coroutineContext + SupervisorJob(parentScope.coroutineContext[Job]))
    private val requestTimeoutMs: Long = requestTimeout.inWholeMilliseconds

    private val _status = MutableStateFlow(EngineStatus(EngineState.OFFLINE))
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()

    /**
     * replay = 1 lets a late collector get the latest meter list at once; the extra buffer absorbs
     * bursts so emitters do not suspend on slow collectors.
     */
    private val _meters = MutableSharedFlow<List<MeterLevel>>(replay = 1, extraBufferCapacity = 8)
    override val meters: Flow<List<MeterLevel>> = _meters.asSharedFlow()

    private val _scenes = MutableStateFlow<List<EngineRef>>(emptyList())
    override val scenes: StateFlow<List<EngineRef>> = _scenes.asStateFlow()
    private val _inputs = MutableStateFlow<List<EngineRef>>(emptyList())
    override val inputs: StateFlow<List<EngineRef>> = _inputs.asStateFlow()

    @Volatile private var session: ObsSession? = null
    @Volatile private var passwordOverride: String? = null
    private var job: Job? = null

    // Acorda o laço de conexão para uma nova tentativa imediata.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Estatísticas do OBS (GetStats), lidas periodicamente enquanto a engine está pronta. */
    val telemetry: Flow<ObsStats> = flow {
        while (true) {
            val s = session
            // Polls only while READY; otherwise it just sleeps one second and checks again, so the
            // flow never completes by itself.
            if (s != null && _status.value.state == EngineState.READY) {
                val data = try {
                    req(s, "GetStats", JsonObject(emptyMap())).data
                } catch (e: Exception) { if (e is CancellationException) throw e; null }
                if (data != null) emit(ObsStats.from(data))
            }
            delay(1.seconds)
        }
    }

    /** Escuta os medidores de um input de áudio (inputVolumeMeters). */
    override fun subscribeMeters(sourceId: String?) {
        val s = session ?: return
        // Subscription is sent on the current session only; with no session the call does nothing.
        s.send(req("SubscribeVolumeMeters", JsonObject(mapOf("subscribe" to JsonPrimitive(true)))))
        s.filterMeters(sourceId)
    }

    private suspend fun setPassword(pw: String): CommandResult {
        // Already connected: the new password is ignored and the call reports success without
        // reconnecting.
        if (_status.value.state == EngineState.READY) return CommandResult.Ok
        passwordOverride = pw
        _status.value = EngineStatus(EngineState.CONNECTING)
        wake.trySend(Unit)
        // Derruba a tentativa atual para a nova senha ser usada já, e aguarda o próximo estado final.
        session?.close()
        // Waits at most one request timeout for a terminal state; CONNECTING alone never ends the
        // wait, so a still-running attempt yields TIMEOUT.
        val end = withTimeoutOrNull(requestTimeoutMs) {
            _status.first { it.state == EngineState.READY || it.state == EngineState.NEEDS_CREDENTIALS || it.state == EngineState.OFFLINE }
        }
        return when (end?.state) {
            EngineState.READY -> CommandResult.Ok
            // Clears the override so later reconnects stop retrying a password the server already
            // rejected.
            EngineState.NEEDS_CREDENTIALS -> { passwordOverride = null; CommandResult.Failed("WRONG_PASSWORD") }
            null -> CommandResult.Failed("TIMEOUT")
            else -> CommandResult.Failed("ENGINE_NOT_READY")
        }
    }

    override suspend fun screenshot(scene: EngineRef, width: Int, height: Int): ByteArray? {
        val s = session ?: return null
        if (_status.value.state != EngineState.READY) return null
        val target = scene.idOf("sourceUuid", "sourceName")
        // The width and height are passed straight to the request, and the JPEG quality is fixed
        // at 60.
        val data = JsonObject(target + mapOf(
            "imageFormat" to JsonPrimitive("jpg"), "imageWidth" to JsonPrimitive(width),
            "imageHeight" to JsonPrimitive(height), "imageCompressionQuality" to JsonPrimitive(60)))
        return try {
            // A missing imageData yields null rather than an exception.
            val img = req(s, "GetSourceScreenshot", data).data?.str("imageData") ?: return null
            // A imagem vem como data-URL "data:image/jpeg;base64,…" — tira o prefixo antes de decodificar.
            Base64.getDecoder().decode(img.substringAfter(','))
        } catch (e: Exception) { if (e is CancellationException) throw e; null }
    }

    override fun stop() {
        // Cancels the loop before closing the session so the loop cannot reconnect in between.
        job?.cancel(); job = null
        session?.close(); session = null
        _status.value = EngineStatus(EngineState.OFFLINE)
        // Lists are cleared so observers never show scenes or inputs from a dead connection.
        _scenes.value = emptyList(); _inputs.value = emptyList()
    }

    private companion object

    private enum class Dirty { NONE, SCENES, AUDIO }

    private enum class Outcome { CLOSED, UNREACHABLE, AUTH, KICKED, VERSION, NEEDS_PASSWORD }
}
