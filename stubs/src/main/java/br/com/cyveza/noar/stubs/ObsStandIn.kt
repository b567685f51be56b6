/*
 * Stand-in for OBS Studio's obs-websocket 5 server, for running and testing the OBS engine where
 * OBS Studio can't be had. A plain studio held in memory: three scenes (one of them embedded as a
 * source in the others), three audio inputs (mic, desktop, media), studio mode with a preview
 * scene, a cut and a fade transition, and stream and record outputs. It answers the requests the
 * OBS engine sends, alone or in batches, and tells its own changes as obs-websocket events.
 */
package br.com.cyveza.noar.stubs

import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import io.ktor.websocket.send
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.management.ManagementFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** A source placed in a scene: an input or another scene, named by [source]. */
class StandInItem(val id: Int, val source: String, @Volatile var enabled: Boolean = true)

/** A scene and its items, top item first. */
class StandInScene(val name: String, val items: List<StandInItem>, val uuid: String = UUID.randomUUID().toString())

/** An audio input; [loudness] is the level of the signal it carries before its fader. */
class StandInInput(
    val name: String,
    val kind: String,
    @Volatile var volumeMul: Double,
    val loudness: Float,
    @Volatile var muted: Boolean = false,
    val uuid: String = UUID.randomUUID().toString(),
)

/** A scene transition; a fixed one (the cut) has no duration. */
class StandInTransition(val name: String, val kind: String, val durationMs: Int?)

/** The stream or record output: when it started and how long it stood paused. */
class StandInOutput {
    @Volatile var startedAt: Long? = null
    @Volatile var pausedAt: Long? = null
    @Volatile var pausedMs = 0L
    val active get() = startedAt != null
    fun durationMs(now: Long): Long = startedAt?.let { (pausedAt ?: now) - it - pausedMs } ?: 0L
}

/** A request that fails with the obs-websocket status [code]. */
private class Fail(val code: Int, message: String) : Exception(message)

/** The stand-in server; [password] set means clients must authenticate. */
class ObsStandIn(private val password: String? = null) {
    val inputs = listOf(
        StandInInput("Mic/Aux", "pulse_input_capture", 1.0, 0.4f),
        StandInInput("Desktop Audio", "pulse_output_capture", 0.512, 0.5f),
        StandInInput("Clip", "ffmpeg_source", 0.216, 0.3f),
    )
    /** In the order OBS's scene list shows them, top first. */
    val scenes = listOf(
        StandInScene("Main", listOf(StandInItem(1, "Overlay"), StandInItem(2, "Mic/Aux"))),
        StandInScene("Screen", listOf(StandInItem(1, "Overlay"), StandInItem(2, "Desktop Audio"))),
        StandInScene("Overlay", listOf(StandInItem(1, "Clip"))),
    )
    val transitions = listOf(StandInTransition("Cut", "cut_transition", null), StandInTransition("Fade", "fade_transition", 300))
    @Volatile var program = scenes[0]; private set
    /** The preview scene; there is one only in studio mode. */
    @Volatile var preview: StandInScene? = scenes[1]; private set
    val studioMode get() = preview != null
    @Volatile var transition = transitions[1]; private set
    val stream = StandInOutput()
    val record = StandInOutput()

    private val bornAt = System.currentTimeMillis()
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val clients = CopyOnWriteArrayList<Client>()
    // Events leave in the order the studio changed, whoever changed it.
    private val outbox = Channel<JsonObject>(Channel.UNLIMITED)
    private var server: EmbeddedServer<*, *>? = null

    private class Client(val ws: DefaultWebSocketServerSession) {
        @Volatile var subscriptions = 0
        @Volatile var identified = false
        suspend fun send(op: Int, d: JsonObject) = ws.send(buildJsonObject { put("op", op); put("d", d) }.toString())
    }

    init {
        scope.launch {
            for (e in outbox) {
                val intent = (e["eventIntent"] as JsonPrimitive).intOrNull ?: 0
                clients.filter { it.identified && it.subscriptions and intent != 0 }.forEach { runCatching { it.send(5, e) } }
            }
        }
    }

    /** Listens on 127.0.0.1:[port] (0 picks a free port) and returns the port. */
    fun start(port: Int = 0): Int {
        val s = embeddedServer(CIO, applicationEnvironment(), {
            connector { host = "127.0.0.1"; this.port = port }
            reuseAddress = true
        }) {
            install(WebSockets)
            routing { webSocket("/") { serve(this) } }
        }.start(wait = false)
        server = s
        return runBlocking { s.engine.resolvedConnectors().first().port }
    }

