package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StudioState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

class StreamlabsEngine(
    override val id: String,
    private val source: TokenSource,
    private val factory: HttpClientFactory = OkHttpClientFactory(),
    private val backoff: List<Long> = listOf(1_000, 2_000, 5_000, 10_000, 10_000),
    private val requestTimeoutMs: Long = 5_000,
) : BroadcastEngine {

    private val _status = MutableStateFlow(EngineStatus(EngineState.CONNECTING))
    @Volatile private var state: StudioState =
        StudioState(emptyList(), OutputState(OutputPhase.OFF, null), OutputState(OutputPhase.OFF, null), null)

    @Volatile private var tokenOverride: String? = null
    // audio-source resource per channel ref id → Streamlabs resource name.
    @Volatile private var audioRes: Map<String, String> = emptyMap()
    private val dirty = AtomicBoolean(false)
    @Volatile private var session: SlSession? = null
    private val scope = CoroutineScope(SupervisorJob())
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /**
     * Channels without a mapped resource fall back to a name built from the ref id.
     */
    private fun audioResource(ch: AudioChannel): String = audioRes[ch.ref.id] ?: "AudioSource[\"${ch.ref.id}\"]"

    private suspend fun output(s: SlSession, cur: OutputState, start: Boolean, record: Boolean): CommandResult {
        // A toggle issued mid-transition could invert the pending change, so any STARTING or
        // STOPPING phase is refused as busy.
        if (cur.phase == OutputPhase.STARTING || cur.phase == OutputPhase.STOPPING) return CommandResult.Failed("BUSY")
        // The service only offers toggles, so calling one when the output already matches the
        // request would undo it; this check keeps the command idempotent.
        if (start == cur.active) return CommandResult.Ok
        val r = req(s, "StreamingService", if (record) "toggleRecording" else "toggleStreaming")
        if (!r.ok) return CommandResult.Failed("INTERNAL")
        // No promise id means the call finished synchronously and succeeded.
        val pid = r.promiseId ?: return CommandResult.Ok
        // A promise that does not settle within one second counts as success; only an explicit
        // rejection fails the command.
        val p = s.awaitPromise(pid, timeoutMs = 1_000)
        return if (p != null && p.rejected) CommandResult.Failed("INTERNAL") else CommandResult.Ok
    }

    private suspend fun setToken(token: String?): CommandResult {
        // An engine already READY ignores a new token and reports success.
        if (_status.value.state == EngineState.READY) return CommandResult.Ok
        tokenOverride = token
        _status.value = EngineStatus(EngineState.CONNECTING)
        wake.trySend(Unit)
        // Closing the live session makes the connection loop reconnect with the new token; wake is
        // signalled first so a loop waiting between retries starts at once.
        session?.close()
        // Waits for the first terminal state after the reset to CONNECTING, bounded by
        // requestTimeoutMs (5000 ms by default).
        val end = withTimeoutOrNull(requestTimeoutMs) {
            _status.first { it.state == EngineState.READY || it.state == EngineState.NEEDS_CREDENTIALS || it.state == EngineState.UNREACHABLE }
        }
        return when (end?.state) {
            null -> CommandResult.Failed("TIMEOUT")
            EngineState.READY -> CommandResult.Ok
            // A rejected token is dropped so later reconnects do not keep retrying it.
            EngineState.NEEDS_CREDENTIALS -> { tokenOverride = null; CommandResult.Failed("WRONG_PASSWORD") }
            else -> CommandResult.Failed("ENGINE_NOT_READY")
        }
    }

    // Scene screenshots are not supported; always returns null.
    override suspend fun screenshot(scene: EngineRef, width: Int, height: Int): ByteArray? = null

    private enum class Dirty { NONE, SCENES, AUDIO }
    private enum class Outcome { CLOSED, UNREACHABLE, AUTH }
    private class RawItem(val itemId: String, val sourceId: String, val name: String, val visible: Boolean, val display: String?, val resource: String) {
        val vertical: Boolean get() = display == "vertical"
    }
    private data class Read(val state: StudioState, val raw: Map<String, List<RawItem>>, val audioRes: Map<String, String>)
}
