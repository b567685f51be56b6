/*
 * Implements the OBS broadcast engine over an obs-websocket session, which runLoop opens again and
 * again through connectOnce with growing waits between attempts. Each attempt does the
 * Hello/Identify handshake (with authentication when the server asks for it), reads the full
 * studio state in batched requests, and only then starts a consumer that turns queued events into
 * StatePatch lists. publish is the single path for patches: it applies them to the cached state,
 * emits them on events and recomputes capabilities. Commands pass through execute, which allows
 * them only while READY. Scene commands share sceneLock and signal the event handler through the
 * previewWaiter, studioOff, suppressProgram and ignoreTransitionChange flags. The meter
 * subscription is counted per collector and sent to the server only while at least one collector
 * exists.
 */
package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.FaderScale
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.TransitionInfo
import br.com.cyveza.noar.protocol.apply
import java.util.Base64
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.cbrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory

/** Motor da plataforma OBS sobre uma sessão `obs-websocket`. */
class ObsEngine(
    private val settings: () -> ObsSettings,
    /** Chamado com a senha aceita pelo OBS. */
    private val onPasswordAccepted: (String) -> Unit = {},
    private val backoffMs: List<Long> = listOf(1_000, 2_000, 4_000, 10_000),
    private val requestTimeoutMs: Long = 3_000,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : BroadcastEngine {

    private val log = LoggerFactory.getLogger("ObsEngine")
    // Every ObsSession the loop creates uses this client; stop() shuts down its dispatcher and
    // evicts its connection pool, so it serves one engine lifetime.
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)          // um host alcançável, mas sem o OBS: falha rápido
        .readTimeout(0, TimeUnit.MILLISECONDS)        // sem limite de leitura: a sessão fica aberta indefinidamente
        .pingInterval(10, TimeUnit.SECONDS)           // ping próprio do protocolo WS – derruba conexão meio-morta
        .build()

    // ---- estado -------------------------------------------------------------------------------

    @Volatile private var state = StudioState()
    // Início do stream/gravação.
    private var streamSince = 0L
    // Wall-clock millisecond moments from which the live stream and recording durations are
    // counted. readState sets them from outputDuration, STARTED and RESUMED events move them, and
    // elapsed() subtracts them from the current time.
    private var recordSince = 0L
    // The version string stays empty until a session is Identified and Hello carried
    // obsStudioVersion.
    private val _info = MutableStateFlow(EngineInfo(EngineKind.OBS, ""))
    // Starts as CONNECTING; runLoop, connectOnce, setPassword and stop write it, and setPassword
    // suspends until it settles.
    private val _status = MutableStateFlow(EngineStatus(EngineState.CONNECTING))
    // Recomputed after every publish and reconcile because previewBus follows state.studioMode;
    // every other flag is fixed.
    private val _caps = MutableStateFlow(caps())
    // 256 de folga: uma rajada de patches cabe inteira no buffer.
    private val _events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 256)
    // DROP_OLDEST: um leitor lento de meters nunca trava a sessão.
    private val _meters = MutableSharedFlow<List<MeterLevel>>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val info: StateFlow<EngineInfo> = _info.asStateFlow()
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()
    override val capabilities: StateFlow<Capabilities> = _caps.asStateFlow()
    // Each emission is one non-empty patch list already applied to state, so a subscriber can fold
    // emissions onto a snapshot() taken earlier.
    override val events: SharedFlow<List<StatePatch>> = _events.asSharedFlow()

    // Only previewBus varies: it becomes true once studio mode is on in the cached state.
    private fun caps() = Capabilities(
        programObservable = true,
        previewBus = state.studioMode,
        studioModeToggle = true,
        thumbnails = true,
        meters = true,
        faderScale = FaderScale.CUBIC,
        recordPause = true,
        transitionInfo = true,
    )

    // Vararg form, so handlers can write publish(a, b) without building a list.
    private fun publish(vararg patches: StatePatch) = publish(patches.toList())

    // Current session, or null between attempts; connectOnce sets it and clears it in its finally
    // block only if it still holds the same instance.
    @Volatile private var session: ObsSession? = null
    // Set by setPassword and preferred over the settings password on the next attempt; cleared
    // when that attempt ends in NEEDS_CREDENTIALS.
    @Volatile private var passwordOverride: String? = null
    // runLoop waits on this after credential, kick and version failures, and uses it to cut a
    // backoff wait short; setPassword sends on it.
    private val wake = Channel<Unit>(Channel.CONFLATED)   // pedidos pendentes colapsam em um só
    // Handle of the running runLoop coroutine; start() checks it so a second call does not launch
    // another loop.
    private var loop: Job? = null

    // ---- pré-visualização ---------------------------------------------------------------------

    // Serializa as operações de cena.
    private val sceneLock = Mutex()
    // Set only inside sceneLock by SetPreviewScene and completed by the CurrentPreviewSceneChanged
    // handler, so the command can wait for the change to be observed.
    @Volatile private var previewWaiter: CompletableDeferred<Unit>? = null
    // While true, program-scene events and the program check in refreshScenes are ignored. It is
    // set when studio mode is turned off, and cleared by the StudioModeStateChanged handler or
    // after SetStudioMode's bounded wait.
    @Volatile private var suppressProgram = false
    // Completed by the StudioModeStateChanged handler so SetStudioMode knows the switch was
    // observed.
    @Volatile private var studioOff: CompletableDeferred<Unit>? = null
    // True only during cut(), so the temporary swap to the cut transition and back does not
    // trigger refreshTransition.
    @Volatile private var ignoreTransitionChange = false

    // ---- meters -------------------------------------------------------------------------------

    private val meterSubs = AtomicInteger(0)   // contagem de coletores `meters`

    // Each collector raises meterSubs and calls pushSubscriptions, which adds the METERS bit on
    // the live session. The finally block lowers the count and pushes again, so the bit is dropped
    // after the last collector stops, even on cancellation.
    override val meters: Flow<List<MeterLevel>> = flow { meterSubs.incrementAndGet(); pushSubscriptions(); try { _meters.collect(ObsEngineMetersCollector(this)) } finally { meterSubs.decrementAndGet(); pushSubscriptions() } }
        .conflate()   // colapsa rajadas para coletores lentos

    // ---- telemetria ---------------------------------------------------------------------------

    // Consulta estatísticas e estado do stream a cada segundo enquanto a sessão está pronta.
    val telemetry: Flow<ObsStats> = flow {
        // Never ends by itself; polling stops only when the collector cancels the flow.
        while (true) {
            val s = session
            // With no session, or a session that is not READY, the tick emits nothing but still
            // waits one second.
            if (s != null && _status.value.state == EngineState.READY) {
                // A failed or timed-out batch becomes null here, so that second is skipped instead
                // of ending the flow.
                val r = runCatching {
                    s.batch(
                        listOf(
                            "GetStats" to null,
                            "GetStreamStatus" to null,
                        ),
                        requestTimeoutMs,
                    )
                }.getOrNull()
                // A value is emitted only when GetStats returned data. Counters missing from it
                // become 0, and congestion stays null unless the stream status reports
                // outputActive true.
                r?.getOrNull(0)?.data?.let { stats ->
                    emit(
                        ObsStats(
                            cpu = stats.num("cpuUsage") ?: 0.0,
                            memory = stats.num("memoryUsage") ?: 0.0,
                            fps = stats.num("activeFps") ?: 0.0,
                            renderSkipped = stats.num("renderSkippedFrames")?.toLong() ?: 0,
                            renderTotal = stats.num("renderTotalFrames")?.toLong() ?: 0,
                            outputSkipped = stats.num("outputSkippedFrames")?.toLong() ?: 0,
                            outputTotal = stats.num("outputTotalFrames")?.toLong() ?: 0,
                            congestion = r.getOrNull(1)?.data?.takeIf { it.bool("outputActive") == true }
                                ?.num("outputCongestion"),
                        ),
                    )
                }
            }
            // Fixed one-second period; a slow batch adds to it, since the delay starts after the
            // requests finish.
            delay(1_000)
        }
    }

    // The patches are applied to the cached state before being emitted, so a subscriber that calls
    // snapshot() on receipt already sees them. Empty lists return early so nothing empty is ever
    // emitted.
    private fun publish(patches: List<StatePatch>) {
        if (patches.isEmpty()) return
        state = state.apply(patches)
        _events.tryEmit(patches)
        _caps.value = caps()
    }

    // A no-op while the previous loop is still active.
    override suspend fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch { runLoop() }
    }

    // Order: stop reconnecting, close the live session, release the HTTP client's threads and
    // pool, cancel every coroutine in scope, then report OFFLINE. Once the scope is cancelled, a
    // later start() launches nothing.
    override suspend fun stop() {
        loop?.cancel()
        session?.close()
        session = null
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
        scope.cancel()
        _status.value = EngineStatus(EngineState.OFFLINE)
    }

    // One iteration is one connection attempt; its Outcome selects the status to show and how long
    // to wait before the next one.
    private suspend fun runLoop() {
        var attempt = 0
        while (scope.isActive) {
            // An IntArray is used as an out-parameter so connectOnce can record that READY was
            // reached even if it later returns or throws.
            val reachedReady = IntArray(1)
            // Cancellation is rethrown so stop() ends the loop; any other exception counts as a
            // dropped connection and goes to backoff.
            val out: Outcome = try {
                connectOnce(reachedReady)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.warn("falha na conexão com o OBS: ${e.message}")
                Outcome.CLOSED
            }
            // Once a session has been READY, the next drop waits only the first backoff step
            // again.
            if (reachedReady[0] > 0) attempt = 0  // sessão ficou READY → reset do backoff

            when (out) {
                // Credential problems do not retry on a timer: the loop waits for a wake signal,
                // such as the one setPassword sends, and then starts from the first backoff step.
                Outcome.AUTH, Outcome.NEEDS_PASSWORD -> {
                    _status.value = EngineStatus(EngineState.NEEDS_CREDENTIALS)
                    wake.receive(); attempt = 0
                }
                // Kick and version failures also wait only for wake, with the reason kept in the
                // status detail.
                Outcome.KICKED -> { _status.value = EngineStatus(EngineState.FAILED, "KICKED"); wake.receive(); attempt = 0 }
                Outcome.VERSION -> { _status.value = EngineStatus(EngineState.FAILED, "VERSION_INCOMPATIBLE"); wake.receive(); attempt = 0 }
                // A host that never answered counts as SERVER_DISABLED only when the settings say
                // the server is disabled; otherwise the engine shows OFFLINE and retries after
                // backoff.
                Outcome.CLOSED, Outcome.UNREACHABLE -> {
                    val serverOff = out == Outcome.UNREACHABLE && !settings().enabled
                    _status.value = if (serverOff) {
                        EngineStatus(EngineState.FAILED, "SERVER_DISABLED")
                    } else {
                        EngineStatus(EngineState.OFFLINE)
                    }
                    // With the default list, attempts 0, 1 and 2 wait 1000, 2000 and 4000 ms, and
                    // attempt 3 and later stay at 10000 ms because the index is capped at
                    // lastIndex.
                    val wait = backoffMs[attempt.coerceAtMost(backoffMs.lastIndex)]
                    attempt++
                    withTimeoutOrNull(wait) { wake.receive() }
                }
            }
        }
    }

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
        // Settings are read again on each attempt, so host, port and password changes apply at the
        // next connection.
        val cfg = settings()
        // A password given through setPassword wins over the stored one; either may be null.
        val password = passwordOverride ?: cfg.password
        // Unlimited so the session's callbacks never block; events pile up here until the consumer
        // is launched after reconcile.
        val queue = Channel<ObsEvent>(Channel.UNLIMITED)
        val s = ObsSession(client, "ws://${cfg.host}:${cfg.port}", queue) { batch ->
            _meters.tryEmit(batch)
        }
        // Published before the handshake so setPassword can close this attempt with
        // session?.close().
        session = s
        try {
            // No Hello within 3 seconds is treated as nothing listening at that address.
            val hello = s.awaitHello(3_000) ?: return Outcome.UNREACHABLE
            val auth = hello["authentication"] as? JsonObject
            // A missing rpcVersion is read as 1; only values below 1 are rejected.
            val rpcVersion = hello.num("rpcVersion")?.toInt() ?: 1
            if (rpcVersion < 1) return Outcome.VERSION

            // The Identify payload always asks for rpcVersion 1 and the current subscription mask.
            // Authentication is added only when Hello carried an authentication object, with a
            // missing salt or challenge passed as an empty string.
            val identify = buildJsonObject {
                put("rpcVersion", 1)
                put("eventSubscriptions", wantedSubscriptions())
                if (auth != null) {
                    // The builder lambda is inline, so this return leaves connectOnce itself, and
                    // the finally block still closes the session.
                    val secret = password ?: return Outcome.NEEDS_PASSWORD
                    put("authentication", ObsAuth.authentication(
                        secret,
                        auth.str("salt").orEmpty(),
                        auth.str("challenge").orEmpty(),
                    ))
                }
            }
            // Recorded before sending so pushSubscriptions later compares against exactly what
            // Identify requested.
            s.subscriptions = wantedSubscriptions()
            s.send(1, identify)
            // When the handshake is not confirmed, the close code chooses the outcome: 4009 maps
            // to AUTH, 4010 to VERSION and 4011 to KICKED. Anything else, including a session
            // still open, maps to CLOSED.
            if (!s.awaitIdentified(3_000)) {
                return when (s.closed.getCompletedOrNull()?.code) {
                    4009 -> Outcome.AUTH
                    4010 -> Outcome.VERSION
                    4011 -> Outcome.KICKED
                    else -> Outcome.CLOSED
                }
            }

            // The version is updated only when Hello carried obsStudioVersion; otherwise the
            // previous value stays.
            hello.str("obsStudioVersion")?.let { _info.value = EngineInfo(EngineKind.OBS, it) }
            // Sincroniza o estado completo antes de começar a consumir eventos.
            reconcile(s)

            // The consumer starts after reconcile, so events queued during the initial read are
            // applied on top of the fresh state rather than overwritten by it.
            val consumer = scope.launch { consume(s, queue) }
            // Marked before the status change so runLoop resets its backoff whatever happens after
            // this point.
            ready[0] = 1
            _status.value = EngineStatus(EngineState.READY)
            // Only a password set through setPassword is reported; the one from settings is
            // already stored there.
            passwordOverride?.let { onPasswordAccepted(it) }  // senha funcionou: avisa para guardá-la
            // Meter collectors that started or stopped during the handshake are caught up here,
            // because pushSubscriptions does nothing before READY.
            pushSubscriptions()
            // Suspends for the whole life of the session; after the close the consumer is
            // cancelled so it stops handling this session's events.
            val closed = s.closed.await()
            consumer.cancel()
            // After READY only 4009 and 4011 are mapped specially; every other close code, 4010
            // included, leads to a backoff retry.
            return when (closed.code) {
                4009 -> Outcome.AUTH
                4011 -> Outcome.KICKED
                else -> Outcome.CLOSED
            }
        } finally {
            // The identity check leaves a session field that already holds another instance
            // untouched.
            if (session === s) session = null
            s.close()
        }
    }

    // Reads a finished close reason without suspending; null while the session is still open.
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> CompletableDeferred<T>.getCompletedOrNull(): T? =
        if (isCompleted) getCompleted() else null

    // The result is 2047 with no meter collectors and 2047 or 65536, which is 67583, with one or
    // more.
    private fun wantedSubscriptions(): Int =
        LOW_VOLUME or if (meterSubs.get() > 0) METERS else 0

    // Does nothing without a session, before READY, or when the mask is unchanged; otherwise it
    // sends the new mask in a message with op 3 and stores it as the session's current mask.
    private fun pushSubscriptions() {
        val s = session ?: return
        if (_status.value.state != EngineState.READY) return
        val wanted = wantedSubscriptions()
        if (s.subscriptions == wanted) return
        s.subscriptions = wanted
        s.send(3, buildJsonObject { put("eventSubscriptions", wanted) })
    }

    // Every single request uses the same requestTimeoutMs as the batches.
    private suspend fun req(s: ObsSession, type: String, data: JsonObject? = null): ObsResponse =
        s.request(type, data, requestTimeoutMs)

    /**
     * Relê o estado a partir da fonte da verdade (OBS) e atualiza o estado
     * cacheado e as capacidades.
     */
    private suspend fun reconcile(s: ObsSession) {
        // Replaces the cached state without publishing patches, so subscribers see the result only
        // through snapshot() or later patches.
        state = readState(s)
        _caps.value = caps()
    }

    /**
     * Relê a coleção após o OBS trocá-la e publica todas as views derivadas
     * (o preview só em modo estúdio).
     */
    private suspend fun reloadAfterCollectionChange(s: ObsSession) {
        // Besides returning the new state, readState moves streamSince and recordSince. Stream and
        // record are not patched here, so their cached states stay as they were.
        val new = readState(s)
        val patches = mutableListOf<StatePatch>(
            StatePatch.Scenes(new.scenes),
            StatePatch.AudioList(new.audio),
        )
        // Studio mode is patched before Preview so the preview patch lands on a state that already
        // has the right mode.
        patches += StatePatch.StudioMode(new.studioMode)
        patches += StatePatch.Program(new.program)
        // Outside studio mode no Preview patch is sent, so the previous preview value stays in the
        // cached state.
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
        // The requests are sent in one batch, and the positions in this list are the indexes read
        // below: 0 scenes, 1 studio mode, 2 inputs, 3 stream, 4 record, 5 transition.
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

        // Only the scene list is required. Its failure throws, which becomes CLOSED in runLoop
        // during connect and a logged failure when called from the consumer.
        val sceneList = core[0].data ?: error("GetSceneList falhou (${core[0].code})")
        // A failed studio-mode read counts as off, and a missing input list as no inputs.
        val studioMode = core[1].data?.bool("studioModeEnabled") ?: false
        val inputs = core.getOrNull(2)?.data?.arr("inputs")?.map { it.obj() }.orEmpty()

        val scenesRows = sceneRows(sceneList)
        // One GetSceneItemList per scene, in the same sorted order as scenesRows, so response i
        // belongs to scene i.
        val perScene = scenesRows.map { (_, uuid) ->
            "GetSceneItemList" to buildJsonObject { put("sceneUuid", uuid) }
        }
        // Two requests per input, volume first and mute second; an input without a uuid is
        // requested with an empty one.
        val perInput = inputs.flatMap { input ->
            val uuid = input.str("inputUuid") ?: ""
            val req = buildJsonObject { put("inputUuid", uuid) }
            listOf("GetInputVolume" to req, "GetInputMute" to req)
        }
        // The scene requests come first, so the results are split by scene count. For example,
        // with 3 scenes and 2 inputs there are 7 responses: take(3) gives the item lists and
        // drop(3) gives volume, mute, volume, mute.
        val followUp = perScene + perInput
        val followRes = s.batch(followUp, requestTimeoutMs)

        val scenes = buildScenes(scenesRows, followRes.take(scenesRows.size))
        val audio = buildAudio(inputs, followRes.drop(scenesRows.size))

        // The start moments are derived by subtracting OBS's reported duration from the current
        // time. For example, outputDuration 5000 gives since = now - 5000, and two seconds later
        // elapsed() reports 7000.
        val now = System.currentTimeMillis()
        val stream = outputFromStatus(core[3])
        val record = outputFromStatus(core[4]).copy(paused = core[4].data?.bool("outputPaused") ?: false)

        streamSince = now - stream.elapsedMs
        recordSince = now - record.elapsedMs

        // The program becomes a ref only if its uuid is among the listed scenes; otherwise it is
        // null.
        val programId = sceneList.str("currentProgramSceneUuid")?.let { uuid ->
            scenes.firstOrNull { it.ref.id == uuid }?.ref
        }
        // Outside studio mode the preview is always null, even if OBS reports a preview scene.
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
        // No data, or an output that is not active, gives the default OutputState.
        val d = r.data ?: return OutputState()
        if (!(d.bool("outputActive") ?: false)) return OutputState()
        // An active output is RECONNECTING when OBS says so and ON otherwise; outputDuration, or 0
        // if missing, becomes elapsedMs.
        val reconnecting = d.bool("outputReconnecting") ?: false
        return OutputState(
            phase = if (reconnecting) OutputPhase.RECONNECTING else OutputPhase.ON,
            elapsedMs = d.num("outputDuration")?.toLong() ?: 0L,
        )
    }

    // Null when the reply has no transitionName; a missing duration becomes 0.
    private fun transitionOf(d: JsonObject): TransitionInfo? =
        d.str("transitionName")?.let { TransitionInfo(it, d.num("transitionDuration")?.toInt() ?: 0) }

    // Rows are sorted with ObsSceneIndexComparator before being reduced to name and uuid pairs,
    // and missing values become empty strings.
    private fun sceneRows(list: JsonObject): List<Pair<String, String>> =
        list.arr("scenes").map { it.obj() }
            .sortedWith(ObsSceneIndexComparator)
            .map { (it.str("sceneName") ?: "") to (it.str("sceneUuid") ?: "") }

    // The response list must be in the same order as the rows; a missing or failed entry gives
    // that scene an empty item list.
    private fun buildScenes(rows: List<Pair<String, String>>, items: List<ObsResponse>): List<Scene> {
        val allItems = rows.mapIndexed { i, _ ->
            items.getOrNull(i)?.data?.arr("sceneItems")?.map { it.obj() } ?: emptyList()
        }
        // Cenas usadas como fonte dentro de outra cena (grupos não contam).
        val nestedIds = allItems.flatten()
            .filter { it.str("sourceType")?.endsWith("SCENE") == true && it.bool("isGroup") != true }
            .mapNotNull { it.str("sourceUuid") }.toSet()
        // A scene is marked nested when any item in any scene uses its uuid as a non-group scene
        // source.
        return rows.mapIndexed { i, (sname, suuid) ->
            Scene(
                ref = EngineRef(suuid, sname),
                nested = suuid in nestedIds,
                items = allItems[i].map {
                    // itemId is the decimal text of sceneItemId, or an empty string if it is
                    // missing; an item without sceneItemEnabled counts as visible.
                    SceneItem(
                        source = EngineRef(it.str("sourceUuid"), it.str("sourceName") ?: ""),
                        itemId = it.num("sceneItemId")?.toLong()?.toString() ?: "",
                        visible = it.bool("sceneItemEnabled") ?: true,
                    )
                },
            )
        }
    }

    // resp traz, para cada entrada, a resposta de volume seguida da de mudo.
    private fun buildAudio(inputs: List<JsonObject>, resp: List<ObsResponse>): List<AudioChannel> =
        inputs.mapIndexedNotNull { i, inp ->
            val vol = resp.getOrNull(i * 2)?.takeIf { it.ok }?.data ?: return@mapIndexedNotNull null
            // An input whose volume reply is missing or not ok is left out of the list entirely,
            // while a missing mute reply only reads as unmuted.
            val muted = resp.getOrNull(i * 2 + 1)?.data?.bool("inputMuted") ?: false
            // The fader position is the cube root of the multiplier: 0.125 gives 0.5, 1.0 gives
            // 1.0, values above 1 clamp to 1 and negative values to 0.
            AudioChannel(
                ref = EngineRef(inp.str("inputUuid"), inp.str("inputName") ?: ""),
                kind = audioKind(inp.str("unversionedInputKind") ?: inp.str("inputKind") ?: ""),
                position = positionOf(vol.num("inputVolumeMul") ?: 1.0),
                muted = muted,
            )
        }

    // The suffix checks come first, so any kind ending in input_capture or output_capture is
    // classed as microphone or desktop audio; unknown kinds fall to OTHER.
    private fun audioKind(k: String) = when {
        k.endsWith("input_capture") -> AudioKind.MIC
        k.endsWith("output_capture") -> AudioKind.DESKTOP
        k == "ffmpeg_source" || k == "vlc_source" -> AudioKind.MEDIA
        k == "browser_source" -> AudioKind.BROWSER
        else -> AudioKind.OTHER
    }

    // Converte o multiplicador de volume do OBS em posição de fader pela raiz cúbica.
    private fun positionOf(mul: Double): Float = cbrt(mul.coerceAtLeast(0.0)).toFloat().coerceIn(0f, 1f)

    // Re-reads the scene list and the items of each scene, and publishes only what differs from
    // the cached state. Program changes are skipped while suppressProgram holds, and the preview
    // is checked only in studio mode. If the scene list read fails, nothing changes.
    private suspend fun refreshScenes(s: ObsSession) {
        val list = req(s, "GetSceneList").data ?: return
        val rows = sceneRows(list)
        val items = s.batch(
            rows.map { "GetSceneItemList" to buildJsonObject { put("sceneUuid", it.second) } },
            requestTimeoutMs,
        )
        val scenes = buildScenes(rows, items)
        // Built up as a list so one call to publish carries every change from this refresh.
        val out = mutableListOf<StatePatch>()
        if (scenes != state.scenes) out += StatePatch.Scenes(scenes)
        list.str("currentProgramSceneUuid")
            ?.let { id -> scenes.find { it.ref.id == id }?.ref }
            ?.let { if (it != state.program && !suppressProgram) out += StatePatch.Program(it) }
        if (state.studioMode) {
            list.str("currentPreviewSceneUuid")
                ?.let { id -> scenes.find { it.ref.id == id }?.ref }
                ?.let { if (it != state.preview) out += StatePatch.Preview(it) }
        }
        publish(out)
    }

    /**
     * Marcadores do que ficou defasado durante uma rajada de eventos.
     */
    private enum class Dirty { NONE, SCENES, AUDIO }

    // Publishes only when the name or duration actually changed; a failed read gives null, which
    // clears the transition if one was cached.
    private suspend fun refreshTransition(s: ObsSession) {
        val t = req(s, "GetCurrentSceneTransition").data?.let { transitionOf(it) }
        if (t != state.transition) publish(StatePatch.Transition(t))
    }

    /** Lista os inputs e lê volume+mudo de cada um. */
    private suspend fun refreshAudio(s: ObsSession) {
        // A failed input list read leaves the audio state unchanged.
        val data = req(s, "GetInputList").data ?: return
        val inputs = data.arr("inputs")?.map { it.obj() } ?: return
        // Uses the same volume-then-mute pairing that buildAudio expects.
        val requests = inputs.flatMap { i ->
            val u = buildJsonObject { put("inputUuid", i.str("inputUuid").orEmpty()) }
            listOf("GetInputVolume" to u, "GetInputMute" to u)
        }
        val resp = s.batch(requests, requestTimeoutMs)
        val audio = buildAudio(inputs, resp)
        // List equality means a refresh that finds nothing new emits nothing.
        if (audio != state.audio) publish(StatePatch.AudioList(audio))
    }

    /** Consome eventos empilhados, coalesce o trabalho de rede e drena em rajada. */
    private suspend fun consume(s: ObsSession, events: Channel<ObsEvent>) {
        // The flags live across bursts, so work deferred by a failed refresh runs after the next
        // burst.
        var scenesDirty = false
        var audioDirty = false
        // Suspends for the first event, then drains everything already queued with tryReceive
        // before any network refresh. For example, five SceneItemCreated events arriving together
        // cause one refreshScenes, not five.
        for (first in events) {
            var next: ObsEvent? = first
            while (next != null) {
                // A failing event is logged and skipped, so one bad event does not stop the
                // consumer.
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
            // The refreshes run only after the queue is empty, so they read OBS once per burst.
            try {
                // The flag is cleared before the call, so a failed scene refresh is not retried
                // until another scene event arrives.
                if (scenesDirty) {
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

    // Null when the event has no sceneName; the uuid may be null, which gives a name-only ref.
    private fun sceneRef(d: JsonObject): EngineRef? {
        val uuid = d.str("sceneUuid")
        val name = d.str("sceneName") ?: return null
        return EngineRef(uuid, name)
    }

    // Events that can be applied from their payload are published at once; list-changing events
    // only return a Dirty marker so that consume can re-read them once per burst.
    private suspend fun handle(s: ObsSession, ev: ObsEvent): Dirty {
        // A missing payload is replaced by an empty object, so every lookup below simply yields
        // null.
        val d = ev.data ?: JsonObject(emptyMap())
        when (ev.type) {
            "CurrentSceneTransitionChanged", "CurrentSceneTransitionDurationChanged" ->
                if (!ignoreTransitionChange) refreshTransition(s)
            "SceneTransitionStarted" -> publish(StatePatch.Transitioning(true))
            "SceneTransitionVideoEnded", "SceneTransitionEnded" ->
                if (state.transitioning) publish(StatePatch.Transitioning(false))
            "CurrentProgramSceneChanged" -> {
                // While studio mode is being turned off, program changes are left to the
                // StudioModeStateChanged handler.
                if (suppressProgram) return Dirty.NONE
                sceneRef(d)?.let {
                    // A program change also ends any transition still marked as running.
                    publish(StatePatch.Program(it), StatePatch.Transitioning(false))
                }
            }
            "CurrentPreviewSceneChanged" -> {
                // The waiter is completed even outside studio mode or when the payload has no
                // scene name, so SetPreviewScene never waits on a change it cannot see.
                sceneRef(d)?.let { if (state.studioMode) publish(StatePatch.Preview(it)) }
                previewWaiter?.complete(Unit)
            }
            "StudioModeStateChanged" -> {
                val on = d.bool("studioModeEnabled") ?: false
                if (on) {
                    // Ligou: o preview passa a ser a cena de preview do OBS, ou o Program atual.
                    val pv = req(s, "GetCurrentPreviewScene")
                    // The preview uuid is resolved against the cached scenes; if that fails, the
                    // preview falls back to the current program.
                    val pvRef = pv.data?.str("sceneUuid")
                        ?.let { id -> state.scenes.firstOrNull { it.ref.id == id }?.ref }
                    publish(StatePatch.StudioMode(true), StatePatch.Preview(pvRef ?: state.program))
                } else {
                    // Desligou: repor o Program com a cena de Program atual do OBS, se conhecida.
                    val pr = req(s, "GetCurrentProgramScene")
                    // Resolved against the cached scenes; an unknown uuid leaves the program
                    // untouched.
                    val prRef = pr.data?.str("sceneUuid")
                        ?.let { id -> state.scenes.firstOrNull { it.ref.id == id }?.ref }
                    // Cleared before publishing so program events after this one apply again.
                    suppressProgram = false
                    publish(listOfNotNull(StatePatch.StudioMode(false), prRef?.let { StatePatch.Program(it) }))
                }
                // Runs in both branches, so a SetStudioMode waiting on studioOff is released
                // whichever way the mode switched.
                studioOff?.complete(Unit)
            }
            "SceneListChanged", "SceneCreated", "SceneRemoved", "SceneNameChanged",
            "SceneItemCreated", "SceneItemRemoved", "SceneItemListReindexed" -> return Dirty.SCENES
            "InputCreated", "InputRemoved", "InputNameChanged" -> return Dirty.AUDIO
            "SceneItemEnableStateChanged" -> {
                // The cached scene with that uuid is preferred; otherwise a ref is built from the
                // event, and the update is dropped if neither exists.
                val sceneId = d.str("sceneUuid")
                val scene = state.scenes.firstOrNull { it.ref.id == sceneId }?.ref ?: sceneRef(d)
                // Converted the same way as in buildScenes so it matches SceneItem.itemId.
                val item = d.num("sceneItemId")?.toLong()?.toString()
                if (scene != null && item != null) {
                    publish(StatePatch.ItemVisible(scene, item, d.bool("sceneItemEnabled") ?: true))
                }
            }
            "CurrentSceneCollectionChanged" -> reloadAfterCollectionChange(s)
            "InputMuteStateChanged" -> channelOf(d)?.let {
                // Only channels already in the cached audio list are updated; events for unknown
                // inputs are ignored until a refreshAudio adds them.
                publish(StatePatch.Audio(it.copy(muted = d.bool("inputMuted") ?: false)))
            }
            "InputVolumeChanged" -> channelOf(d)?.let {
                // A missing multiplier is treated as 1.0, which puts the fader at the top.
                val mul = d.num("inputVolumeMul") ?: 1.0
                publish(StatePatch.Audio(it.copy(position = positionOf(mul))))
            }
            "RecordStateChanged" -> outputEvent(record = true, d)
            "StreamStateChanged" -> outputEvent(record = false, d)
            "ExitStarted" -> { }
        }
        // Every event not returned early needs no deferred refresh.
        return Dirty.NONE
    }

    // Looks a channel up in the cached audio list for an event payload.
    private fun channelOf(d: JsonObject): AudioChannel? {
        // O uuid da entrada identifica o canal; o nome só é usado quando o evento não traz uuid.
        val id = d.str("inputUuid")
        val name = d.str("inputName")
        // The && binds tighter than ||, so a uuid match is used when the event has a uuid and a
        // name match only when it has none.
        return state.audio.firstOrNull { id != null && it.ref.id == id || id == null && it.ref.name == name }
    }

    // For a running, unpaused output the elapsed time is counted live from since; otherwise the
    // stored elapsedMs is frozen.
    private fun elapsed(o: OutputState, since: Long): Long =
        if (o.active && !o.paused) System.currentTimeMillis() - since else o.elapsedMs

    // Translates an output state string into the next OutputState for the stream or the recording;
    // unknown strings publish nothing.
    private fun outputEvent(record: Boolean, d: JsonObject) {
        val cur = if (record) state.record else state.stream
        val now = System.currentTimeMillis()
        // The start moment is read before the switch, so STOPPING, PAUSED and RECONNECTING freeze
        // the elapsed time up to this event.
        val since = if (record) recordSince else streamSince
        // STARTED resets the start moment to now. RESUMED sets it to now minus the frozen elapsed
        // time: paused at 30000 ms, since becomes now - 30000 and counting continues from there.
        // STOPPED clears everything.
        val next = when (d.str("outputState")) {
            "OBS_WEBSOCKET_OUTPUT_STARTING" -> OutputState(phase = OutputPhase.STARTING)
            "OBS_WEBSOCKET_OUTPUT_STARTED" -> OutputState(phase = OutputPhase.ON).also { setSince(record, now) }
            "OBS_WEBSOCKET_OUTPUT_STOPPING" -> cur.copy(phase = OutputPhase.STOPPING, elapsedMs = elapsed(cur, since))
            "OBS_WEBSOCKET_OUTPUT_STOPPED" -> OutputState()
            "OBS_WEBSOCKET_OUTPUT_PAUSED" -> cur.copy(paused = true, elapsedMs = elapsed(cur, since))
            "OBS_WEBSOCKET_OUTPUT_RESUMED" -> { setSince(record, now - cur.elapsedMs); cur.copy(paused = false) }
            "OBS_WEBSOCKET_OUTPUT_RECONNECTING" -> cur.copy(phase = OutputPhase.RECONNECTING, elapsedMs = elapsed(cur, since))
            "OBS_WEBSOCKET_OUTPUT_RECONNECTED" -> cur.copy(phase = OutputPhase.ON, elapsedMs = elapsed(cur, since))
            else -> return
        }
        // Sent as one patch, so publish also refreshes the capabilities.
        publish(if (record) StatePatch.Record(next) else StatePatch.Stream(next))
    }

    // Writes the start moment of either the recording or the stream.
    private fun setSince(record: Boolean, v: Long) {
        if (record) recordSince = v else streamSince = v
    }

    // Returns the cached state with live durations. For example, a stream that started 90 seconds
    // ago reports elapsedMs 90000 even though no patch has updated it.
    override suspend fun snapshot(): StudioState {
        val s = state
        return s.copy(
            stream = s.stream.copy(elapsedMs = elapsed(s.stream, streamSince)),
            record = s.record.copy(elapsedMs = elapsed(s.record, recordSince)),
        )
    }

    // Addresses an object by uuid when the ref has one and by name otherwise, under the key names
    // given.
    private fun idOf(ref: EngineRef, uuidKey: String, nameKey: String): JsonObject = buildJsonObject {
        if (ref.id != null) put(uuidKey, ref.id) else put(nameKey, ref.name)
    }

    private fun sceneNotFound(ref: EngineRef): CommandResult.Failed =
        CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to ref.name))

    private fun sourceNotFound(ref: EngineRef): CommandResult.Failed =
        CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to ref.name))

    // The password command is handled before the readiness check because it is needed exactly when
    // the engine is not READY.
    override suspend fun execute(cmd: Command): CommandResult {
        if (cmd is Command.SetEnginePassword) return setPassword(cmd.password)
        val s = session
        // Nothing is sent without a READY session.
        if (s == null || _status.value.state != EngineState.READY) return CommandResult.Failed("ENGINE_NOT_READY")
        return try {
            // The outer limit is 500 ms above the per-request timeout and covers the whole
            // command, including its waits and any extra requests.
            withTimeout(requestTimeoutMs + 500) { run(s, cmd) }
        } catch (_: TimeoutCancellationException) {
            CommandResult.Failed("TIMEOUT")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ObsRequestException) {
            // Request errors with code -1 are reported as ENGINE_NOT_READY and every other code as
            // INTERNAL.
            if (e.code == -1) CommandResult.Failed("ENGINE_NOT_READY") else CommandResult.Failed("INTERNAL")
        } catch (e: Exception) {
            log.error("comando falhou: ${cmd::class.simpleName}", e); CommandResult.Failed("INTERNAL")
        }
    }

    // Maps a reply to a result: ok gives Ok, code 600 gives the caller's not-found failure, 506
    // gives NO_PREVIEW, and anything else INTERNAL.
    private fun result(r: ObsResponse, notFound: CommandResult.Failed): CommandResult = when {
        r.ok -> CommandResult.Ok
        r.code == 600 -> notFound
        r.code == 506 -> CommandResult.Failed("NO_PREVIEW")
        else -> CommandResult.Failed("INTERNAL")
    }

    /**
     * Sends one command over the given session and maps the OBS reply to a
     * CommandResult.
     */
    private suspend fun run(s: ObsSession, cmd: Command): CommandResult {
        // Each check below uses this one snapshot taken at the start of the command, not state
        // read later.
        val st = state
        return when (cmd) {
            is Command.SetProgramScene -> result(
                req(s, "SetCurrentProgramScene", idOf(cmd.scene, "sceneUuid", "sceneName")),
                sceneNotFound(cmd.scene))
            is Command.SetPreviewScene -> {
                // Rejected up front outside studio mode, without a request.
                if (!st.studioMode) return CommandResult.Failed("NO_PREVIEW")
                sceneLock.withLock {
                    // The waiter is registered before the request, so an event that arrives before
                    // the reply still completes it.
                    val waiter = CompletableDeferred<Unit>().also { previewWaiter = it }
                    try {
                        val r = result(
                            req(s, "SetCurrentPreviewScene", idOf(cmd.scene, "sceneUuid", "sceneName")),
                            sceneNotFound(cmd.scene))
                        // Ack only after the preview change has been observed. Bounded:
                        // a dropped event must not hang the ack.
                        if (r is CommandResult.Ok) withTimeoutOrNull(500) { awaitWaiter(waiter) }
                        // The reply result is returned whether or not the event arrived within 500
                        // ms, and the finally block unregisters the waiter in every case.
                        r
                    } finally { previewWaiter = null }
                }
            }
            is Command.Transition -> {
                // Both cut and normal transitions run under sceneLock, serialised with preview
                // changes.
                if (!st.studioMode) return CommandResult.Failed("NO_PREVIEW")
                sceneLock.withLock {
                    // A non-cut transition triggers studio mode's current transition, and a 600
                    // reply maps to SCENE_NOT_FOUND with an empty name.
                    if (cmd.cut) cut(s)
                    else result(req(s, "TriggerStudioModeTransition"), sceneNotFound(EngineRef(null, "")))
                }
            }
            is Command.SetStudioMode -> {
                // The guard is armed only when switching a studio mode that is on to off, before
                // the request, so no program event slips through while OBS switches.
                if (!cmd.enabled && st.studioMode) {
                    suppressProgram = true
                    studioOff = CompletableDeferred()
                }
                val r = result(
                    req(s, "SetStudioModeEnabled", buildJsonObject { put("studioModeEnabled", cmd.enabled) }),
                    sceneNotFound(EngineRef(null, "")))
                // With no guard armed, the reply is returned at once.
                if (!suppressProgram) return r
                // Wait (bounded) for studioOff before clearing the guard.
                if (r is CommandResult.Ok) withTimeoutOrNull(1_000) { studioOff?.let { awaitWaiter(it) } }
                // The guard and the waiter are cleared whatever happened, including a failed
                // request or a timed-out wait.
                suppressProgram = false
                studioOff = null
                r
            }
            is Command.SetVolume -> {
                // A source not in the cached audio list fails locally, without contacting OBS.
                st.channel(cmd.source) ?: return sourceNotFound(cmd.source)
                result(req(s, "SetInputVolume", JsonObject(idOf(cmd.source, "inputUuid", "inputName") +
                    ("inputVolumeMul" to JsonPrimitive(FaderCurve.obsMul(cmd.position))))),
                    sourceNotFound(cmd.source))
            }
            is Command.SetMute -> {
                st.channel(cmd.source) ?: return sourceNotFound(cmd.source)
                result(req(s, "SetInputMute", JsonObject(idOf(cmd.source, "inputUuid", "inputName") +
                    ("inputMuted" to JsonPrimitive(cmd.muted)))), sourceNotFound(cmd.source))
            }
            is Command.SetItemVisible -> {
                // The scene and then the item are looked up in the cached state; either missing
                // fails locally with its own not-found code.
                val sc = st.scene(cmd.scene) ?: return sceneNotFound(cmd.scene)
                val item = sc.items.firstOrNull { it.source.matches(cmd.source) }
                    ?: return sourceNotFound(cmd.source)
                val data = buildJsonObject {
                    if (sc.ref.id != null) put("sceneUuid", sc.ref.id) else put("sceneName", sc.ref.name)
                    put("sceneItemId", item.itemId.toLong())
                    put("sceneItemEnabled", cmd.visible)
                }
                result(req(s, "SetSceneItemEnabled", data), sourceNotFound(cmd.source))
            }
            // Stream and record commands share output(), which receives the cached state of the
            // matching output.
            Command.StartStream -> output(s, st.stream, true, record = false)
            Command.StopStream -> output(s, st.stream, false, record = false)
            Command.StartRecord -> output(s, st.record, true, record = true)
            Command.StopRecord -> output(s, st.record, false, record = true)
            // Fails with BUSY unless recording is active, and returns Ok without a request when it
            // is already paused or already running as asked.
            Command.PauseRecord, Command.ResumeRecord -> {
                if (!st.record.active) return CommandResult.Failed("BUSY")
                val wantPause = cmd == Command.PauseRecord
                if (wantPause == st.record.paused) return CommandResult.Ok
                result(req(s, if (wantPause) "PauseRecord" else "ResumeRecord"),
                    CommandResult.Failed("INTERNAL"))
            }
            is Command.SetEnginePassword -> setPassword(cmd.password)
        }
    }

    // Refuses with BUSY while the output is starting or stopping. A request that would not change
    // anything returns Ok without being sent.
    private suspend fun output(s: ObsSession, cur: OutputState, start: Boolean, record: Boolean): CommandResult {
        if (cur.phase == OutputPhase.STARTING || cur.phase == OutputPhase.STOPPING) {
            return CommandResult.Failed("BUSY")
        }
        if (start == cur.active) return CommandResult.Ok  // idempotente
        // The request name is built from both flags; for example, start false and record true give
        // StopRecord.
        val type = (if (start) "Start" else "Stop") + (if (record) "Record" else "Stream")
        val r = req(s, type)
        // Os códigos 500 e 501 também contam como sucesso
        return if (r.ok || r.code == 500 || r.code == 501) CommandResult.Ok
        else CommandResult.Failed("INTERNAL")
    }

    /**
     * CUT robusto a estilo: encontra o nome do "Cortar" nativo pelo tipo (não dá para assumir um nome
     * fixo), ativa-o, dispara a transição do Studio Mode e RESTAURA o estilo anterior.
     */
    private suspend fun cut(s: ObsSession): CommandResult {
        // A failed list read leaves both names null, which takes the fallback path below.
        val list = req(s, "GetSceneTransitionList").data
        val cutName = list?.arr("transitions")?.map { it.obj() }
            ?.firstOrNull { it.str("transitionKind") == "cut_transition" }?.str("transitionName")
        // The previous transition comes from the list reply, or from the cached transition when
        // the reply lacks it.
        val prev = list?.str("currentSceneTransitionName") ?: state.transition?.name

        // With no cut transition, no known previous one, or cut already active, there is nothing
        // to swap.
        if (cutName == null || prev == null || prev == cutName) {
            // Sem acesso a um "Cortar" distinto do atual: dispara a transição no estilo atual.
            val r = req(s, "TriggerStudioModeTransition")
            return result(r, CommandResult.Failed("INTERNAL"))
        }

        // Set before the first swap and cleared in finally, so neither swap nor the restore
        // triggers a transition refresh.
        ignoreTransitionChange = true
        return try {
            val set = req(s, "SetCurrentSceneTransition", buildJsonObject { put("transitionName", cutName) })
            if (!set.ok) return CommandResult.Failed("UNSUPPORTED")

            // The trigger result is kept and returned. After a 100 ms pause the previous
            // transition is restored, and the reply to the restore is not checked.
            val r = req(s, "TriggerStudioModeTransition")
            delay(100)
            req(s, "SetCurrentSceneTransition", buildJsonObject { put("transitionName", prev) })

            result(r, CommandResult.Failed("INTERNAL"))
        } finally {
            ignoreTransitionChange = false
        }
    }

    // Returns Ok at once while READY, without storing the password. Otherwise it stores it, wakes
    // the loop, closes the current attempt and waits up to requestTimeoutMs for the first status
    // that isSettled accepts.
    private suspend fun setPassword(pw: String): CommandResult {
        if (_status.value.state == EngineState.READY) return CommandResult.Ok
        passwordOverride = pw
        _status.value = EngineStatus(EngineState.CONNECTING)
        wake.trySend(Unit)
        // Derruba a tentativa atual para a nova senha ser usada já, e aguarda o próximo estado final.
        session?.close()
        val end = withTimeoutOrNull(requestTimeoutMs) {
            _status.first(::isSettled)
        }
        return when (end?.state) {
            EngineState.READY -> CommandResult.Ok
            // A rejected password is dropped so later attempts use the stored one again.
            EngineState.NEEDS_CREDENTIALS -> { passwordOverride = null; CommandResult.Failed("WRONG_PASSWORD") }
            null -> CommandResult.Failed("TIMEOUT")
            else -> CommandResult.Failed("ENGINE_NOT_READY")
        }
    }

    // Returns null instead of failing when there is no READY session, when the reply lacks image
    // data, or when any request or decode error occurs; cancellation is still rethrown.
    override suspend fun screenshot(scene: EngineRef, width: Int, height: Int): ByteArray? {
        val s = session ?: return null
        if (_status.value.state != EngineState.READY) return null
        // Screenshots address the scene as a source, so the uuid and name keys differ from the
        // scene commands.
        val target = idOf(scene, "sourceUuid", "sourceName")
        val data = JsonObject(target + mapOf(
            "imageFormat" to JsonPrimitive("jpg"), "imageWidth" to JsonPrimitive(width),
            "imageHeight" to JsonPrimitive(height), "imageCompressionQuality" to JsonPrimitive(60)))
        return try {
            val img = req(s, "GetSourceScreenshot", data).data?.str("imageData") ?: return null
            // A imagem vem como data-URL "data:image/jpeg;base64,…" — tira o prefixo antes de decodificar.
            Base64.getDecoder().decode(img.substringAfter(','))
        } catch (e: Exception) { if (e is CancellationException) throw e; null }
    }

    // Bit masks ORed together by wantedSubscriptions into the eventSubscriptions value.
    private companion object {
        const val LOW_VOLUME = 2047   // EventSubscription: todos os eventos de baixo volume
        const val METERS = 65536      // EventSubscription: InputVolumeMeters
    }
}
