package br.com.cyveza.noar.engine.obs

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
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.slf4j.Logger

class ObsEngine(
    private val requestTimeoutMs: Long,
    private val log: Logger,
) : BroadcastEngine {

    @Volatile
    private var state = StudioState()
    // instante (ms) em que cada saída começou a contar; base para elapsed()
    private var streamSince = 0L
    private var recordSince = 0L
    private val _status = MutableStateFlow(
        EngineStatus(connected = false, authenticated = false, state = EngineState.OFFLINE)
    )

    @Volatile
    private var session: ObsSession? = null

    private fun outputEvent(record: Boolean, d: JsonObject) {
        val cur = if (record) state.record else state.stream
        val now = System.currentTimeMillis()
        val since = if (record) recordSince else streamSince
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
        publish(if (record) StatePatch.Record(next) else StatePatch.Stream(next))
    }

    private fun setSince(record: Boolean, v: Long) {
        if (record) recordSince = v else streamSince = v
    }

    /**
     * Elapsed times are recomputed at read time, since the stored state only holds the value
     * frozen at the last transition.
     */
    override suspend fun snapshot(): StudioState {
        val s = state
        return s.copy(
            stream = s.stream.copy(elapsedMs = elapsed(s.stream, streamSince)),
            record = s.record.copy(elapsedMs = elapsed(s.record, recordSince)),
        )
    }

    private fun idOf(ref: EngineRef, uuidKey: String, nameKey: String): JsonObject = buildJsonObject {
        // The id takes precedence; the name is sent only when no id is present.
        if (ref.id != null) put(uuidKey, ref.id) else put(nameKey, ref.name)
    }

    private fun sceneNotFound(ref: EngineRef): CommandResult.Failed =
        CommandResult.Failed("SCENE_NOT_FOUND", mapOf("name" to ref.name))

    private fun sourceNotFound(ref: EngineRef): CommandResult.Failed =
        CommandResult.Failed("SOURCE_NOT_FOUND", mapOf("name" to ref.name))

    override suspend fun execute(cmd: Command): CommandResult {
        // The password can be set while offline, so it skips the session and readiness checks.
        if (cmd is Command.SetEnginePassword) return setPassword(cmd.password)
        val s = session
        if (s == null || _status.value.state != EngineState.READY) return CommandResult.Failed("ENGINE_NOT_READY")
        return try {
            // The extra 500 ms leaves room for the session's own request timeout to report first;
            // only if that fails to fire does this outer limit turn the call into TIMEOUT.
            withTimeout(requestTimeoutMs + 500) { run(s, cmd) }
        } catch (_: TimeoutCancellationException) {
            CommandResult.Failed("TIMEOUT")
        } catch (e: CancellationException) {
            throw e
        } catch (e: ObsRequestException) {
            // Code -1 is read as the session having no live connection, so the caller sees
            // ENGINE_NOT_READY rather than an internal error.
            if (e.code == -1) CommandResult.Failed("ENGINE_NOT_READY") else CommandResult.Failed("INTERNAL")
        } catch (e: Exception) {
            log.error("comando falhou: ${cmd::class.simpleName}", e); CommandResult.Failed("INTERNAL")
        }
    }

    private fun result(r: ObsResponse, notFound: CommandResult.Failed): CommandResult = when {
        r.ok -> CommandResult.Ok
        r.code == 600 -> notFound
        r.code == 506 -> CommandResult.Failed("NO_PREVIEW")
        else -> CommandResult.Failed("INTERNAL")
    }

}
