package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.AudioChannel
import br.com.cyveza.noar.protocol.AudioKind
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.Scene
import br.com.cyveza.noar.protocol.SceneItem
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.math.cbrt

/**
 * requestTimeoutMs is passed as the timeout for each batch sent to the session.
 */
class ObsEngine(private val requestTimeoutMs: Long) : BroadcastEngine {

    @Volatile private var state: StudioState = StudioState()

    @Volatile private var session: ObsSession? = null
    @Volatile private var suppressProgram = false

    /**
     * Rows are sorted by descending scene index; a scene without an index sorts as 0.
     */
    private fun sceneRows(list: JsonObject): List<Pair<String, String>> =
        list.arr("scenes").map { it.obj() }
            .sortedByDescending { it.num("sceneIndex") ?: 0.0 }
            .map { (it.str("sceneName") ?: "") to (it.str("sceneUuid") ?: "") }

    /**
     * Each scene's item list is taken from the batch response at the same index as its row, so
     * rows and the batch must stay in the same order; a missing or failed response gives that
     * scene no items.
     */
    private fun buildScenes(rows: List<Pair<String, String>>, items: List<ObsResponse>): List<Scene> {
        val allItems = rows.mapIndexed { i, _ ->
            items.getOrNull(i)?.data?.arr("sceneItems")?.map { it.obj() } ?: emptyList()
        }
        // Cenas usadas como fonte dentro de outra cena (grupos não contam).
        val nestedIds = allItems.flatten()
            .filter { it.str("sourceType")?.endsWith("SCENE") == true && it.bool("isGroup") != true }
            .mapNotNull { it.str("sourceUuid") }.toSet()
        return rows.mapIndexed { i, (sname, suuid) ->
            Scene(
                ref = EngineRef(suuid, sname),
                isNestedRef = suuid in nestedIds,
                items = allItems[i].map {
                    // Items default to visible when the enabled flag is absent, and take an empty
                    // node id when the item id is missing.
                    SceneItem(
                        ref = EngineRef(it.str("sourceUuid"), it.str("sourceName") ?: ""),
                        nodeId = it.num("sceneItemId")?.toLong()?.toString() ?: "",
                        visible = it.bool("sceneItemEnabled") ?: true,
                    )
                },
            )
        }
    }

    // resp traz, para cada entrada, a resposta de volume seguida da de mudo.
    private fun buildAudio(inputs: List<JsonObject>, resp: List<ObsResponse>): List<AudioChannel> =
        inputs.mapIndexedNotNull { i, inp ->
            val vol = resp.getOrNull(i * 2)?.takeIf { it.ok }?.data ?: return@mapIndexedNotNull null
            // A missing or failed mute response counts as unmuted, but a failed volume response
            // drops the whole channel.
            val muted = resp.getOrNull(i * 2 + 1)?.data?.bool("inputMuted") ?: false
            AudioChannel(
                ref = EngineRef(inp.str("inputUuid"), inp.str("inputName") ?: ""),
                kind = audioKind(inp.str("unversionedInputKind") ?: inp.str("inputKind") ?: ""),
                volume = positionOf(vol.num("inputVolumeMul") ?: 1.0),
                muted = muted,
            )
        }

    /**
     * Matching by suffix lets any platform's input or output capture kind map to the same channel
     * kind.
     */
    private fun audioKind(k: String) = when {
        k.endsWith("input_capture") -> AudioKind.MIC
        k.endsWith("output_capture") -> AudioKind.DESKTOP
        k == "ffmpeg_source" || k == "vlc_source" -> AudioKind.MEDIA
        k == "browser_source" -> AudioKind.BROWSER
        else -> AudioKind.OTHER
    }

    // Converte o multiplicador de volume do OBS em posição de fader pela raiz cúbica.
    private fun positionOf(mul: Double): Float = cbrt(mul.coerceAtLeast(0.0)).toFloat().coerceIn(0f, 1f)

    /**
     * Scenes, program and preview are gathered into one list so they are published together, and
     * only the parts that differ from the current state are included.
     */
    private suspend fun refreshScenes(s: ObsSession) {
        val list = req(s, "GetSceneList").data ?: return
        val rows = sceneRows(list)
        val items = s.batch(
            rows.map { "GetSceneItemList" to buildJsonObject { put("sceneUuid", it.second) } },
            requestTimeoutMs,
        )
        val scenes = buildScenes(rows, items)
        val out = mutableListOf<StatePatch>()
        if (scenes != state.scenes) out += StatePatch.Scenes(scenes)
        list.str("currentProgramSceneUuid")
            ?.let { id -> scenes.find { it.ref.id == id }?.ref }
            ?.let { if (it != state.program && !suppressProgram) out += StatePatch.Program(it) }
        // Preview is only tracked in studio mode; outside it the list's preview scene is ignored.
        if (state.studioMode) {
            list.str("currentPreviewSceneUuid")
                ?.let { id -> scenes.find { it.ref.id == id }?.ref }
                ?.let { if (it != state.preview) out += StatePatch.Preview(it) }
        }
        publish(out)
    }

}