    /** Stops listening and drops every client; the studio keeps its state for the next [start]. */
    fun stop() {
        server?.stop(0, 500)
        server = null
    }

    private suspend fun serve(ws: DefaultWebSocketServerSession) {
        val c = Client(ws)
        val salt = random()
        val challenge = random()
        c.send(0, buildJsonObject {
            put("obsWebSocketVersion", "5.0.0-stand-in")
            put("obsStudioVersion", "stand-in")
            put("rpcVersion", 1)
            if (password != null) put("authentication", buildJsonObject { put("challenge", challenge); put("salt", salt) })
        })
        clients += c
        ws.launch {
            while (true) {
                delay(50)
                if (c.identified && c.subscriptions and METERS != 0) c.send(5, event("InputVolumeMeters", METERS, meters()))
            }
        }
        try {
            for (frame in ws.incoming) {
                if (frame !is Frame.Text) continue
                val msg = Json.parseToJsonElement(frame.readText()).jsonObject
                val d = msg["d"] as? JsonObject ?: JsonObject(emptyMap())
                // Op codes other than 1, 3, 6 and 8 are ignored here, and so is a request sent
                // before Identify; obs-websocket closes the connection in both cases, with 4006
                // and 4007.
                when ((msg["op"] as? JsonPrimitive)?.intOrNull) {
                    1 -> {
                        // The stub does not check rpcVersion and accepts a second Identify,
                        // whereas obs-websocket closes with 4010 or 4008.
                        if (password != null && d.text("authentication") != sha(sha(password + salt) + challenge)) {
                            ws.close(CloseReason(4009, "Authentication failed."))
                            return
                        }
                        c.subscriptions = d.int("eventSubscriptions") ?: ALL
                        c.identified = true
                        c.send(2, buildJsonObject { put("negotiatedRpcVersion", 1) })
                    }
                    3 -> {
                        d.int("eventSubscriptions")?.let { c.subscriptions = it }
                        c.send(2, buildJsonObject { put("negotiatedRpcVersion", 1) })
                    }
                    6 -> if (c.identified) c.send(7, answer(d))
                    // A batch here always runs every request in order, and its haltOnFailure and
                    // executionType fields are ignored, unlike in obs-websocket.
                    8 -> if (c.identified) c.send(9, buildJsonObject {
                        d["requestId"]?.let { put("requestId", it) }
                        put("results", JsonArray(d["requests"]?.jsonArray.orEmpty().map { answer(it.jsonObject) }))
                    })
                }
            }
        } finally {
            clients -= c
        }
    }

    private suspend fun answer(r: JsonObject): JsonObject {
        val type = r.text("requestType").orEmpty()
        val (data, fail) = try {
            lock.withLock { request(type, r["requestData"] as? JsonObject ?: JsonObject(emptyMap())) } to null
        } catch (f: Fail) {
            null to f
        }
        return buildJsonObject {
            put("requestType", type)
            r["requestId"]?.let { put("requestId", it) }
            put("requestStatus", buildJsonObject {
                put("result", fail == null)
                put("code", fail?.code ?: 100)
                fail?.let { put("comment", it.message) }
            })
            data?.let { put("responseData", it) }
        }
    }

