/*
 * Keeps the host's copy of the studio state and engine config, updates it from engine patch events
 * and full snapshots, and sends each change to every connected tablet session. start launches
 * collectors: patch lists go to onPatches, and a READY status or an engine info change triggers
 * resync, which reloads the snapshot and the saved config and reconciles the two. Each session's
 * Subscription decides whether the meter and thumbnail loops run, and updateSubscriptions starts
 * or cancels those jobs. Commands run under a 3-second timeout. Config edits are reconciled
 * against the current state, saved, then broadcast, and broadcasts happen after the mutex is
 * released.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.engine.fake.FakeEngine
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.Message
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.apply
import br.com.cyveza.noar.protocol.Reconciler
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.slf4j.LoggerFactory

/**
 * O "app" da central: dono da cópia autoritativa de [StudioState], da
 * [EngineConfig] reconciliada, e a ponte com a [BroadcastEngine].
 */
class StudioStore(
    private val engine: BroadcastEngine,
    private val storage: Storage,
    private val scope: CoroutineScope,
) {
    private val log = LoggerFactory.getLogger("StudioStore")
    /**
     * Taken by resync, onPatches, welcome and updateConfig around reads and writes of state,
     * streamAt, recordAt and config.
     */
    private val mutex = Mutex()

    private var state: StudioState = StudioState()
    /**
     * Instant at which the stream or record output was last replaced. liveState adds the time
     * since then to elapsedMs; for example, elapsedMs 10000 with streamAt five seconds ago yields
     * 15000.
     */
    private var streamAt: Long = 0L
    private var recordAt: Long = 0L
    private var config: EngineConfig = EngineConfig()

    /** Sessões conectadas e o que cada uma assina. */
    private val sessions = ConcurrentHashMap<TabletSession, Subscription>()

    // deviceIds das sessões conectadas.
    private val _connected = MutableStateFlow<List<String>>(emptyList())
    /**
     * Rebuilt from the session keys on every attach and detach, so a device with two sessions
     * appears twice.
     */
    val connected: StateFlow<List<String>> = _connected.asStateFlow()

    /**
     * These getters read the engine's flows on each access instead of caching them.
     */
    val info: StateFlow<EngineInfo> get() = engine.info
    val status: StateFlow<EngineStatus> get() = engine.status
    val capabilities: StateFlow<Capabilities> get() = engine.capabilities

    /**
     * Both jobs are created and cancelled only in updateSubscriptions.
     */
    private var metersJob: Job? = null
    private var thumbsJob: Job? = null

    // Miniaturas que falharam (chave → instante da primeira falha). Loga só a
    // primeira falha de cada uma.
    private val thumbFailing = ConcurrentHashMap<String, Long>()

    /**
     * Each call starts the engine and launches four new collectors, so it is meant to run once,
     * before tablets attach.
     */
    suspend fun start() {
        engine.start()
        scope.launch {
            engine.events.collect { onPatches(it) }
        }
        scope.launch {
            // StateFlow delivers its current value to a new collector, so an engine that is
            // already READY triggers a resync straight away. StatusChanged goes out after that
            // resync's EngineChanged.
            engine.status.collect { st ->
                // Ao ficar READY, ressincroniza o estado completo.
                if (st.state == EngineState.READY) resync()
                broadcast(Message.StatusChanged(st))
            }
        }
        scope.launch {
            // drop(1) skips the value replayed on subscription, so only later capability changes
            // are broadcast.
            engine.capabilities.drop(1).distinctUntilChanged().collect {
                broadcast(Message.CapabilitiesChanged(it))
            }
        }
        scope.launch {
            engine.info.drop(1).distinctUntilChanged().collect {
                // Troca de engine/simulador zera o snapshot; refaz state+config.
                resync()
            }
        }
    }

    private suspend fun resync() {
        // If the snapshot fails, the failure is logged and the method returns, keeping the
        // previous state and config and sending nothing.
        val snap = try {
            engine.snapshot()
        } catch (e: Throwable) {
            log.warn("snapshot falhou", e); return
        }
        mutex.withLock {
            val i = engine.info.value
            state = snap
            // Both timers restart at now because the snapshot's elapsedMs is taken as current.
            val now = System.currentTimeMillis()
            streamAt = now
            recordAt = now
            val fake = engine as? FakeEngine
            // A config salva deste engine (localizada, no simulador); sem uma
            // salva, a de exemplo do simulador ou a padrão.
            val saved = storage.loadConfig(i.kind, i.simulated)
                ?.let { s -> fake?.localizeConfig(s) ?: s }
                ?: (if (fake != null) fake.sampleConfig() else EngineConfig())
            // The reconciled result is written back, so storage holds the form matched to this
            // snapshot.
            config = Reconciler.reconcile(saved, state).config
            storage.saveConfig(i.kind, i.simulated, config)
        }
        // Avisa todos os tablets do engine (re)carregado.
        broadcast(Message.EngineChanged(
            engine = engine.info.value,
            capabilities = engine.capabilities.value,
            state = liveState(),
            config = config))
    }

    /**
     * Troca o idioma do engine simulado e, se mudou, ressincroniza estado e
     * configuração.
     */
    suspend fun setSimulatedLanguage(tag: String?) {
        val fake = engine as? FakeEngine ?: return
        // When setLanguage returns false, nothing changes and no resync happens.
        if (!fake.setLanguage(tag)) return
        log.info("Idioma do simulador: ${fake.language}")
        resync()
    }

    private suspend fun onPatches(patches: List<StatePatch>) {
        // Results are gathered under the lock and sent after it is released, so slow sessions
        // never hold the mutex.
        var notices: List<Message> = emptyList()
        var newConfig: EngineConfig? = null
        mutex.withLock {
            state = state.apply(patches)
            val now = System.currentTimeMillis()
            // Only the output that received a patch gets its timer reset; the other keeps its
            // offset.
            if (patches.any { it is StatePatch.Stream }) streamAt = now
            if (patches.any { it is StatePatch.Record }) recordAt = now
            // Reconcile reativo só quando a lista de cenas ou de áudio mudou.
            if (patches.any { it is StatePatch.Scenes || it is StatePatch.AudioList }) {
                val r = Reconciler.reconcile(config, state)
                // The config is saved and ConfigChanged is sent only when reconciliation actually
                // altered it, but NEW_SCENE notices are built from newScenes in either case.
                if (r.config != config) {
                    config = r.config
                    val i = engine.info.value
                    storage.saveConfig(i.kind, i.simulated, config)
                    newConfig = config
                }
                notices = r.newScenes.map { Message.Notice("NEW_SCENE", mapOf("name" to it.name)) }
            }
        }
        // Tablets get the patch first, then any new config, then the scene notices.
        broadcast(Message.Patch(patches))
        newConfig?.let { broadcast(Message.ConfigChanged(it)) }
        notices.forEach { broadcast(it) }
    }

    /** Estado com os timers das saídas ativas avançados até agora. */
    private fun liveState(): StudioState {
        val now = System.currentTimeMillis()
        return state.copy(
            stream = advanceElapsed(now, state.stream, streamAt),
            record = advanceElapsed(now, state.record, recordAt))
    }

    /**
     * Builds the snapshot under the lock so the state and config in the Welcome belong together.
     */
    suspend fun welcome(hostId: String, hostName: String, hostVersion: String) =
        mutex.withLock {
            Message.Welcome(
                hostId = hostId, hostName = hostName, hostVersion = hostVersion,
                engine = engine.info.value,
                status = engine.status.value,
                capabilities = engine.capabilities.value,
                state = liveState(),
                config = config)
        }

    fun attach(s: TabletSession) {
        // A new session starts with a default Subscription. The loops are re-evaluated only in
        // subscribe and detach.
        sessions[s] = Subscription()
        _connected.value = sessions.keys.map { it.deviceId }
    }

    fun detach(s: TabletSession) {
        sessions.remove(s)
        _connected.value = sessions.keys.map { it.deviceId }
        // Re-evaluating here stops the meter or thumbnail loop once its last subscriber leaves.
        updateSubscriptions()
    }

    fun subscribe(s: TabletSession, sub: Subscription) {
        sessions[s] = sub
        updateSubscriptions()
    }

    private fun broadcast(msg: Message) {
        for (s in sessions.keys) s.send(msg)
    }

    // Liga/desliga os laços de medidores e miniaturas sob demanda.
    @Synchronized
    private fun updateSubscriptions() {
        val wantMeters = sessions.values.any { it.meters }
        if (wantMeters) {
            // The loop starts only if no job is active, and each levels message goes only to
            // sessions whose subscription wants meters.
            if (metersJob?.isActive != true) metersJob = scope.launch {
                engine.meters.collect { levels ->
                    val msg = Message.Meters(levels)
                    for ((s, sub) in sessions) if (sub.meters) s.sendMeters(msg)
                }
            }
        } else { metersJob?.cancel(); metersJob = null }

        // The rate is the highest among all sessions, and 0 when no sessions are connected.
        val fps = sessions.values.maxOfOrNull { it.thumbnailsFps } ?: 0
        if (fps > 0) {
            if (thumbsJob?.isActive != true) thumbsJob = scope.launch { thumbnailLoop() }
        } else if (fps == 0) { thumbsJob?.cancel(); thumbsJob = null }
    }

    private suspend fun thumbnailLoop() {
        // The loop re-reads the highest fps on each pass and ends itself once it reaches 0.
        while (scope.isActive) {
            val fps = sessions.values.maxOfOrNull { it.thumbnailsFps } ?: 0
            if (fps <= 0) break
            val t0 = System.currentTimeMillis()
            if (engine.capabilities.value.thumbnails) {
                // Program and preview are deduplicated by key, so a scene shown in both is
                // captured once.
                val refs = listOfNotNull(state.program, state.preview).distinctBy { it.key }
                for (ref in refs) {
                    val shot = runCatching { engine.screenshot(ref, 480, 270) }
                    val jpg = shot.getOrNull()
                    if (jpg == null) {
                        // putIfAbsent returns null only on the first failure for a key, so each
                        // outage logs a single warning.
                        if (thumbFailing.putIfAbsent(ref.key, System.currentTimeMillis()) == null)
                            log.warn("Miniatura de '${ref.name}' falhou: ${shot.exceptionOrNull()?.javaClass?.simpleName ?: "sem imagem"}")
                        continue
                    }
                    // A success clears the failure mark and logs how long the key had been
                    // failing.
                    thumbFailing.remove(ref.key)?.let {
                        log.info("Miniatura de '${ref.name}' voltou depois de ${System.currentTimeMillis() - it} ms")
                    }
                    // Frame binário: [um byte-tipo][um byte do tamanho da chave]
                    // [chave UTF-8][bytes JPEG].
                    val key = ref.key.toByteArray()
                    // With a 5-byte key and a 1000-byte JPEG, the frame is 1007 bytes: header at
                    // 0–1, key at 2–6, JPEG from 7.
                    val frame = ByteArray(2 + key.size + jpg.size)
                    frame[0] = 1
                    frame[1] = key.size.toByte()
                    System.arraycopy(key, 0, frame, 2, key.size)
                    System.arraycopy(jpg, 0, frame, 2 + key.size, jpg.size)
                    for ((s, sub) in sessions) if (sub.thumbnailsFps > 0) s.sendBinary(frame)
                }
            }
            val elapsed = System.currentTimeMillis() - t0
            // The wait targets one period of 1000/fps ms minus the capture time, with a 50 ms
            // floor. At fps 5 the period is 200 ms, so 120 ms of work gives an 80 ms wait and 300
            // ms of work gives 50 ms.
            delay(maxOf(1000L / fps - elapsed, 50L))
        }
    }

    suspend fun execute(cmd: Command): CommandResult = try {
        withTimeout(3000) { engine.execute(cmd) }
    } catch (e: TimeoutCancellationException) {
        // Limite de 3s por comando: não deixa um engine pendurado segurar o
        // canal de comandos do tablet.
        CommandResult.Failed("TIMEOUT")
    } catch (e: Exception) {
        // Any other exception is logged with the command and reported as INTERNAL instead of
        // propagating to the caller.
        log.error("comando falhou: $cmd", e)
        CommandResult.Failed("INTERNAL")
    }

    suspend fun updateConfig(c: EngineConfig) {
        val saved = mutex.withLock {
            // The incoming config is reconciled against the current state, and the broadcast
            // carries the reconciled copy rather than the caller's.
            config = Reconciler.reconcile(c, state).config
            val i = engine.info.value
            storage.saveConfig(i.kind, i.simulated, config)
            config
        }
        broadcast(Message.ConfigChanged(saved))
    }

    /** Fecha, via [close], todas as sessões do dispositivo. */
    fun disconnectDevice(deviceId: String, close: (TabletSession) -> Unit) {
        // filter copies the matching keys into a list first, so close may detach sessions without
        // disturbing this iteration.
        sessions.keys.filter { it.deviceId == deviceId }.forEach(close)
    }

    /**
     * Outputs that are inactive or paused are returned unchanged; only running ones advance by now
     * minus at.
     */
    private fun advanceElapsed(now: Long, o: OutputState, at: Long) =
        if (o.active && !o.paused) o.copy(elapsedMs = o.elapsedMs + (now - at)) else o

}
