package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.JsonObject

class ObsEngine : BroadcastEngine {

    @Volatile private var state: StudioState

    // Completado a cada evento CurrentPreviewSceneChanged.
    @Volatile private var previewWaiter: CompletableDeferred<Unit>? = null

    // Enquanto ligado, os eventos CurrentProgramSceneChanged são ignorados.
    @Volatile private var suppressProgram = false
    // Completado após tratar o desligar ou ligar do Studio Mode.
    @Volatile private var studioOff: CompletableDeferred<Unit>? = null

    // Enquanto ligado, os eventos CurrentSceneTransition* não voltam a ler a transição.
    @Volatile private var ignoreTransitionChange = false

    private enum class Dirty { NONE, SCENES, AUDIO }

    /**
     * Scene and input list events return a Dirty kind instead of publishing; all other events
     * publish their own patches and return NONE.
     */
    private suspend fun handle(s: ObsSession, ev: ObsEvent): Dirty {
        val d = ev.data ?: JsonObject(emptyMap())
        when (ev.type) {
            "CurrentSceneTransitionChanged", "CurrentSceneTransitionDurationChanged" ->
                if (!ignoreTransitionChange) refreshTransition(s)
            "SceneTransitionStarted" -> publish(StatePatch.Transitioning(true))
            "SceneTransitionVideoEnded", "SceneTransitionEnded" ->
                if (state.transitioning) publish(StatePatch.Transitioning(false))
            "CurrentProgramSceneChanged" -> {
                // Program changes are dropped while suppressProgram is set; the Studio Mode off
                // branch clears it and publishes the Program read back from OBS instead.
                if (suppressProgram) return Dirty.NONE
                sceneRef(d)?.let {
                    publish(StatePatch.Program(it), StatePatch.Transitioning(false))
                }
            }
            "CurrentPreviewSceneChanged" -> {
                sceneRef(d)?.let { if (state.studioMode) publish(StatePatch.Preview(it)) }
                // Completes even when the event has no scene ref or Studio Mode is off, so a
                // waiter on the preview change is never left hanging.
                previewWaiter?.complete(Unit)
            }
            "StudioModeStateChanged" -> {
                val on = d.bool("studioModeEnabled") ?: false
                if (on) {
                    // Ligou: o preview passa a ser a cena de preview do OBS, ou o Program atual.
                    val pv = req(s, "GetCurrentPreviewScene")
                    val pvRef = pv.data?.str("sceneUuid")
                        ?.let { id -> state.scenes.firstOrNull { it.ref.id == id }?.ref }
                    // Falls back to the current Program when OBS gives no preview uuid or one not
                    // in the scene list.
                    publish(StatePatch.StudioMode(true), StatePatch.Preview(pvRef ?: state.program))
                } else {
                    // Desligou: repor o Program com a cena de Program atual do OBS, se conhecida.
                    val pr = req(s, "GetCurrentProgramScene")
                    val prRef = pr.data?.str("sceneUuid")
                        ?.let { id -> state.scenes.firstOrNull { it.ref.id == id }?.ref }
                    suppressProgram = false
                    // listOfNotNull drops the Program patch when OBS returned no uuid or one not
                    // among the known scenes, so Program stays unchanged.
                    publish(listOfNotNull(StatePatch.StudioMode(false), prRef?.let { StatePatch.Program(it) }))
                }
                // Completed only after the patches above are published, in both branches, so a
                // waiter sees the updated studioMode and Program or Preview.
                studioOff?.complete(Unit)
            }
            "SceneListChanged", "SceneCreated", "SceneRemoved", "SceneNameChanged",
            "SceneItemCreated", "SceneItemRemoved", "SceneItemListReindexed" -> return Dirty.SCENES
            "InputCreated", "InputRemoved", "InputNameChanged" -> return Dirty.AUDIO
            "SceneItemEnableStateChanged" -> {
                val sceneId = d.str("sceneUuid")
                // A uuid that matches a known scene takes its stored ref; otherwise the ref is
                // built from the event data itself.
                val scene = state.scenes.firstOrNull { it.ref.id == sceneId }?.ref ?: sceneRef(d)
                // The numeric item id goes through Long so that, for example, 5.0 becomes "5" and
                // not "5.0".
                val item = d.num("sceneItemId")?.toLong()?.toString()
                if (scene != null && item != null) {
                    publish(StatePatch.ItemVisible(scene, item, d.bool("sceneItemEnabled") ?: true))
                }
            }
            "CurrentSceneCollectionChanged" -> reloadAfterCollectionChange(s)
            "InputMuteStateChanged" -> channelOf(d)?.let {
                publish(StatePatch.Audio(it.copy(muted = d.bool("inputMuted") ?: false)))
            }
            "InputVolumeChanged" -> channelOf(d)?.let {
                val mul = d.num("inputVolumeMul") ?: 1.0
                publish(StatePatch.Audio(it.copy(volume = positionOf(mul))))
            }
            "RecordStateChanged" -> outputEvent(record = true, d)
            "StreamStateChanged" -> outputEvent(record = false, d)
            "ExitStarted" -> { }
        }
        return Dirty.NONE
    }

    private fun channelOf(d: JsonObject): AudioChannel? {
        // O uuid da entrada identifica o canal; o nome só é usado quando o evento não traz uuid.
        val id = d.str("inputUuid")
        val name = d.str("inputName")
        // With a uuid present only the uuid is compared; the name is matched only when the event
        // has no uuid.
        return state.audio.firstOrNull { id != null && it.ref.id == id || id == null && it.ref.name == name }
    }

    /**
     * While active and not paused the time is counted live from since; otherwise the stored
     * elapsedMs is kept.
     */
    private fun elapsed(o: OutputState, since: Long): Long =
        if (o.active && !o.paused) System.currentTimeMillis() - since else o.elapsedMs
}