    /** Carries out one request on the studio (under [lock]) and gives its response data. */
    private fun request(type: String, d: JsonObject): JsonObject? = when (type) {
        "GetSceneList" -> obj {
            put("currentProgramSceneName", program.name); put("currentProgramSceneUuid", program.uuid)
            put("currentPreviewSceneName", preview?.name); put("currentPreviewSceneUuid", preview?.uuid)
            // Like OBS, the list runs from the bottom scene (index 0) up.
            put("scenes", JsonArray(scenes.mapIndexed { i, s ->
                obj { put("sceneIndex", scenes.size - 1 - i); put("sceneName", s.name); put("sceneUuid", s.uuid) }
            }.reversed()))
        }
        "GetStudioModeEnabled" -> obj { put("studioModeEnabled", studioMode) }
        "SetStudioModeEnabled" -> {
            val on = d.bool("studioModeEnabled") ?: throw Fail(300, "studioModeEnabled missing")
            if (on != studioMode) {
                // Studio mode opens with the program scene in preview.
                preview = if (on) program else null
                emit("StudioModeStateChanged", UI, obj { put("studioModeEnabled", on) })
            }
            null
        }
        "GetCurrentProgramScene" -> program.ref()
        "GetCurrentPreviewScene" -> (preview ?: throw Fail(506, "Studio mode is not active")).ref()
        "SetCurrentProgramScene" -> { scene(d).let { if (it != program) transitionTo(it, swap = false) }; null }
        "SetCurrentPreviewScene" -> {
            if (!studioMode) throw Fail(506, "Studio mode is not active")
            preview = scene(d).also { emit("CurrentPreviewSceneChanged", SCENES, it.ref()) }
            null
        }
        "TriggerStudioModeTransition" -> { transitionTo(preview ?: throw Fail(506, "Studio mode is not active"), swap = true); null }
        "GetCurrentSceneTransition" -> obj {
            put("transitionName", transition.name); put("transitionKind", transition.kind)
            put("transitionDuration", transition.durationMs)
        }
        "GetSceneTransitionList" -> obj {
            put("currentSceneTransitionName", transition.name); put("currentSceneTransitionKind", transition.kind)
            put("transitions", JsonArray(transitions.map {
                obj { put("transitionName", it.name); put("transitionKind", it.kind); put("transitionFixed", it.durationMs == null) }
            }))
        }
        "SetCurrentSceneTransition" -> {
            val name = d.text("transitionName")
            transition = transitions.firstOrNull { it.name == name } ?: throw Fail(600, "No transition named $name")
            emit("CurrentSceneTransitionChanged", TRANSITIONS, obj { put("transitionName", transition.name) })
            null
        }
        "GetSceneItemList" -> obj { put("sceneItems", JsonArray(scene(d).items.map { item(it) })) }
        "SetSceneItemEnabled" -> {
            val s = scene(d)
            val id = d.int("sceneItemId")
            val item = s.items.firstOrNull { it.id == id } ?: throw Fail(600, "No scene item $id in ${s.name}")
            item.enabled = d.bool("sceneItemEnabled") ?: throw Fail(300, "sceneItemEnabled missing")
            emit("SceneItemEnableStateChanged", SCENE_ITEMS, obj {
                put("sceneName", s.name); put("sceneUuid", s.uuid); put("sceneItemId", item.id); put("sceneItemEnabled", item.enabled)
            })
            null
        }
        "GetInputList" -> obj {
            put("inputs", JsonArray(inputs.map {
                obj { put("inputName", it.name); put("inputUuid", it.uuid); put("inputKind", it.kind); put("unversionedInputKind", it.kind) }
            }))
        }
        "GetInputVolume" -> obj { put("inputVolumeMul", input(d).volumeMul) }
        "SetInputVolume" -> {
            val i = input(d)
            // Only inputVolumeMul is read, and a value outside 0 to 20 is clamped; obs-websocket
            // also accepts inputVolumeDb, fails an out-of-range value instead of clamping it, and
            // adds the dB value to its responses and events.
            i.volumeMul = d.num("inputVolumeMul")?.coerceIn(0.0, 20.0) ?: throw Fail(300, "inputVolumeMul missing")
            emit("InputVolumeChanged", INPUTS, obj { put("inputName", i.name); put("inputUuid", i.uuid); put("inputVolumeMul", i.volumeMul) })
            null
        }
        "GetInputMute" -> obj { put("inputMuted", input(d).muted) }
        "SetInputMute" -> {
            val i = input(d)
            i.muted = d.bool("inputMuted") ?: throw Fail(300, "inputMuted missing")
            emit("InputMuteStateChanged", INPUTS, obj { put("inputName", i.name); put("inputUuid", i.uuid); put("inputMuted", i.muted) })
            null
        }
        "GetStreamStatus" -> obj {
            // outputReconnecting is always false here, whereas obs-websocket reports when a stream
            // is reconnecting.
            put("outputActive", stream.active); put("outputReconnecting", false)
            put("outputDuration", stream.durationMs(System.currentTimeMillis()))
            // Nothing leaves the machine, so the stream never backs up.
            put("outputCongestion", 0.0)
        }
        "GetRecordStatus" -> obj {
            put("outputActive", record.active); put("outputPaused", record.pausedAt != null)
            put("outputDuration", record.durationMs(System.currentTimeMillis()))
        }
        "StartStream", "StopStream" -> output(stream, type == "StartStream", "StreamStateChanged")
        "StartRecord", "StopRecord" -> output(record, type == "StartRecord", "RecordStateChanged")
        "PauseRecord", "ResumeRecord" -> {
            val pause = type == "PauseRecord"
            val now = System.currentTimeMillis()
            val pausedAt = record.pausedAt
            when {
                !record.active -> throw Fail(501, "Record is not active")
                pause && pausedAt != null -> throw Fail(502, "Record is paused")
                !pause && pausedAt == null -> throw Fail(503, "Record is not paused")
                pause -> record.pausedAt = now
                else -> { record.pausedMs += now - pausedAt!!; record.pausedAt = null }
            }
            emit("RecordStateChanged", OUTPUTS, outputState(true, if (pause) "PAUSED" else "RESUMED"))
            null
        }
        "GetStats" -> stats()
        "GetSourceScreenshot" -> screenshot(d)
        else -> throw Fail(204, "Unknown request type $type")
    }

