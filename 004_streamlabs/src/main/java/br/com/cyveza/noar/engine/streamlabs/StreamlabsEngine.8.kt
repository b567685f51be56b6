package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.serialization.json.JsonPrimitive

class StreamlabsEngine : BroadcastEngine {
    @Volatile private var state: StudioState
    // Itens brutos de cada cena, indexados pelo id da cena.
    @Volatile private var rawScenes: Map<String, List<RawItem>>

    private enum class Dirty { NONE, SCENES, AUDIO }

    private suspend fun handle(s: SlSession, ev: SlEvent): Dirty {
        val d = ev.obj
        when (ev.resourceId) {
            "ScenesService.sceneSwitched" -> {
                val id = d?.str("id") ?: return Dirty.NONE
                // In studio mode the program scene comes from the transition, not from this event,
                // so it is ignored here.
                if (state.studioMode) return Dirty.NONE // em studio mode o "switched" não muda o programa
                val scene = state.scenes.find { it.ref.id == id }
                if (scene == null) {
                    // An id not yet in the state means the scene list is stale; asking for a scene
                    // reload lets the switch be applied after it.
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
                val id = d ?: return Dirty.NONE
                val sid = id.str("sourceId") ?: return Dirty.NONE
                val name = id.str("name")
                // Uma cena/item com esse id ganhou nome novo → o nome dela mudou (rename).
                val renamedShown = name != null && (
                    state.scenes.any { s -> s.ref.id == sid && s.ref.name != name } ||
                    state.scenes.any { s -> s.items.any { it.source.id == sid && it.source.name != name } })

                val a = state.audio.find { it.ref.id == sid }
                if (a != null) {
                    // A renamed audio source triggers an audio reload instead of a patch, so the
                    // mute check below is skipped in that case.
                    if (name != null && name != a.ref.name) return Dirty.AUDIO
                    val m = id.bool("muted")
                    if (m != null && m != a.muted) publish(StatePatch.Audio(a.copy(muted = m)))
                }
                // A rename can touch both audio and scenes; when the audio rename returns first, a
                // scene rename in the same event does not mark scenes dirty.
                return if (renamedShown) Dirty.SCENES else Dirty.NONE
            }
            "SourcesService.sourceAdded", "SourcesService.sourceRemoved" -> return Dirty.AUDIO
            "ScenesService.itemUpdated" -> {
                if (d == null) return Dirty.NONE
                val sceneId = d.str("sceneId"); val itemId = d.str("sceneItemId") ?: d.str("id")
                // An unknown scene or item means the raw cache is behind, so a scene reload is
                // requested.
                val items = rawScenes[sceneId] ?: return Dirty.SCENES
                val raw = items.find { it.itemId == itemId }
                    ?: return Dirty.SCENES
                // Updates without a visibility flag are ignored; only visibility is tracked from
                // this event.
                val visible = d.bool("visible") ?: return Dirty.NONE
                // Vertical items are not part of the published state, so only the raw map is
                // updated and no patch is sent.
                if (raw.vertical) {
                    rawScenes = rawScenes + (sceneId!! to items.map { item ->
                        if (item !== raw) item else RawItem(item.itemId, item.sourceId, item.name, visible, item.display, item.resource)
                    })
                    return Dirty.NONE
                }
                val scene = state.scenes.find { it.ref.id == sceneId } ?: return Dirty.SCENES
                val item = scene.items.find { it.itemId == itemId }
                // A missing item still gets the patch, so visibility is not lost when the item
                // list lags behind.
                if (item == null || item.visible != visible) {
                    publish(StatePatch.ItemVisible(scene.ref, itemId!!, visible))
                }
                return Dirty.NONE
            }
            "TransitionsService.studioModeChanged" -> {
                val on = (ev.data as? kotlinx.serialization.json.JsonPrimitive)?.content == "true"
                if (on) {
                    // Entering studio mode clears the program, since the shown scene is no longer
                    // the program output.
                    publish(StatePatch.StudioMode(true), StatePatch.Program(null))
                } else {
                    // Leaving studio mode reads the active scene from the service; if it is not a
                    // known scene, only the mode patch is sent.
                    val cur = (need(s, "ScenesService", "activeSceneId").result as? JsonPrimitive)?.content
                    val progScene = state.scenes.find { it.ref.id == cur }
                    publish(listOfNotNull(StatePatch.StudioMode(false), progScene?.ref?.let { StatePatch.Program(it) }))
                }
                return Dirty.NONE
            }
            "StreamingService.streamingStatusChange" -> {
                outputEvent(false, (ev.data as? kotlinx.serialization.json.JsonPrimitive)?.content)
                return Dirty.NONE
            }
            "StreamingService.recordingStatusChange" -> {
                outputEvent(true, (ev.data as? kotlinx.serialization.json.JsonPrimitive)?.content)
                return Dirty.NONE
            }
            else -> return Dirty.NONE
        }
    }

    /**
     * While active, time is measured from since; once stopped, the stored elapsedMs is reported.
     */
    private fun elapsed(o: OutputState, since: Long): Long =
        if (o.active) System.currentTimeMillis() - since else o.elapsedMs
}
