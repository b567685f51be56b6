package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class StreamlabsEngine(
    private val scope: CoroutineScope,
    private val tokenStore: TokenStore,
    private val requestTimeoutMs: Long = 4000L,
    private val baseUrl: String = SLOBS_URL,
    private val sessionFactory: (TokenStore, String, CoroutineScope, Long) -> SlSession =
        { ts, url, sc, to -> SlSession(ts, url, sc, to) },
) : BroadcastEngine {

    private val log: Logger = LoggerFactory.getLogger(StreamlabsEngine::class.java)
    private val _status = MutableStateFlow(EngineStatus(EngineState.DISCONNECTED))
    override val status: StateFlow<EngineStatus> = _status

    @Volatile private var state: StudioState = empty(EngineInfo("streamlabs", "unknown"))
    @Volatile private var session: SlSession? = null
    // Cronômetros de duração locais.
    private var streamSince = 0L
    private var recordSince = 0L

    private fun outputEvent(record: Boolean, status: String?) {
        // A null status is ignored and nothing is published.
        status ?: return
        val cur = if (record) state.record else state.stream
        val now = System.currentTimeMillis()
        val since = if (record) recordSince else streamSince
        val next = outputOf(status, record)
        val out = when (next.phase) {
            OutputPhase.ON -> when (cur.phase) {
                // Retomada: mantém o cronômetro contínuo.
                OutputPhase.RECONNECTING -> cur.copy(phase = OutputPhase.ON, since = elapsed(cur, since))
                else -> { if (record) recordSince = now else streamSince = now; OutputState(OutputPhase.ON) }
            }
            // OFF resets the output to its default state, while the stored start time stays until
            // the next ON.
            OutputPhase.OFF -> OutputState()
            OutputPhase.STARTING -> OutputState(OutputPhase.STARTING)
            else -> cur.copy(phase = next.phase, since = elapsed(cur, since))
        }
        publish(if (record) StatePatch.Record(out) else StatePatch.Stream(out))
    }

    // The stored state keeps the start time, so the duration is recomputed from it each time this
    // is read.
    override suspend fun snapshot(): StudioState = state.let {
        // Duração calculada na hora que o snapshot é pedido.
        it.copy(stream = it.stream.copy(since = elapsed(it.stream, streamSince)),
                record = it.record.copy(since = elapsed(it.record, recordSince)))
    }

    private fun sceneNotFound(ref: EngineRef) =
        CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to ref.name))
    private fun sourceNotFound(ref: EngineRef) =
        CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to ref.name))

    override suspend fun execute(cmd: Command): CommandResult {
        if (cmd is Command.SetEnginePassword) return setToken(cmd.password)
        val s = session
        // Commands are refused unless a session exists and the status is READY; only the password
        // command is allowed before that.
        if (s == null || _status.value.state != EngineState.READY)
            return CommandResult.Failed("ENGINE_NOT_READY")
        return try {
            // Teto maior que o da request interna.
            withTimeout(requestTimeoutMs + 1500) { run(s, cmd) }
        } catch (e: TimeoutCancellationException) {
            CommandResult.Failed("TIMEOUT")
        } catch (e: CancellationException) {
            throw e
        } catch (e: SlRequestException) {
            // A code of -1 is reported as ENGINE_NOT_READY and every other request error as
            // INTERNAL.
            if (e.code == -1) CommandResult.Failed("ENGINE_NOT_READY") else CommandResult.Failed("INTERNAL")
        } catch (e: Exception) {
            log.error("comando falhou: ${cmd::class.simpleName}", e)
            CommandResult.Failed("INTERNAL")
        }
    }

    private fun arr(vararg v: JsonPrimitive) = JsonArray(v.toList())
}
