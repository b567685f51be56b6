package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.serialization.json.JsonPrimitive

class StreamlabsEngine : BroadcastEngine {
    @Volatile private var state: StudioState = StudioState()
    // Raw per-scene node list (visibility resources). The normalized items drop these.
    @Volatile private var rawScenes: Map<String, List<RawItem>> = emptyMap()

    private suspend fun run(s: SlSession, cmd: Command): CommandResult {
        // The state is read once so every check in this command sees the same snapshot even if it
        // is replaced concurrently.
        val cur = state
        return when (cmd) {
            is Command.SetProgramScene -> {
                val scene = cur.scene(cmd.scene) ?: return sceneNotFound(cmd.scene)
                if (cur.studioMode) {
                    // Setting the program scene is not handled while Studio Mode is on.
                    CommandResult.Failed("PROGRAM_UNKNOWN")
                } else {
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
                    // Turning Studio Mode off when it is already off succeeds without any request.
                    CommandResult.Ok
                } else {
                    val r = req(s, "TransitionsService", "disableStudioMode")
                    if (r.ok) CommandResult.Ok else CommandResult.Failed("INTERNAL")
                }
            is Command.SetVolume -> {
                val ch = cur.channel(cmd.source) ?: return sourceNotFound(cmd.source)
                // Positions outside 0..1 are clamped rather than rejected, e.g. -0.2 is sent as
                // 0.0.
                val v = cmd.position.coerceIn(0f, 1f)
                val r = req(s, audioResource(ch), "setDeflection", arr(JsonPrimitive(v.toDouble())))
                if (!r.ok) {
                    CommandResult.Failed("INTERNAL")
                } else {
                    // Only volume is patched locally after a successful call; the value sent and
                    // published is the clamped one, so 1.4 becomes 1.0 in both.
                    publish(StatePatch.Audio(ch.copy(volume = v)))
                    CommandResult.Ok
                }
            }
            is Command.SetMute -> {
                val ch = cur.channel(cmd.source) ?: return sourceNotFound(cmd.source)
                val r = req(s, audioResource(ch), "setMuted", arr(JsonPrimitive(cmd.muted)))
                if (r.ok) CommandResult.Ok else CommandResult.Failed("INTERNAL")
            }
            is Command.SetItemVisible -> {
                val scene = cur.scene(cmd.scene) ?: return sceneNotFound(cmd.scene)
                val item = scene.items.firstOrNull { it.source.matches(cmd.source) } ?: return sourceNotFound(cmd.source)
                // A source can appear as several nodes in a scene; every one of them is toggled.
                val nodes = rawScenes[scene.ref.id].orEmpty().filter { it.sourceId == item.source.id }
                if (nodes.isEmpty()) {
                    return sourceNotFound(cmd.source)
                }
                // Every node is attempted even after a failure, so one bad node still leaves the
                // others toggled; any single failure makes the whole command fail.
                var failed = false
                for (n in nodes) {
                    val r = req(s, n.resource, "setVisibility", arr(JsonPrimitive(cmd.visible)))
                    if (!r.ok) {
                        failed = true
                    }
                }
                if (failed) CommandResult.Failed("INTERNAL") else CommandResult.Ok
            }
            // The last flag tells output whether the target is recording (true) or streaming
            // (false).
            Command.StartStream -> output(s, cur.stream, true, false)
            Command.StopStream -> output(s, cur.stream, false, false)
            Command.StartRecord -> output(s, cur.record, true, true)
            Command.StopRecord -> output(s, cur.record, false, true)
            Command.PauseRecord, Command.ResumeRecord -> CommandResult.Failed("UNSUPPORTED")
            is Command.SetEnginePassword -> setToken(cmd.password)
        }
    }

}
