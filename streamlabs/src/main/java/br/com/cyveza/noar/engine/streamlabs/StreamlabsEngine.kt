/*
 * Bridges a Streamlabs instance, reached through SlSession requests and events, to the
 * BroadcastEngine protocol state. A supervised loop started by start() connects and, if a token is
 * set, authorizes with it. It then subscribes to service events, reads a full snapshot in
 * reconcile, and runs an event consumer and an audio poller until the session closes, retrying
 * with backoff afterwards. Events, polls and commands all route protocol changes through publish,
 * which applies StatePatch lists to the shared state, emits them on events and recomputes
 * capabilities. execute runs commands only while the status is READY, except token changes, which
 * restart the connection and wait for its outcome.
 */
package br.com.cyveza.noar.engine.streamlabs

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
import br.com.cyveza.noar.protocol.FaderScale
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import br.com.cyveza.noar.protocol.apply
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.slf4j.LoggerFactory

/**
 * settings is called on every connection attempt, so a changed host, port or token takes effect on
 * the next reconnect. backoffMs is indexed by the count of consecutive attempts that never reached
 * READY, and its last entry repeats. requestTimeoutMs bounds each request, pollMs spaces the audio
 * polls, connectTimeoutMs is passed to SlSession, and scope owns the loop, consumer and poller
 * jobs.
 */
