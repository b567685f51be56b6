package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.StatePatch
import java.util.concurrent.CancellationException
import kotlin.collections.emptyList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive

class StreamlabsEngine(
    private val settings: () -> StreamlabsSettings,
    private val requestTimeoutMs: Long = 10_000L,
    private val connectTimeoutMs: Int = 8_000,
    private val scope: CoroutineScope,
) : BroadcastEngine {

    private val _status = MutableStateFlow<EngineStatus>(
        EngineStatus(EngineState.DISCONNECTED, "Not started")
    )
    override val status: StateFlow<EngineStatus> get() = _status.asStateFlow()
    override val events: SharedFlow<List<StatePatch>> = MutableSharedFlow(replay = 1)

    @Volatile private var session: SlSession? = null

    @Volatile private var tokenOverride: String? = null
    private enum class Outcome { CLOSED, UNREACHABLE, AUTH }

    /**
     * One connection attempt: returns CLOSED after a session that reached READY ends, UNREACHABLE
     * if the socket can't be opened, AUTH if the token is refused. ready[0] is set to 1 once READY
     * is reached, so the caller can tell whether the attempt got that far.
     */
    private suspend fun connectOnce(ready: IntArray): Outcome {
        val cfg = settings()
        val tok = tokenOverride ?: cfg.token
        val events = Channel<SlEvent>(Channel.UNLIMITED)
        val s = try {
            runInterruptible(Dispatchers.IO) { SlSession(cfg.host, cfg.port, connectTimeoutMs, events) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return Outcome.UNREACHABLE
        }
        // Published before auth so other callers can reach the live session; the finally block
        // clears it only if it still points at this one.
        session = s
        var consumer: Job? = null
        var poller: Job? = null
        try {
            // Authorize before subscribing.
            if (tok != null) {
                val r = req(s, "TcpServerService", "auth", JsonArray(listOf(JsonPrimitive(tok))))
                // Success requires both an ok response and a result that is the literal primitive
                // true.
                val ok = (r.result as? JsonPrimitive)?.content == "true"
                if (!r.ok || !ok) {
                    return Outcome.AUTH
                }
            }
            // An authorization error while subscribing or reconciling also ends as AUTH.
            try {
                subscribeAll(s)
                reconcile(s)
            } catch (e: SlRequestException) {
                if (e.message?.contains("Authorization", ignoreCase = true) == true) {
                    return Outcome.AUTH
                }
                // Non-authorization request errors escape; the finally block still cancels the
                // jobs and closes the socket.
                throw e
            }
            consumer = scope.launch { consume(s, events) }
            poller = scope.launch { pollLoop(s) }
            // Set only after subscribe and reconcile succeed and the consumer and poller are
            // running.
            ready[0] = 1
            _status.value = EngineStatus(EngineState.READY)
            // Suspends until the session reports it closed.
            s.closed.await()
        } finally {
            consumer?.cancel(); poller?.cancel()
            // Identity check keeps a newer session assigned meanwhile from being cleared.
            if (session === s) session = null
            s.close()
        }
        return Outcome.CLOSED
    }

    private suspend fun req(s: SlSession, resource: String, method: String, args: JsonArray = JsonArray(emptyList())): SlResponse =
        s.request(resource, method, args, requestTimeoutMs)

}
