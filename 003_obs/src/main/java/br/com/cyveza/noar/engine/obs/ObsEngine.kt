package br.com.cyveza.noar.engine.obs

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
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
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
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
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
    private val client = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)          // um host alcançável, mas sem o OBS: falha rápido
        .readTimeout(0, TimeUnit.MILLISECONDS)        // sem limite de leitura: a sessão fica aberta indefinidamente
        .pingInterval(10, TimeUnit.SECONDS)           // ping próprio do protocolo WS – derruba conexão meio-morta
        .build()

    // ---- estado -------------------------------------------------------------------------------

    @Volatile private var state = StudioState()
    // Início do stream/gravação.
    private var streamSince = 0L
    private var recordSince = 0L
    // The version text starts out empty until the session reports one.
    private val _info = MutableStateFlow(EngineInfo(EngineKind.OBS, ""))
    // The status starts at CONNECTING, so observers see that state before the first connection
    // attempt finishes.
    private val _status = MutableStateFlow(EngineStatus(EngineState.CONNECTING))
    // studioMode is read from the current state, so the capabilities must be rebuilt whenever the
    // studio mode changes.
    private val _caps = MutableStateFlow(caps())
    // 256 de folga: uma rajada de patches cabe inteira no buffer.
    private val _events = MutableSharedFlow<List<StatePatch>>(extraBufferCapacity = 256)
    // DROP_OLDEST: um leitor lento de meters nunca trava a sessão.
    private val _meters = MutableSharedFlow<List<MeterLevel>>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val info: StateFlow<EngineInfo> = _info.asStateFlow()
    override val status: StateFlow<EngineStatus> = _status.asStateFlow()
    override val capabilities: StateFlow<Capabilities> = _caps.asStateFlow()
    override val events: SharedFlow<List<StatePatch>> = _events.asSharedFlow()

    private fun caps() = Capabilities(
        multiPreview = true,
        studioMode = state.studioMode,
        audioMixer = true,
        meters = true,
        faders = true,
        faderCurve = FaderScale.CUBIC,
        transition = true,
        triggers = true,
    )

    // This overload just wraps the arguments in a list for the list version of publish.
    private fun publish(vararg patches: StatePatch) = publish(patches.toList())

    @Volatile private var session: ObsSession? = null
    @Volatile private var passwordOverride: String? = null
    // A conflated channel holds at most one pending signal, so several wake-ups before the loop
    // reads them cause only one run.
    private val wake = Channel<Unit>(Channel.CONFLATED)   // pedidos pendentes colapsam em um só
    private var loop: Job? = null

    // ---- pré-visualização ---------------------------------------------------------------------

    // Serializa as operações de cena.
    private val sceneLock = Mutex()
    // These fields are volatile because they are written and read from different coroutines on the
    // IO dispatcher without holding sceneLock.
    @Volatile private var previewWaiter: kotlinx.coroutines.CompletableDeferred<Unit>? = null
    @Volatile private var suppressProgram = false
    @Volatile private var studioOff: kotlinx.coroutines.CompletableDeferred<Unit>? = null
    @Volatile private var ignoreTransitionChange = false

    // ---- meters -------------------------------------------------------------------------------

    private val meterSubs = AtomicInteger(0)   // contagem de coletores `meters`

    // Each collector raises the subscriber count and refreshes the event subscription before it
    // starts reading, and undoes both in finally, so the meter events are requested only while at
    // least one collector is active, including when the collector is cancelled.
    override val meters: Flow<List<MeterLevel>> = flow { meterSubs.incrementAndGet(); pushSubscriptions(); try { _meters.collect { emit(it) } } finally { meterSubs.decrementAndGet(); pushSubscriptions() } }
        .conflate()   // colapsa rajadas para coletores lentos

    // ---- telemetria ---------------------------------------------------------------------------

    // Consulta estatísticas e estado do stream a cada segundo enquanto a sessão está pronta.
    val telemetry: Flow<ObsStats> = flow {
        // The loop never ends by itself; it stops only when the collector is cancelled. While the
        // session is absent or not READY it only waits, so nothing is emitted.
        while (true) {
            val s = session
            if (s != null && _status.value.state == EngineState.READY) {
                // A failed or timed-out batch becomes null and skips that tick, so one bad reply
                // never ends the telemetry flow.
                val r = runCatching {
                    s.batch(
                        listOf(
                            "GetStats" to null,
                            "GetStreamStatus" to null,
                        ),
                        requestTimeoutMs,
                    )
                }.getOrNull()
                // An emission needs the GetStats reply; without it the tick emits nothing. Missing
                // numeric fields fall back to zero.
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
            // The one-second wait runs after the request, so the real period is one second plus
            // the batch time, which can reach requestTimeoutMs.
            delay(1_000)
        }
    }

    // These values are bit flags, so a subscription can add them together, for example LOW_VOLUME
    // + METERS = 67583 to include the meters.
    private companion object {
        const val LOW_VOLUME = 2047   // EventSubscription: todos os eventos de baixo volume
        const val METERS = 65536      // EventSubscription: InputVolumeMeters
    }
}
