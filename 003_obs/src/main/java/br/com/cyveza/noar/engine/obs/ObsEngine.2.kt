package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.apply
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory

internal class ObsEngine(
    private val settings: () -> ObsSettings,
    private val backoffMs: List<Long>,
) : BroadcastEngine {

    private enum class Outcome { CLOSED, UNREACHABLE, AUTH, KICKED, VERSION, NEEDS_PASSWORD }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val log = LoggerFactory.getLogger("noar.obs.engine")

    private val client = OkHttpClient()

    @Volatile private var state: StudioState = StudioState()
    private val _status = MutableStateFlow(EngineStatus(EngineState.OFFLINE))
    private val _caps = MutableStateFlow(caps())
    private val _events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 256)
    @Volatile private var session: ObsSession? = null

    override val status: StateFlow<EngineStatus> = _status
    override val capabilities: StateFlow<Capabilities> = _caps
    override val events: Flow<List<StatePatch>> = _events

    override fun snapshot(): StudioState = state

    private fun publish(patches: List<StatePatch>) {
        if (patches.isEmpty()) return
        // The stored snapshot is updated before the patches are emitted, so a collector that calls
        // snapshot() already sees them applied.
        state = apply(state, patches)
        // tryEmit never suspends; once the 256-slot buffer is full, a batch can be dropped.
        _events.tryEmit(patches)
        _caps.value = caps()
    }

    override suspend fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch { runLoop() }
    }

    override suspend fun stop() {
        loop?.cancel()
        session?.close()
        session = null
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        scope.cancel()
        _status.value = EngineStatus(EngineState.OFFLINE)
    }

    // Wake para reconectar a sessão.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    private var loop: Job? = null

    private suspend fun runLoop() {
        var attempt = 0
        while (scope.isActive) {
            val reachedReady = IntArray(1)
            val out: Outcome = try {
                connectOnce(reachedReady)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("falha na conexão com o OBS: ${e.message}")
                Outcome.CLOSED
            }
            // reachedReady is filled in by connectOnce even when it then ends by throwing, so a
            // session that got to READY before dropping still restarts the backoff from its first
            // step.
            if (reachedReady[0] > 0) attempt = 0  // sessão ficou READY → reset do backoff

            when (out) {
                // Credential, kick and version outcomes do not retry on a timer; the loop blocks
                // until something sends to wake, then starts again from the first backoff step.
                Outcome.AUTH, Outcome.NEEDS_PASSWORD -> {
                    _status.value = EngineStatus(EngineState.NEEDS_CREDENTIALS)
                    wake.receive(); attempt = 0
                }
                Outcome.KICKED -> { _status.value = EngineStatus(EngineState.FAILED, "KICKED"); wake.receive(); attempt = 0 }
                Outcome.VERSION -> { _status.value = EngineStatus(EngineState.FAILED, "VERSION_INCOMPATIBLE"); wake.receive(); attempt = 0 }
                Outcome.CLOSED, Outcome.UNREACHABLE -> {
                    // SERVER_DISABLED is reported only when the host could not be reached and the
                    // settings say the server is off; a dropped session stays OFFLINE.
                    val serverOff = out == Outcome.UNREACHABLE && !settings().serverEnabled
                    _status.value = if (serverOff) {
                        EngineStatus(EngineState.FAILED, "SERVER_DISABLED")
                    } else {
                        EngineStatus(EngineState.OFFLINE)
                    }
                    // The index is capped at the last entry, so once attempts run past the list
                    // every retry waits the final delay; with [1000, 5000] the waits go 1000,
                    // 5000, 5000, and so on. An empty list throws here.
                    val wait = backoffMs[attempt.coerceAtMost(backoffMs.lastIndex)]
                    attempt++
                    withTimeoutOrNull(wait) { wake.receive() }
                }
            }
        }
    }

}