class StreamlabsEngine(
    private val settings: () -> StreamlabsSettings = { StreamlabsSettings() },
    private val backoffMs: List<Long> = listOf(1_000, 2_000, 4_000, 10_000),
    private val requestTimeoutMs: Long = 3_000,
    private val pollMs: Long = 1_000,
    private val connectTimeoutMs: Int = 3_000,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : BroadcastEngine {

    // Result of one connection attempt: AUTH parks the loop until it is woken, while CLOSED and
    // UNREACHABLE retry after a backoff wait.
    private enum class Outcome { CLOSED, UNREACHABLE, AUTH }

    private val log = LoggerFactory.getLogger("StreamlabsEngine")

    // Replaced as a whole by publish and reconcile and never mutated in place, so a single
    // volatile read gives a consistent snapshot.
    @Volatile private var state = StudioState()
    // Cronômetros de duração locais.
    private var streamSince = 0L
    // Epoch millis at which the stream or recording went ON, set in readState and outputEvent;
    // while an output is active, elapsedMs is derived as now minus these values.
    private var recordSince = 0L
    // Raw per-scene node list (visibility resources). The normalized items drop these.
    @Volatile private var rawScenes: Map<String, List<RawItem>> = emptyMap()
    // Read by audioResource to address setDeflection and setMuted; a source missing from the map
    // falls back to an AudioSource[...] string built from its id.
    @Volatile private var audioRes: Map<String, String> = emptyMap() // sourceId → resourceId

    private val _info = MutableStateFlow(EngineInfo(EngineKind.STREAMLABS, ""))
    // Starts as CONNECTING; runLoop moves it to READY, OFFLINE or NEEDS_CREDENTIALS, and setToken
    // waits on these transitions.
    private val _status = MutableStateFlow(EngineStatus(EngineState.CONNECTING))
    private val _caps = MutableStateFlow<Capabilities>(caps())
    // tryEmit never suspends the publisher; once the 256 extra slots are full because collectors
    // lag, that patch list is not delivered, although state has already applied it.
    private val _events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 256)

    override val info: StateFlow<EngineInfo> = _info.asStateFlow()
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()
    override val capabilities: StateFlow<Capabilities> = _caps.asStateFlow()
    override val events: SharedFlow<List<StatePatch>> = _events.asSharedFlow()
    override val meters: Flow<List<MeterLevel>> = flow { meters() }

    // The live session read by execute; connectOnce's finally clears it only while it still refers
    // to that attempt's session.
    @Volatile private var session: SlSession? = null
    // Token from SetEnginePassword that takes precedence over settings().token; reset to null
    // after the token is rejected.
    @Volatile private var tokenOverride: String? = null
    // Conflated, so several wake signals sent while the loop is busy collapse into one; received
    // during a backoff wait or while parked after AUTH.
    private val wake = Channel<Unit>(Channel.CONFLATED)
    // Handle of the runLoop job; start() launches a new one only when none is active.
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

    // Recomputed from state and rawScenes after each publish and reconcile. Program is observable
    // only outside Studio Mode, because only then do readState and handle track the active scene
    // as program. dualOutput turns on as soon as any raw item in any scene has display "vertical".
    private fun caps() = Capabilities(
        programObservable = !state.studioMode,
        previewBus = false,
        transitionInfo = false,
        thumbnails = false,
        meters = false,
        faderScale = FaderScale.IEC,
        studioModeToggle = false,
        recordPause = false,
        // Verdadeiro se QUALQUER cena tem registro de source vertical.
        dualOutput = rawScenes.values.any { items -> items.any { it.vertical } },
    )

    // Vararg convenience over the list form.
    private fun publish(vararg patches: StatePatch) = publish(patches.toList())
    // Synchronized, so the consumer, the poller and command execution apply their patches to state
    // one at a time and emit them in that same order. An empty list returns early, emitting
    // nothing and leaving caps untouched.
    @Synchronized
    private fun publish(patches: List<StatePatch>) {
        if (patches.isEmpty()) return
        // State is updated before emitting, so a collector that calls snapshot() on receiving a
        // patch already sees it.
        state = state.apply(patches)
        _events.tryEmit(patches)
        _caps.value = caps() // reavalia após o patch
    }

    // Does nothing while the loop is running; after stop() the scope still accepts jobs, so
    // calling start() again relaunches runLoop.
    override suspend fun start() {
        if (loop?.isActive == true) return
        loop = scope.launch { runLoop() }
    }
    // Closes the session and cancels every job in the scope, including the consumer and poller
    // launched there, then reports OFFLINE.
    override suspend fun stop() {
        loop?.cancel()
        session?.close()
        session = null
        // Only the scope's jobs are cancelled, not the scope itself, so a later start() runs the
        // loop again.
        scope.coroutineContext.cancelChildren()
        _status.value = EngineStatus(EngineState.OFFLINE)
    }

    // Connection state machine in which each iteration makes one attempt. Example with the default
    // backoff: three failed attempts wait 1000, 2000 and 4000 ms, and a fourth and any later ones
    // wait 10000 ms each. A session that reached READY and then dropped restarts at 1000 ms.
    private suspend fun runLoop() {
        var attempt = 0
        while (scope.isActive) {
            // One-element array, so connectOnce can report reaching READY even when the attempt
            // later ends by exception or returns CLOSED.
            val reachedReady = IntArray(1)
            val outcome = try {
                connectOnce(reachedReady)
            } catch (e: CancellationException) {
                // Rethrown so that cancellation from stop() ends the loop instead of counting as a
                // failed attempt.
                throw e
            } catch (e: Exception) {
                // Qualquer falha vira CLOSED em vez de derrubar o loop.
                log.warn("falha na conexão com o Streamlabs: ${e.javaClass.simpleName}")
                Outcome.CLOSED
            }
            if (reachedReady[0] > 0) attempt = 0 // reseta só se a conexão chegou a READY
            when (outcome) {
                Outcome.AUTH -> {
                    _status.value = EngineStatus(EngineState.NEEDS_CREDENTIALS)
                    // Suspends without a timeout until setToken sends a wake, so a rejected token
                    // is never retried on its own.
                    wake.receive()
                    attempt = 0
                }
                Outcome.CLOSED, Outcome.UNREACHABLE -> {
                    _status.value = EngineStatus(EngineState.OFFLINE)
                    // The index is clamped: with four entries, attempt 7 still uses the last
                    // value, 10000 ms.
                    val wait = backoffMs[attempt.coerceAtMost(backoffMs.lastIndex)]
                    attempt++
                    withTimeoutOrNull(wait) { wake.receive() } // wake antecipa a reconexão
                }
            }
        }
    }

    // Covers one full session: open the socket, authorize, subscribe, reconcile, then run the
    // consumer and the poller until the session reports it is closed. Returns UNREACHABLE when
    // SlSession cannot be constructed, AUTH on a rejected token or an authorization error, and
    // CLOSED after a normal end. Any other exception propagates to runLoop, which treats it as
    // CLOSED.
    private suspend fun connectOnce(ready: IntArray): Outcome {
        val cfg = settings()
        val tok = tokenOverride ?: cfg.token
        // Unlimited capacity lets the session enqueue events without waiting; the channel belongs
        // to this attempt only and is drained by consume.
        val events = Channel<SlEvent>(Channel.UNLIMITED)
        val s = try {
            // runInterruptible lets cancellation interrupt the blocking construction and connect.
            runInterruptible(Dispatchers.IO) { SlSession(cfg.host, cfg.port, connectTimeoutMs, events) }
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Exception) {
            return Outcome.UNREACHABLE
        }
        // Stored before authorization, so stop() and setToken can close it mid-handshake.
        session = s
        var consumer: Job? = null
        var poller: Job? = null
        try {
            // Authorize before subscribing.
            if (tok != null) {
                val r = req(s, "TcpServerService", "auth", JsonArray(listOf(JsonPrimitive(tok))))
                // Authorization counts as successful only when the result is the primitive true;
                // an error response or any other value returns AUTH.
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
                throw e
            }
            // Both jobs are launched in scope, not as children of this call, so the finally block
            // cancels them explicitly.
            consumer = scope.launch { consume(s, events) }
            poller = scope.launch { pollLoop(s) }
            // Set just before READY, so runLoop resets its backoff only for sessions that got this
            // far.
            ready[0] = 1
            _status.value = EngineStatus(EngineState.READY)
            // Suspends until the session reports it is closed, for example after pollLoop closes
            // it because a request timed out.
            s.closed.await()
        } finally {
            // Runs on every exit path, including the AUTH returns and cancellation, so neither the
            // consumer nor the poller outlives its session.
            consumer?.cancel(); poller?.cancel()
            // The identity check keeps a session stored by a later attempt from being cleared.
            if (session === s) session = null
            s.close()
        }
        return Outcome.CLOSED
    }

    // Every request carries requestTimeoutMs; error responses come back as SlResponse values and
    // are not thrown.
    private suspend fun req(s: SlSession, resource: String, method: String, args: JsonArray = JsonArray(emptyList())): SlResponse =
        s.request(resource, method, args, requestTimeoutMs)

    /** Envia a requisicao e lanca SlRequestException se a resposta nao for ok. */
    internal suspend fun need(
        s: SlSession,
        resource: String,
        method: String,
        args: JsonArray = JsonArray(emptyList())
    ): SlResponse {
        val r = req(s, resource, method, args)
        // A missing error code becomes -1, which execute maps to ENGINE_NOT_READY.
        if (!r.ok) throw SlRequestException(r.errorCode ?: -1, r.errorMessage ?: "erro")
        return r
    }

    /** Assina todos os eventos listados em subscriptions. Falha de assinatura lanca (para). */
    private suspend fun subscribeAll(s: SlSession) {
        // Subscriptions are sent one after another, one per event name, so the first rejected
        // subscription aborts the rest and ends connectOnce.
        for ((svc, evs) in subscriptions) for (e in evs) need(s, svc, e)
    }

    // Sets state directly without emitting patches, so collectors see the initial snapshot only
    // through snapshot(). rawScenes is assigned before caps() runs, so dualOutput reflects the new
    // scenes.
    private suspend fun reconcile(s: SlSession) {
        val (st, raw, res) = readState(s)
        rawScenes = raw
        audioRes = res
        state = st
        _caps.value = caps()
    }

    // A collection switch can replace every scene and source, so the whole state is read again and
    // republished as one patch list covering scenes, audio, studio mode, program and both outputs.
    private suspend fun reloadAfterCollectionChange(s: SlSession) {
        val (n, raw, res) = readState(s)
        rawScenes = raw; audioRes = res
        publish(
            StatePatch.Scenes(n.scenes),
            StatePatch.AudioList(n.audio),
            StatePatch.StudioMode(n.studioMode),
            StatePatch.Program(n.program),
            StatePatch.Stream(n.stream),
            StatePatch.Record(n.record)
        )
    }

    // All requests are started in parallel, then awaited and combined into one snapshot.
    private suspend fun readState(s: SlSession): Read = coroutineScope {
        // If any of the calls fails, coroutineScope cancels the others and the exception reaches
        // the caller.
        val sceneCall = async { readScenes(s) }
        val activeCall = async { readActiveSceneId(s) }
        val studioCall = async { readTransitionsModel(s) }
        val streamCall = async { readStreamingModel(s) }
        val audioCall = async { readAudioSources(s) }
        val typeCall = async { readSourceTypes(s) }

        // A missing or non-array result yields an empty scene list instead of an error.
        val sceneObjs = (sceneCall.await().array ?: emptyList()).mapNotNull { it.asObj() }
        val parsed = rawOf(sceneObjs)
        val scenes = buildScenes(sceneObjs, parsed)

        // Studio Mode counts as on only when the model has studioMode true; when the field is
        // missing it counts as off.
        val studioOn = studioCall.await().obj?.bool("studioMode") == true
        val activeId = (activeCall.await().result as? JsonPrimitive)?.content

        // Source id → type.
        val typeOf = typeCall.await().array
            ?.mapNotNull { it.asObj() }
            ?.associate { (it.str("sourceId") ?: "") to (it.str("type") ?: "") }
            ?: emptyMap()

        // Audio source objects; each one becomes one channel and one audioRes entry.
        val groups = (audioCall.await().array ?: emptyList()).mapNotNull { it.asObj() }

        val model = streamCall.await().obj
        val now = System.currentTimeMillis()
        val live = outputOf(model?.str("streamingStatus"), record = false)
        val rec = outputOf(model?.str("recordingStatus"), record = true)
        // since returns now for an inactive output, and also when the timestamp is missing or
        // unparsable, so the elapsed time then starts at 0.
        streamSince = since(live, model?.str("streamingStatusTime"), now)
        recordSince = since(rec, model?.str("recordingStatusTime"), now)

        // The active scene is only taken as program outside Studio Mode.
        val programId = when {
            !studioOn -> activeId
            else -> null
        }
        // Null while Studio Mode is on, and also when the active id matches no scene in the list.
        val program = if (programId == null) null else scenes.firstOrNull { it.ref.id == programId }?.ref

        val channels = groups.map { channelOf(it, typeOf) }

        // elapsedMs is rebuilt as now minus the stored start time, so an inactive output always
        // reports 0.
        val studio = StudioState(
            scenes = scenes, program = program, studioMode = studioOn,
            audio = channels,
            stream = live.copy(elapsedMs = if (live.active) now - streamSince else 0L),
            record = rec.copy(elapsedMs = if (rec.active) now - recordSince else 0L),
        )
        // When resourceId is absent, the audio resource falls back to an AudioSource["id"] string
        // built from the source id.
        Read(
            state = studio,
            raw = parsed,
            audioRes = groups.associate { it.str("sourceId").orEmpty() to (it.str("resourceId") ?: "AudioSource[\"${it.str("sourceId")}\"]") },
        )
    }

    /** [since] from an ISO-8601 timestamp, falling back to "now" when absent/unparsable. */
    private fun since(o: OutputState, iso: String?, now: Long): Long =
        if (!o.active) now else iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: now

    // ── Mapping Streamlabs payloads → protocol models (pure) ────────────────────────

    /** Parses Streamlabs' per-scene `nodes` into items, keyed by scene id. */
    private fun rawOf(scenes: List<JsonObject>): Map<String, List<RawItem>> =
        scenes.associate { sc ->
            val id = sc.str("id").orEmpty()
            // Only nodes whose sceneNodeType is "item" are kept, and visible defaults to true when
            // missing. A scene without nodes maps to an empty list, and for duplicate scene ids
            // the last one wins.
            id to sc.arr("nodes").mapNotNull { it.asObj() }
                .filter { it.str("sceneNodeType") == "item" }
                .map { o ->
                    RawItem(
                        itemId = o.str("sceneItemId") ?: o.str("id").orEmpty(),
                        sourceId = o.str("sourceId").orEmpty(),
                        name = o.str("name").orEmpty(),
                        visible = o.bool("visible") ?: true,
                        display = o.str("display"),
                        // Prefer the item's own resourceId, fall back to the constructed one.
                        resource = o.str("resourceId")
                            ?: "SceneItem[\"${sc.str("id")}\", \"${o.str("sceneItemId")}\", \"${o.str("sourceId")}\"]",
                    )
                }
        }

    /**
     * Builds [Scene]s from raw scenes + items. A scene is "nested" when another scene embeds
     * it as an item. Vertical items stay in the raw map but are excluded from the protocol layers.
     */
    private fun buildScenes(sceneObjs: List<JsonObject>, raw: Map<String, List<RawItem>>): List<Scene> {
        // Scene ids present in this payload; an item whose sourceId is one of them embeds that
        // scene.
        val ids = sceneObjs.mapNotNull { it.str("id") }.toSet()
        // An item whose source is another scene is a nested scene (recursive embedding).
        val nestedScenes = raw.values.flatten().map { it.sourceId }.filter { it in ids }.toSet()
        // Example: if scene A holds an item with sourceId B and B is a scene id, then B gets
        // nested = true, while A stays false unless some scene embeds A.
        return sceneObjs.map { sc ->
            val sid = sc.str("id").orEmpty()
            Scene(
                ref = EngineRef(sid, sc.str("name").orEmpty()),
                nested = sid in nestedScenes,
                // Vertical items are not surfaced as layers / structure.
                items = raw[sid].orEmpty()
                    .filter { !it.vertical }
                    .map { SceneItem(EngineRef(it.sourceId, it.name), it.itemId, it.visible) },
            )
        }
    }

    /** An audio fader channel, with its [AudioKind] resolved from the source type. */
    private fun channelOf(o: JsonObject, types: Map<String, String>): AudioChannel {
        // Deflection is clamped to 0..1 and defaults to 1 when absent, muted defaults to false,
        // and a source missing from the type map gets an empty type, which resolves to OTHER.
        val sid = o.str("sourceId").orEmpty()
        return AudioChannel(
            ref = EngineRef(sid, o.str("name").orEmpty()),
            kind = audioKind(types[sid].orEmpty()),
            position = (o["fader"] as? JsonObject)?.num("deflection")?.toFloat()?.coerceIn(0f, 1f) ?: 1f,
            muted = o.bool("muted") ?: false,
        )
    }

    // Suffix checks accept any type ending in input_capture or output_capture; the media and
    // browser kinds need an exact type name.
    private fun audioKind(t: String): AudioKind = when {
        t.endsWith("input_capture") -> AudioKind.MIC
        t.endsWith("output_capture") -> AudioKind.DESKTOP
        t == "ffmpeg_source" || t == "vlc_source" -> AudioKind.MEDIA
        t == "browser_source" -> AudioKind.BROWSER
        else -> AudioKind.OTHER
    }

    /**
     * Maps a Streamlabs output status, including the transient ones reported while an output
     * is changing, to an [OutputState]; unknown or missing statuses are OFF.
     */
    private fun outputOf(s: String?, record: Boolean): OutputState {
        // The record flag does not change the mapping; "live" and "recording" both mean ON in
        // either output.
        val phase = when (s) {
            "live", "recording" -> OutputPhase.ON
            "start", "starting" -> OutputPhase.STARTING
            "writing", "stopping", "ending" -> OutputPhase.STOPPING
            "reconnecting" -> OutputPhase.RECONNECTING
            else -> OutputPhase.OFF
        }
        // Built with the default elapsedMs; the callers fill in timing.
        return OutputState(phase)
    }

    // ── Scenes ────────────────────────────────────────────────────────

    /** Reloads the scene tree and, outside studio mode, the program scene. */
    private suspend fun refreshScenes(s: SlSession) {
        val resp = need(s, "ScenesService", "getScenes")
        // A non-array response returns early, leaving state and rawScenes unchanged.
        val sceneObjs = resp.array?.mapNotNull { it.asObj() } ?: return
        val raw = rawOf(sceneObjs)
        val scenes = buildScenes(sceneObjs, raw)
        // Assigned before publish, so the caps() call inside publish already sees new vertical
        // items.
        rawScenes = raw

        // activeSceneId is queried only outside Studio Mode, and Program is added only when the
        // active scene exists and differs from the stored one, so unchanged data publishes
        // nothing.
        val patches = buildList {
            if (scenes != state.scenes) add(StatePatch.Scenes(scenes))
            if (!state.studioMode) {
                val programId = (need(s, "ScenesService", "activeSceneId").result as? JsonPrimitive)?.content
                scenes.firstOrNull { it.ref.id == programId }?.ref
                    ?.takeIf { it != state.program }?.let { add(StatePatch.Program(it)) }
            }
        }
        publish(patches)
        // Recomputed again because rawScenes may have changed while no patch was published, and in
        // that case publish returned early without updating caps.
        _caps.value = caps()
    }

    /** Atualiza a lista de canais de áudio e o mapa `sourceId → resourceId`. */
    private suspend fun refreshAudio(s: SlSession) = coroutineScope {
        // Sources and types are fetched concurrently; an exception from either one fails the whole
        // refresh.
        val srcs = async { refreshAudioSources(s) }
        val types = async { refreshSourceTypes(s) }
        val typeOf = types.await().array?.mapNotNull { it.asObj() }?.associate { o ->
            (o.str("sourceId") ?: "") to (o.str("type") ?: "")
        }.orEmpty()
        val objs = srcs.await().array?.mapNotNull { it.asObj() }.orEmpty()
        // audioRes is replaced even when the channels are unchanged, keeping command addressing
        // current.
        audioRes = objs.associate { o -> (o.str("sourceId") ?: "") to (o.str("resourceId")
            ?: """AudioSource["${o.str("sourceId")}"]""") }
        val channels = objs.map { o -> channelOf(o, typeOf) }
        // The lists are compared as a whole, so a reorder, a rename or a kind change also
        // republishes the list.
        if (channels != state.audio) publish(StatePatch.AudioList(channels))
    }

    /**
     * Sincroniza o estado por polling: periodicamente lê
     * `getSources` (nível + mudo) e atualiza volume/mute. Se os canais mudaram
     * (criação/remoção de fontes), refaz a lista completa também.
     */
    private suspend fun pollLoop(s: SlSession) {
        // Runs until it is cancelled with its session, or until an SlRequestException reaches it,
        // which ends polling for this session.
        while (true) {
            delay(pollMs)
            try {
                // A non-array result skips this round, and the next round still waits pollMs
                // first.
                val arr = req(s, "AudioService", "getSources").array ?: continue
                val objs = arr.mapNotNull { it.asObj() }
                // A change in channel count alone forces a full refresh, which covers removed
                // sources.
                var refresh = objs.size != state.audio.size
                val updates = buildList {
                    for (o in objs) {
                        // Matched by source id; an object without a sourceId matches nothing and
                        // therefore forces a refresh.
                        val cur = state.audio.firstOrNull { it.ref.id == o.str("sourceId") }
                        if (cur == null) {
                            // canal novo que ainda não conhecemos → refaz a lista
                            refresh = true
                            continue
                        }
                        // Missing fields keep their current values, and the 0.002 dead band
                        // ignores small fader drift. Example: with a current position of 0.500, a
                        // reported 0.5015 differs by 0.0015 and produces no patch, while 0.503
                        // differs by 0.003 and produces one.
                        val deflection = ((o["fader"] as? JsonObject)?.num("deflection")?.toFloat()
                            ?: cur.position).coerceIn(0f, 1f)
                        val muted = o.bool("muted") ?: cur.muted
                        if (abs(deflection - cur.position) > 0.002f || muted != cur.muted)
                            add(StatePatch.Audio(cur.copy(position = deflection, muted = muted)))
                    }
                }
                // Level and mute patches are published before any full refresh, so the refresh
                // compares against updated state.
                publish(updates)
                if (refresh) refreshAudio(s)
            } catch (_: TimeoutCancellationException) {
                // Caught ahead of CancellationException because it is a subclass of it. Closing
                // the session ends connectOnce's wait, and runLoop then reconnects.
                log.warn("Streamlabs não respondeu à consulta: encerrando a conexão")
                s.close()
            } catch (e: CancellationException) {
                throw e
            } catch (e: SlRequestException) {
                break
            } catch (e: Exception) {
                // Any other failure is logged, and polling continues after the next delay.
                log.warn("consulta de áudio falhou: ${e.javaClass.simpleName}")
            }
        }
    }

    // Applies each received event plus any already queued behind it, then refreshes
    // scenes and audio when those were marked dirty.
    private suspend fun consume(s: SlSession, events: Channel<SlEvent>) {
        // The dirty flags persist across outer iterations; when a scene refresh fails, continue
        // skips the audio refresh for this batch but leaves audioDirty set for the next one.
        var scenesDirty = false
        var audioDirty = false
        // Ends when the events channel is closed or the job is cancelled.
        for (ev in events) {
            var cur: SlEvent? = ev
            while (cur != null) {
                try {
                    when (handle(s, cur)) {
                        Dirty.SCENES -> scenesDirty = true
                        Dirty.AUDIO -> audioDirty = true
                        Dirty.NONE -> Unit
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("evento ${cur.resourceId} falhou: ${e.javaClass.simpleName}")
                }
                // Takes everything already queued without suspending, so a burst of events costs
                // at most one refresh of each kind. Example: five itemAdded events queued together
                // set scenesDirty five times but call refreshScenes only once.
                cur = events.tryReceive().getOrNull()
            }
            if (scenesDirty) {
                scenesDirty = false
                try {
                    refreshScenes(s)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("reconsulta falhou: ${e.javaClass.simpleName}")
                    // audioDirty stays set and is handled after the next event batch.
                    continue
                }
            }
            if (audioDirty) {
                audioDirty = false
                try {
                    refreshAudio(s)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("reconsulta falhou: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    private enum class Dirty { NONE, SCENES, AUDIO }

    // Applies an event directly when state holds enough information, and otherwise returns which
    // refresh is needed. Event ids not listed here, and events whose data lacks the expected
    // fields, return NONE.
    private suspend fun handle(s: SlSession, ev: SlEvent): Dirty {
        val d = ev.obj
        when (ev.resourceId) {
            "ScenesService.sceneSwitched" -> {
                val id = d?.str("id") ?: return Dirty.NONE
                if (state.studioMode) return Dirty.NONE // em studio mode o "switched" não muda o programa
                val scene = state.scenes.find { it.ref.id == id }
                if (scene == null) {
                    return Dirty.SCENES // cena ainda não conhecida
                }
                if (scene.ref != state.program) {
                    publish(StatePatch.Program(scene.ref))
                }
                return Dirty.NONE
            }
            "ScenesService.sceneRemoved", "ScenesService.sceneAdded",
            "ScenesService.itemAdded", "ScenesService.itemRemoved" -> return Dirty.SCENES
            "SceneCollectionsService.collectionSwitched" -> { reloadAfterCollectionChange(s); return Dirty.NONE }
            "SourcesService.sourceUpdated" -> {
                // The event's data object; without it, or without a sourceId, the event is
                // ignored.
                val id = d ?: return Dirty.NONE
                val sid = id.str("sourceId") ?: return Dirty.NONE
                val name = id.str("name")
                // Uma cena/item com esse id ganhou nome novo → o nome dela mudou (rename).
                val renamedShown = name != null && (
                    state.scenes.any { s -> s.ref.id == sid && s.ref.name != name } ||
                    state.scenes.any { s -> s.items.any { it.source.id == sid && it.source.name != name } })

                // An audio rename needs a full audio refresh; otherwise only a changed mute flag
                // is patched in place.
                val a = state.audio.find { it.ref.id == sid }
                if (a != null) {
                    if (name != null && name != a.ref.name) return Dirty.AUDIO
                    val m = id.bool("muted")
                    if (m != null && m != a.muted) publish(StatePatch.Audio(a.copy(muted = m)))
                }
                // A scene refresh is requested only when a shown scene or item name differs from
                // the name in the event.
                return if (renamedShown) Dirty.SCENES else Dirty.NONE
            }
            "SourcesService.sourceAdded", "SourcesService.sourceRemoved" -> return Dirty.AUDIO
            "ScenesService.itemUpdated" -> {
                if (d == null) return Dirty.NONE
                // sceneItemId is preferred, with id as the fallback.
                val sceneId = d.str("sceneId"); val itemId = d.str("sceneItemId") ?: d.str("id")
                // An unknown scene or item means the raw map is stale, so a full scene refresh is
                // requested.
                val items = rawScenes[sceneId] ?: return Dirty.SCENES
                val raw = items.find { it.itemId == itemId }
                    ?: return Dirty.SCENES
                // An event without a visible flag carries nothing handled here.
                val visible = d.bool("visible") ?: return Dirty.NONE
                // Vertical items exist only in rawScenes, so their visibility is updated there by
                // rebuilding the RawItem, and no patch is published.
                if (raw.vertical) {
                    // sceneId cannot be null here, because a null key would have found no items
                    // above.
                    rawScenes = rawScenes + (sceneId!! to items.map { item ->
                        if (item !== raw) item else RawItem(item.itemId, item.sourceId, item.name, visible, item.display, item.resource)
                    })
                    return Dirty.NONE
                }
                // A patch is published when the visibility differs, and also when the item is
                // missing from the protocol scene. itemId is non-null here because it matched a
                // raw item.
                val scene = state.scenes.find { it.ref.id == sceneId } ?: return Dirty.SCENES
                val item = scene.items.find { it.itemId == itemId }
                if (item == null || item.visible != visible) {
                    publish(StatePatch.ItemVisible(scene.ref, itemId!!, visible))
                }
                return Dirty.NONE
            }
            "TransitionsService.studioModeChanged" -> {
                // The data is a bare boolean primitive; anything other than true counts as off.
                val on = (ev.data as? JsonPrimitive)?.content == "true"
                if (on) {
                    // Entering Studio Mode clears the program, consistent with readState, which
                    // reports no program while Studio Mode is on.
                    publish(StatePatch.StudioMode(true), StatePatch.Program(null))
                } else {
                    // Leaving Studio Mode queries the active scene; if that scene is not in the
                    // known list, only StudioMode(false) is published.
                    val cur = (need(s, "ScenesService", "activeSceneId").result as? JsonPrimitive)?.content
                    val progScene = state.scenes.find { it.ref.id == cur }
                    publish(listOfNotNull(StatePatch.StudioMode(false), progScene?.ref?.let { StatePatch.Program(it) }))
                }
                return Dirty.NONE
            }
            "StreamingService.streamingStatusChange" -> {
                outputEvent(false, (ev.data as? JsonPrimitive)?.content)
                return Dirty.NONE
            }
            "StreamingService.recordingStatusChange" -> {
                outputEvent(true, (ev.data as? JsonPrimitive)?.content)
                return Dirty.NONE
            }
            else -> return Dirty.NONE
        }
    }

    // Gives the live duration for an active output; an inactive output keeps its stored elapsedMs.
    private fun elapsed(o: OutputState, since: Long): Long =
        if (o.active) System.currentTimeMillis() - since else o.elapsedMs

    // Switching to ON from RECONNECTING keeps the running timer, while any other switch to ON
    // restarts it at now. OFF and STARTING produce fresh states. STOPPING and RECONNECTING keep
    // the current state with its elapsed time frozen at this moment. Example: with streamSince at
    // 10 000, an active stream that reports reconnecting at 70 000 stores elapsedMs 60 000 and
    // keeps streamSince.
    private fun outputEvent(record: Boolean, status: String?) {
        // A null status, which comes from a non-primitive payload, is ignored.
        status ?: return
        val cur = if (record) state.record else state.stream
        val now = System.currentTimeMillis()
        val since = if (record) recordSince else streamSince
        val next = outputOf(status, record)
        val out = when (next.phase) {
            OutputPhase.ON -> when (cur.phase) {
                // Retomada: mantém o cronômetro contínuo.
                OutputPhase.RECONNECTING -> cur.copy(phase = OutputPhase.ON, elapsedMs = elapsed(cur, since))
                else -> { if (record) recordSince = now else streamSince = now; OutputState(OutputPhase.ON) }
            }
            OutputPhase.OFF -> OutputState()
            OutputPhase.STARTING -> OutputState(OutputPhase.STARTING)
            else -> cur.copy(phase = next.phase, elapsedMs = elapsed(cur, since))
        }
        publish(if (record) StatePatch.Record(out) else StatePatch.Stream(out))
    }

    // Returns the stored state with elapsedMs recomputed at call time for active outputs; inactive
    // outputs keep their stored value.
    override suspend fun snapshot(): StudioState = state.let {
        // Duração calculada na hora que o snapshot é pedido.
        it.copy(stream = it.stream.copy(elapsedMs = elapsed(it.stream, streamSince)),
                record = it.record.copy(elapsedMs = elapsed(it.record, recordSince)))
    }

    // The failure details carry the requested name, not the id.
    private fun sceneNotFound(ref: EngineRef) =
        CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to ref.name))
    private fun sourceNotFound(ref: EngineRef) =
        CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to ref.name))

    // Password changes are handled in any status; every other command needs a live session and
    // READY. The outer timeout is 1500 ms above requestTimeoutMs, so a request's own timeout
    // normally fires first. Exceptions map to fixed failure codes, and code -1 (a response without
    // an error code) becomes ENGINE_NOT_READY.
    override suspend fun execute(cmd: Command): CommandResult {
        if (cmd is Command.SetEnginePassword) return setToken(cmd.password)
        val s = session
        if (s == null || _status.value.state != EngineState.READY)
            return CommandResult.Failed("ENGINE_NOT_READY")
        return try {
            // Teto maior que o da request interna.
            withTimeout(requestTimeoutMs + 1500) { run(s, cmd) }
        } catch (e: TimeoutCancellationException) {
            // Caught ahead of CancellationException, of which it is a subclass; this covers the
            // outer timeout.
            CommandResult.Failed("TIMEOUT")
        } catch (e: CancellationException) {
            throw e
        } catch (e: SlRequestException) {
            if (e.code == -1) CommandResult.Failed("ENGINE_NOT_READY") else CommandResult.Failed("INTERNAL")
        } catch (e: Exception) {
            log.error("comando falhou: ${cmd::class.simpleName}", e)
            CommandResult.Failed("INTERNAL")
        }
    }

    private fun arr(vararg v: JsonPrimitive) = JsonArray(v.toList())

    // Reads state once at entry, so the lookups and checks within one command use the same
    // snapshot even while events arrive.
    private suspend fun run(s: SlSession, cmd: Command): CommandResult {
        val cur = state
        return when (cmd) {
            is Command.SetProgramScene -> {
                // A scene unknown to the current state fails without sending any request.
                val scene = cur.scene(cmd.scene) ?: return sceneNotFound(cmd.scene)
                if (cur.studioMode) {
                    // Setting the program scene is not handled while Studio Mode is on.
                    CommandResult.Failed("PROGRAM_UNKNOWN")
                } else {
                    // A result of false is reported as SCENE_NOT_FOUND; no program patch is
                    // published here, and state follows through sceneSwitched events.
                    val r = req(s, "ScenesService", "makeSceneActive", arr(JsonPrimitive(scene.ref.id)))
                    when {
                        !r.ok -> CommandResult.Failed("INTERNAL")
                        (r.result as? JsonPrimitive)?.content == "false" -> sceneNotFound(cmd.scene)
                        else -> CommandResult.Ok
                    }
                }
            }
            is Command.SetPreviewScene, is Command.Transition -> CommandResult.Failed("NO_PREVIEW")
            is Command.SetStudioMode ->
                // Studio Mode can only be turned off; enabling it is not supported.
                if (cmd.enabled) {
                    CommandResult.Failed("UNSUPPORTED")
                } else if (!cur.studioMode) {
                    // Already off counts as success, and no request is sent.
                    CommandResult.Ok
                } else {
                    val r = req(s, "TransitionsService", "disableStudioMode")
                    if (r.ok) CommandResult.Ok else CommandResult.Failed("INTERNAL")
                }
            is Command.SetVolume -> {
                val ch = cur.channel(cmd.source) ?: return sourceNotFound(cmd.source)
                // The clamped position is published as soon as the request succeeds, before any
                // poll confirms it.
                val v = cmd.position.coerceIn(0f, 1f)
                val r = req(s, audioResource(ch), "setDeflection", arr(JsonPrimitive(v.toDouble())))
                if (!r.ok) {
                    CommandResult.Failed("INTERNAL")
                } else {
                    publish(StatePatch.Audio(ch.copy(position = v)))
                    CommandResult.Ok
                }
            }
            is Command.SetMute -> {
                val ch = cur.channel(cmd.source) ?: return sourceNotFound(cmd.source)
                // Mute is not published here; state follows through sourceUpdated events or the
                // next poll.
                val r = req(s, audioResource(ch), "setMuted", arr(JsonPrimitive(cmd.muted)))
                if (r.ok) CommandResult.Ok else CommandResult.Failed("INTERNAL")
            }
            is Command.SetItemVisible -> {
                val scene = cur.scene(cmd.scene) ?: return sceneNotFound(cmd.scene)
                // Takes the first protocol item whose source matches the ref, then toggles the raw
                // nodes with that source id, including vertical ones hidden from the protocol
                // layer.
                val item = scene.items.firstOrNull { it.source.matches(cmd.source) } ?: return sourceNotFound(cmd.source)
                // A source can appear as several nodes in a scene; every one of them is toggled.
                val nodes = rawScenes[scene.ref.id].orEmpty().filter { it.sourceId == item.source.id }
                if (nodes.isEmpty()) {
                    return sourceNotFound(cmd.source)
                }
                // Every node is attempted even after a failure, and any single failure makes the
                // result INTERNAL.
                var failed = false
                for (n in nodes) {
                    val r = req(s, n.resource, "setVisibility", arr(JsonPrimitive(cmd.visible)))
                    if (!r.ok) {
                        failed = true
                    }
                }
                if (failed) CommandResult.Failed("INTERNAL") else CommandResult.Ok
            }
            // Start and stop both map to Streamlabs toggles; output() checks the current phase so
            // that a toggle moves in the requested direction.
            Command.StartStream -> output(s, cur.stream, true, false)
            Command.StopStream -> output(s, cur.stream, false, false)
            Command.StartRecord -> output(s, cur.record, true, true)
            Command.StopRecord -> output(s, cur.record, false, true)
            Command.PauseRecord, Command.ResumeRecord -> CommandResult.Failed("UNSUPPORTED")
            is Command.SetEnginePassword -> setToken(cmd.password)
        }
    }

    // Falls back to an AudioSource["id"] string when the source has no stored resource.
    private fun audioResource(ch: AudioChannel): String = audioRes[ch.ref.id] ?: "AudioSource[\"${ch.ref.id}\"]"

    // Refuses while the output is in a transitional phase, treats a request for the current state
    // as done, and otherwise toggles. When the response carries a promise id, it waits up to 1000
    // ms; only an explicit rejection fails, and a null result counts as Ok.
    private suspend fun output(s: SlSession, cur: OutputState, start: Boolean, record: Boolean): CommandResult {
        if (cur.phase == OutputPhase.STARTING || cur.phase == OutputPhase.STOPPING) return CommandResult.Failed("BUSY")
        if (start == cur.active) return CommandResult.Ok
        val r = req(s, "StreamingService", if (record) "toggleRecording" else "toggleStreaming")
        if (!r.ok) return CommandResult.Failed("INTERNAL")
        val pid = r.promiseId ?: return CommandResult.Ok
        val p = s.awaitPromise(pid, timeoutMs = 1_000)
        return if (p != null && p.rejected) CommandResult.Failed("INTERNAL") else CommandResult.Ok
    }

    private suspend fun setToken(token: String?): CommandResult {
        // When already READY, the token is not applied, and Ok is returned without reconnecting.
        if (_status.value.state == EngineState.READY) return CommandResult.Ok
        tokenOverride = token
        // Reset to CONNECTING first, so the wait below ignores the previous terminal status.
        _status.value = EngineStatus(EngineState.CONNECTING)
        // Wakes runLoop from an AUTH park or a backoff wait; closing the session ends a live
        // attempt, so the next attempt uses the new token.
        wake.trySend(Unit)
        session?.close()
        // Waits for the first terminal state after the reset to CONNECTING, bounded by
        // requestTimeoutMs (3000 ms by default).
        val end = withTimeoutOrNull(requestTimeoutMs) {
            _status.first { it.isTokenSettled }
        }
        // Example: a wrong token makes connectOnce return AUTH and runLoop set NEEDS_CREDENTIALS.
        // This then clears the override, so settings().token applies again, and returns
        // WRONG_PASSWORD.
        return when (end?.state) {
            null -> CommandResult.Failed("TIMEOUT")
            EngineState.READY -> CommandResult.Ok
            EngineState.NEEDS_CREDENTIALS -> { tokenOverride = null; CommandResult.Failed("WRONG_PASSWORD") }
            else -> CommandResult.Failed("ENGINE_NOT_READY")
        }
    }

    // Scene screenshots are not supported; always returns null.
    override suspend fun screenshot(scene: EngineRef, width: Int, height: Int): ByteArray? = null

    // A plain class, so equality is by identity; handle relies on this when it uses !== to replace
    // a single item.
    private class RawItem(val itemId: String, val sourceId: String, val name: String, val visible: Boolean, val display: String?, val resource: String) {
        val vertical: Boolean get() = display == "vertical"
    }
    // Destructured by the callers of readState as state, raw scenes and the audio resource map.
    private data class Read(val state: StudioState, val raw: Map<String, List<RawItem>>, val audioRes: Map<String, String>)
}