    /** Runs the current transition to [to]: started now, ended after its duration; [swap] puts the old program in preview. */
    private fun transitionTo(to: StandInScene, swap: Boolean) {
        val t = transition
        emit("SceneTransitionStarted", TRANSITIONS, obj { put("transitionName", t.name) })
        scope.launch {
            delay(t.durationMs?.toLong() ?: 0L)
            lock.withLock {
                val from = program
                program = to
                emit("CurrentProgramSceneChanged", SCENES, to.ref())
                if (swap && preview != null) preview = from.also { emit("CurrentPreviewSceneChanged", SCENES, it.ref()) }
                emit("SceneTransitionEnded", TRANSITIONS, obj { put("transitionName", t.name) })
            }
        }
    }

    private fun output(out: StandInOutput, start: Boolean, event: String): JsonObject? {
        if (start == out.active) throw Fail(if (start) 500 else 501, if (start) "Output is running" else "Output is not running")
        emit(event, OUTPUTS, outputState(!start, if (start) "STARTING" else "STOPPING"))
        // The output starts or stops at once, with both state events sent within the one request;
        // in OBS the STARTED or STOPPED event comes only when the output has really changed.
        out.startedAt = if (start) System.currentTimeMillis() else null
        out.pausedAt = null
        out.pausedMs = 0
        emit(event, OUTPUTS, outputState(start, if (start) "STARTED" else "STOPPED"))
        return null
    }

    private fun outputState(active: Boolean, state: String) =
        obj { put("outputActive", active); put("outputState", "OBS_WEBSOCKET_OUTPUT_$state") }

    private fun stats(): JsonObject {
        val now = System.currentTimeMillis()
        val os = ManagementFactory.getOperatingSystemMXBean() as? com.sun.management.OperatingSystemMXBean
        val rt = Runtime.getRuntime()
        return obj {
            put("cpuUsage", ((os?.processCpuLoad ?: 0.0) * 100).coerceAtLeast(0.0))
            put("memoryUsage", (rt.totalMemory() - rt.freeMemory()) / 1_048_576.0)
            // The frame rate is fixed at 30 and skipped frames at 0, and the other fields
            // obs-websocket returns, such as disk space, render time and message counts, are left
            // out.
            put("activeFps", FPS)
            put("renderSkippedFrames", 0)
            put("renderTotalFrames", ((now - bornAt) * FPS / 1000).toLong())
            put("outputSkippedFrames", 0)
            put("outputTotalFrames", (maxOf(stream.durationMs(now), record.durationMs(now)) * FPS / 1000).toLong())
        }
    }

