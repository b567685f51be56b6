package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

public class StreamlabsEngine : BroadcastEngine {
    private val _caps = MutableStateFlow<Capabilities>(Capabilities.EMPTY)

    @Volatile private var state: StudioState = StudioState()
    @Volatile private var rawScenes: Map<String, List<RawItem>> = emptyMap()

    /** [since] from an ISO-8601 timestamp, falling back to "now" when absent/unparsable. */
    private fun since(o: OutputState, iso: String?, now: Long): Long =
        if (!o.active) now else iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: now

    // ── Mapping Streamlabs payloads → protocol models (pure) ────────────────────────

    /** Parses Streamlabs' per-scene `nodes` into items, keyed by scene id. */
    private fun rawOf(scenes: List<JsonObject>): Map<String, List<RawItem>> =
        scenes.associate { sc ->
            val id = str(sc, "id").orEmpty()
            // Only nodes whose sceneNodeType is "item" are kept. A scene without an id is keyed by
            // the empty string, and scenes sharing an id overwrite one another, the last one
            // winning.
            id to arr(sc, "nodes").mapNotNull { asObj(it) }
                .filter { str(it, "sceneNodeType") == "item" }
                .map { o ->
                    RawItem(
                        itemId = str(o, "sceneItemId") ?: str(o, "id").orEmpty(),
                        sourceId = str(o, "sourceId").orEmpty(),
                        name = str(o, "name").orEmpty(),
                        visible = bool(o, "visible") ?: true,
                        display = str(o, "display"),
                        // Prefer the item's own resourceId, fall back to the constructed one.
                        resourceId = str(o, "resourceId")
                            ?: "SceneItem[\"${str(sc, "id")}\", \"${str(o, "sceneItemId")}\", \"${str(o, "sourceId")}\"]",
                    )
                }
        }

    /**
     * Builds [Scene]s from raw scenes + items. A scene is "nested" when another scene embeds
     * it as an item. Vertical items stay in the raw map but are excluded from the protocol layers.
     */
    private fun buildScenes(sceneObjs: List<JsonObject>, raw: Map<String, List<RawItem>>): List<Scene> {
        // Scene ids are gathered first so an item can be marked as embedding another scene when
        // its sourceId is one of these ids.
        val ids = sceneObjs.mapNotNull { str(it, "id") }.toSet()
        // An item whose source is another scene is a nested scene (recursive embedding).
        val nestedScenes = raw.values.flatten().map { it.sourceId }.filter { it in ids }.toSet()
        return sceneObjs.map { sc ->
            val sid = str(sc, "id").orEmpty()
            Scene(
                ref = EngineRef(sid, str(sc, "name").orEmpty()),
                isNested = sid in nestedScenes,
                // Vertical items are not surfaced as layers / structure.
                items = raw[sid].orEmpty()
                    .filter { !it.vertical }
                    .map { SceneItem(EngineRef(it.sourceId, it.name), it.itemId, it.visible) },
            )
        }
    }

    /** An audio fader channel, with its [AudioKind] resolved from the source type. */
    private fun channelOf(o: JsonObject, types: Map<String, String>): AudioChannel {
        val sid = str(o, "sourceId").orEmpty()
        return AudioChannel(
            source = EngineRef(sid, str(o, "name").orEmpty()),
            kind = audioKind(types[sid].orEmpty()),
            volume = (o["fader"] as? JsonObject)?.let { num(it, "deflection") }?.toFloat()?.coerceIn(0f, 1f) ?: 1f,
            muted = bool(o, "muted") ?: false,
        )
    }

    /**
     * The suffix checks match any type ending in input_capture or output_capture; the rest must
     * match exactly, and anything else, including an empty type, is OTHER.
     */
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
        val phase = when (s) {
            "live", "recording" -> OutputPhase.ON
            "start", "starting" -> OutputPhase.STARTING
            "writing", "stopping", "ending" -> OutputPhase.STOPPING
            "reconnecting" -> OutputPhase.RECONNECTING
            else -> OutputPhase.OFF
        }
        // Only the phase is kept; the record flag does not change the result, so recording and
        // streaming statuses map the same way.
        return OutputState(phase)
    }

    // ── Scenes ────────────────────────────────────────────────────────

    /** Reloads the scene tree and, outside studio mode, the program scene. */
    private suspend fun refreshScenes(s: SlSession) {
        val resp = need(s, "ScenesService", "getScenes")
        // A response without an array stops the refresh before any state changes, so rawScenes and
        // the published scenes stay as they were.
        val sceneObjs = resp.array?.mapNotNull { asObj(it) } ?: return
        val raw = rawOf(sceneObjs)
        val scenes = buildScenes(sceneObjs, raw)
        // rawScenes is replaced before the patches are published, so it already holds the new
        // items, vertical ones included, when listeners see the new scene list.
        rawScenes = raw

        // Patches are emitted only for real changes: the scene list when it differs from the
        // current state, the program only when it resolves to a different known scene.
        val patches = buildList {
            if (scenes != state.scenes) add(StatePatch.Scenes(scenes))
            if (!state.studioMode) {
                // In studio mode the program scene is left untouched here; the active scene id is
                // read only outside it. An id that matches no scene adds no patch.
                val programId = (need(s, "ScenesService", "activeSceneId").result as? JsonPrimitive)?.content
                scenes.firstOrNull { it.ref.id == programId }?.ref
                    ?.takeIf { it != state.program }?.let { add(StatePatch.Program(it)) }
            }
        }
        publish(patches)
        // Capabilities are recomputed after every successful scene reload, even when no patch was
        // emitted.
        _caps.value = caps()
    }

}
