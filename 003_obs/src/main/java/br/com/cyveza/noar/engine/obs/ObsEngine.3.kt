package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.StatePatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * Motor OBS Studio. Fala o obs-websocket direto do cliente; os patches
 * são construídos a partir de respostas/eventos.
 */
class ObsEngine(
    private val settings: () -> ObsSettings,
    private val scope: CoroutineScope,
    private val client: OkHttpClient,
    private val onPasswordAccepted: (String) -> Unit = {},
    private val requestTimeoutMs: Long = 1_500,
) : BroadcastEngine {

    // Versão do OBS Studio, preenchida no handshake.
    private val _info = MutableStateFlow(EngineInfo(EngineKind.OBS, "desconectado"))
    override val info: StateFlow<EngineInfo> get() = _info
    private val _status = MutableStateFlow(EngineStatus(EngineState.CONECTANDO, "conectando ao OBS"))
    override val status: StateFlow<EngineStatus> get() = _status

    // tryEmit never suspends; with 32 slots full and a slow collector, a batch is dropped rather
    // than blocking the session.
    private val events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 32)
    override val patches: Flow<List<StatePatch>> get() = events

    // Medidores de entrada: InputVolumeMeters só é assinado enquanto houver interessados.
    private val meterSubs = AtomicInteger(0)
    // Batches with no MeterLevel are skipped, so collectors only see non-empty meter lists.
    override val meters: Flow<List<MeterLevel>> = events.mapNotNull { bucket ->
        bucket.filterIsInstance<MeterLevel>().takeIf { it.isNotEmpty() }
    }
    // Each retain must be paired with one release; the mask only drops meters when the count
    // returns to zero.
    override fun retainMeters() { meterSubs.incrementAndGet(); pushSubscriptions() }
    override fun releaseMeters() { meterSubs.decrementAndGet(); pushSubscriptions() }

    @Volatile private var session: ObsSession? = null
    @Volatile private var passwordOverride: String? = null

    /** Desfecho de uma tentativa de conexão. */
    private enum class Outcome {
        CLOSED,            // caiu: reconectar
        UNREACHABLE,       // nada ouviu: host errado ou app OBS fechado
        AUTH,              // servidor rejeitou a senha
        KICKED,            // servidor encerrou a sessão
        VERSION,           // protocolo incompatível
        NEEDS_PASSWORD,    // servidor pede auth e nenhuma senha foi informada
    }

    /** Uma tentativa de conexão: handshake, sincronização e espera até a sessão cair. */
    private suspend fun connectOnce(ready: IntArray): Outcome {
        val cfg = settings()
        val password = passwordOverride ?: cfg.password
        val queue = Channel<ObsEvent>(Channel.UNLIMITED)
        val s = ObsSession(client, "ws://${cfg.host}:${cfg.port}", queue) { batch ->
            events.tryEmit(batch)
        }
        session = s
        try {
            val hello = s.awaitHello(3_000) ?: return Outcome.UNREACHABLE
            val auth = hello["authentication"] as? JsonObject
            val rpcVersion = hello.num("rpcVersion")?.toInt() ?: 1
            if (rpcVersion < 1) return Outcome.VERSION

            val identify = buildJsonObject {
                put("rpcVersion", 1)
                put("eventSubscriptions", wantedSubscriptions())
                if (auth != null) {
                    // Auth requested but no password from either source: stop before sending
                    // anything and report NEEDS_PASSWORD.
                    val secret = password ?: return Outcome.NEEDS_PASSWORD
                    put("authentication", ObsAuth.authentication(
                        secret,
                        auth.str("salt").orEmpty(),
                        auth.str("challenge").orEmpty(),
                    ))
                }
            }
            // Record the mask sent in Identify so pushSubscriptions sends a Reidentify only when
            // the wanted mask later differs.
            s.subscriptions = wantedSubscriptions()
            s.send(1, identify)
            if (!s.awaitIdentified(3_000)) {
                // The close frame may not have arrived yet, so a still-pending close is read as a
                // plain CLOSED rather than waiting on it.
                return when (s.closed.getCompletedOrNull()?.code) {
                    4009 -> Outcome.AUTH
                    4010 -> Outcome.VERSION
                    4011 -> Outcome.KICKED
                    else -> Outcome.CLOSED
                }
            }

            hello.str("obsStudioVersion")?.let { _info.value = EngineInfo(EngineKind.OBS, it) }
            // Sincroniza o estado completo antes de começar a consumir eventos.
            reconcile(s)

            // Reconcile runs first so queued events apply on top of a full snapshot; the queue is
            // unlimited so nothing is lost meanwhile.
            val consumer = scope.launch { consume(s, queue) }
            // Flags the caller that this attempt reached READY, so it can tell a dropped session
            // from one that never came up.
            ready[0] = 1
            _status.value = EngineStatus(EngineState.READY)
            // The callback fires only when the override was the password used, after
            // identification succeeded, never for the password from settings.
            passwordOverride?.let { onPasswordAccepted(it) }  // senha funcionou: avisa para guardá-la
            pushSubscriptions()
            val closed = s.closed.await()
            // The consumer belongs to this session only and must stop before the next attempt
            // starts its own.
            consumer.cancel()
            return when (closed.code) {
                4009 -> Outcome.AUTH
                4011 -> Outcome.KICKED
                else -> Outcome.CLOSED
            }
        } finally {
            // Clear only if this attempt still owns the field, so a newer session stored by a
            // later attempt is never wiped.
            if (session === s) session = null
            s.close()
        }
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> CompletableDeferred<T>.getCompletedOrNull(): T? =
        if (isCompleted) getCompleted() else null

    // The base mask is always on; bit 0x10000 for InputVolumeMeters is added only while meterSubs
    // is above zero.
    private fun wantedSubscriptions(): Int =
        0x7ff or if (meterSubs.get() > 0) 0x10000 else 0

    private fun pushSubscriptions() {
        val s = session ?: return
        // Before READY the mask is sent by Identify; a Reidentify here would race the handshake,
        // and connectOnce calls this again once READY.
        if (_status.value.state != EngineState.READY) return
        val wanted = wantedSubscriptions()
        if (s.subscriptions == wanted) return
        s.subscriptions = wanted
        s.send(3, buildJsonObject { put("eventSubscriptions", wanted) })
    }

    private suspend fun req(s: ObsSession, type: String, data: JsonObject? = null): ObsResponse =
        s.request(type, data, requestTimeoutMs)
}