    /** Draws the scene: its colour, and each shown item as a box, a nested scene drawn inside its own. */
    private fun screenshot(d: JsonObject): JsonObject {
        val s = scene(d, "sourceUuid", "sourceName")
        val format = d.text("imageFormat") ?: throw Fail(300, "imageFormat missing")
        // Without a width or height the picture is 320 by 180, whereas obs-websocket uses the
        // source's own size.
        val img = BufferedImage(d.int("imageWidth") ?: 320, d.int("imageHeight") ?: 180, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        draw(g, s, 0, 0, img.width, img.height)
        g.dispose()
        val out = ByteArrayOutputStream()
        if (!ImageIO.write(img, format, out)) throw Fail(400, "Unsupported image format $format")
        return obj { put("imageData", "data:image/$format;base64," + Base64.getEncoder().encodeToString(out.toByteArray())) }
    }

    private fun draw(g: Graphics2D, s: StandInScene, x: Int, y: Int, w: Int, h: Int) {
        g.color = Color(s.name.hashCode() or 0x202020)
        g.fillRect(x, y, w, h)
        val shown = s.items.filter { it.enabled }
        shown.forEachIndexed { i, item ->
            val bx = x + w * i / shown.size + 2
            val bw = w / shown.size - 4
            val nested = scenes.firstOrNull { it.name == item.source }
            if (nested != null) draw(g, nested, bx, y + h / 4, bw, h / 2)
            else { g.color = Color(item.source.hashCode()); g.fillRect(bx, y + h / 4, bw, h / 2) }
        }
    }

    /** Levels per input, two channels each: post-fader magnitude and peak, then the pre-fader peak. */
    private fun meters(): JsonObject {
        val wobble = 0.75f + 0.25f * sin(System.currentTimeMillis() / 150.0).toFloat()
        return obj {
            put("inputs", JsonArray(inputs.map { i ->
                val level = if (i.muted) 0f else (i.loudness * i.volumeMul.toFloat() * wobble).coerceAtMost(1f)
                obj {
                    put("inputName", i.name); put("inputUuid", i.uuid)
                    put("inputLevelsMul", JsonArray(List(2) {
                        JsonArray(listOf(JsonPrimitive(level), JsonPrimitive((level * 1.3f).coerceAtMost(1f)), JsonPrimitive(i.loudness)))
                    }))
                }
            }))
        }
    }

    private fun item(it: StandInItem): JsonObject {
        val nested = scenes.firstOrNull { s -> s.name == it.source }
        return obj {
            put("sceneItemId", it.id); put("sceneItemEnabled", it.enabled); put("sourceName", it.source)
            put("sourceUuid", nested?.uuid ?: inputs.firstOrNull { i -> i.name == it.source }?.uuid)
            put("sourceType", if (nested != null) "OBS_SOURCE_TYPE_SCENE" else "OBS_SOURCE_TYPE_INPUT")
            put("isGroup", false)
        }
    }

    private fun scene(d: JsonObject, uuidKey: String = "sceneUuid", nameKey: String = "sceneName"): StandInScene =
        find(scenes, d.text(uuidKey), d.text(nameKey), { it.uuid }, { it.name })

    private fun input(d: JsonObject): StandInInput = find(inputs, d.text("inputUuid"), d.text("inputName"), { it.uuid }, { it.name })

    private fun <T> find(all: List<T>, uuid: String?, name: String?, uuidOf: (T) -> String, nameOf: (T) -> String): T {
        if (uuid == null && name == null) throw Fail(300, "No uuid or name given")
        return all.firstOrNull { if (uuid != null) uuidOf(it) == uuid else nameOf(it) == name }
            ?: throw Fail(600, "No source found for ${uuid ?: name}")
    }

    private fun StandInScene.ref() = obj { put("sceneName", name); put("sceneUuid", uuid) }

    private fun emit(type: String, intent: Int, data: JsonObject) { outbox.trySend(event(type, intent, data)) }

    private fun event(type: String, intent: Int, data: JsonObject) =
        obj { put("eventType", type); put("eventIntent", intent); put("eventData", data) }

    private fun obj(block: JsonObjectBuilder.() -> Unit) = buildJsonObject(block)

    private fun JsonObject.text(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

    private fun random(): String = Base64.getEncoder().encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) })

    private fun sha(s: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

    private companion object {
        // obs-websocket event subscription bits.
        const val SCENES = 4
        const val INPUTS = 8
        const val TRANSITIONS = 16
        const val OUTPUTS = 64
        const val SCENE_ITEMS = 128
        const val UI = 1024
        const val ALL = 2047
        const val METERS = 65536
        const val FPS = 30.0
    }
}

/** Runs the stand-in: `--port=4455` (the default) and, to require a password, `--password=…`. */
fun main(args: Array<String>) {
    val opts = args.map { it.removePrefix("--").split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
    val password = opts["password"]
    val port = ObsStandIn(password).start(opts["port"]?.toInt() ?: 4455)
    println("obs-websocket stand-in on ws://127.0.0.1:$port" + if (password != null) " (password required)" else "")
    Thread.currentThread().join()
}
