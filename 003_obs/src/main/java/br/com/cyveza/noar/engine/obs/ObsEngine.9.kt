package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.FaderCurve
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ObsEngine : BroadcastEngine {
    @Volatile
    private var state: StudioState

    @Volatile
    private var session: ObsSession? = null

    // Serializes preview changes and transitions, so that a SetCurrentPreviewScene
    // request plus its 500 ms wait cannot interleave with another preview change or
    // a transition.
    private val sceneLock = Mutex()
    @Volatile
    private var previewWaiter: CompletableDeferred<Unit>? = null

    // Set while studio mode is being turned off; run waits (bounded) on studioOff
    // before clearing both.
    @Volatile
    private var suppressProgram = false
    @Volatile
    private var studioOff: CompletableDeferred<Unit>? = null

    /**
     * Sends one command over the given session and maps the OBS reply to a
     * CommandResult.
     */
    private suspend fun run(s: ObsSession, cmd: Command): CommandResult {
        // One snapshot of state is read up front; every check below sees the same studio mode,
        // channels and outputs even if state is replaced meanwhile.
        val st = state
        return when (cmd) {
            is Command.SetProgramScene -> result(
                req(s, "SetCurrentProgramScene", idOf(cmd.scene, "sceneUuid", "sceneName")),
                sceneNotFound(cmd.scene))
            is Command.SetPreviewScene -> {
                if (!st.studioMode) return CommandResult.Failed("NO_PREVIEW")
                sceneLock.withLock {
                    // The waiter is published before the request goes out, so a preview-change
                    // event that arrives ahead of the reply still completes it.
                    val waiter = CompletableDeferred<Unit>().also { previewWaiter = it }
                    try {
                        val r = result(
                            req(s, "SetCurrentPreviewScene", idOf(cmd.scene, "sceneUuid", "sceneName")),
                            sceneNotFound(cmd.scene))
                        // Ack only after the preview change has been observed. Bounded:
                        // a dropped event must not hang the ack.
                        if (r is CommandResult.Ok) withTimeoutOrNull(500) { waiter.await() }
                        r
                    } finally { previewWaiter = null }
                }
            }
            is Command.Transition -> {
                if (!st.studioMode) return CommandResult.Failed("NO_PREVIEW")
                // Transitions share the lock with preview changes, so a transition never fires
                // while a preview change is still waiting for its event.
                sceneLock.withLock {
                    if (cmd.cut) cut(s)
                    else result(req(s, "TriggerStudioModeTransition"), sceneNotFound(EngineRef(null, "")))
                }
            }
            is Command.SetStudioMode -> {
                // The guard is raised before the request is sent, so program changes triggered by
                // leaving studio mode are already suppressed when they arrive.
                if (!cmd.enabled && st.studioMode) {
                    suppressProgram = true
                    studioOff = CompletableDeferred()
                }
                val r = result(
                    req(s, "SetStudioModeEnabled", buildJsonObject { put("studioModeEnabled", cmd.enabled) }),
                    sceneNotFound(EngineRef(null, "")))
                // Only a call that began turning studio mode off has set the guard; every other
                // SetStudioMode result returns here without waiting.
                if (!suppressProgram) return r
                // Wait (bounded) for studioOff before clearing the guard.
                if (r is CommandResult.Ok) withTimeoutOrNull(1_000) { studioOff?.await() }
                suppressProgram = false
                studioOff = null
                r
            }
            is Command.SetVolume -> {
                // Unknown channels fail locally as source-not-found before any request is made.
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
                val sc = st.scene(cmd.scene) ?: return sceneNotFound(cmd.scene)
                val item = sc.items.firstOrNull { it.source.matches(cmd.source) }
                    ?: return sourceNotFound(cmd.source)
                val data = buildJsonObject {
                    // The scene is addressed by UUID when one is known and by name otherwise,
                    // never by both.
                    if (sc.ref.id != null) put("sceneUuid", sc.ref.id) else put("sceneName", sc.ref.name)
                    put("sceneItemId", item.itemId.toLong())
                    put("sceneItemEnabled", cmd.visible)
                }
                result(req(s, "SetSceneItemEnabled", data), sourceNotFound(cmd.source))
            }
            Command.StartStream -> output(s, st.stream, true, record = false)
            Command.StopStream -> output(s, st.stream, false, record = false)
            Command.StartRecord -> output(s, st.record, true, record = true)
            Command.StopRecord -> output(s, st.record, false, record = true)
            Command.PauseRecord, Command.ResumeRecord -> {
                // Pause and resume need an active recording; with none, the command fails as BUSY
                // and nothing is sent.
                if (!st.record.active) return CommandResult.Failed("BUSY")
                val wantPause = cmd == Command.PauseRecord
                // A pause on an already paused recording, or a resume on a running one, succeeds
                // without sending a request.
                if (wantPause == st.record.paused) return CommandResult.Ok
                result(req(s, if (wantPause) "PauseRecord" else "ResumeRecord"),
                    CommandResult.Failed("INTERNAL"))
            }
            is Command.SetEnginePassword -> setPassword(cmd.password)
        }
    }

}
