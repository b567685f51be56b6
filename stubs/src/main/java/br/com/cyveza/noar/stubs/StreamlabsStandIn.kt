/*
 * Serves a line-by-line JSON-RPC 2.0 API on loopback over a small in-memory studio. Each line a
 * client sends is answered under one lock. The events that a call queues in the outbox are written
 * after its answer, to that client or to every subscribed one.
 */
package br.com.cyveza.noar.stubs

import java.io.Writer
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in for Streamlabs Desktop, which can't be had here: its TCP JSON-RPC 2.0 API (one JSON
 * object per line) as StreamlabsEngine uses it, written from that engine's calls. It keeps a small
 * studio in memory (scenes with nodes, one scene embedded in another, one node on the `vertical`
 * display, the active scene, studio mode, audio sources with fader deflection and mute, source
 * types, streaming and recording status) and sends the subscribed events when that studio changes.
 *
 * With a [token], every call but `TcpServerService.auth` is refused until the token is given.
 */
class StreamlabsStandIn(
    port: Int = 0,
    private val token: String? = null,
    private var studioMode: Boolean = false,
) : AutoCloseable {

    private class Source(val id: String, val name: String, val type: String, var deflection: Double? = null, var muted: Boolean = false)
    private class Node(val id: String, val sourceId: String, val display: String = "horizontal", var visible: Boolean = true)
    private class Scene(val id: String, val name: String, val nodes: MutableList<Node>)
    private class Client(val socket: Socket, val out: Writer) {
        var authed = false
        val subs = mutableSetOf<String>()
    }
    private class RpcError(val code: Int, message: String) : Exception(message)

    /**
     * These sources and scenes are fixed here, and no call adds a source or scene or switches the
     * collection, so the added, removed and collectionSwitched events are never sent. Streamlabs
     * Desktop instead loads the user's own scene collection.
     */
    private val sources = listOf(
        Source("cam", "Camera", "dshow_input"),
        Source("title", "Title", "text_gdiplus"),
        Source("mic", "Mic", "wasapi_input_capture", deflection = 1.0),
        Source("desktop", "Desktop Audio", "wasapi_output_capture", deflection = 0.8),
        Source("music", "Music", "ffmpeg_source", deflection = 0.5, muted = true),
    ).associateBy { it.id }
    private val scenes = listOf(
        // Camera twice (full and picture-in-picture), Intro embedded, and Camera on the vertical display.
        Scene("main", "Main", mutableListOf(Node("1", "cam"), Node("2", "cam"), Node("3", "intro"), Node("4", "cam", "vertical"))),
        Scene("intro", "Intro", mutableListOf(Node("1", "title"), Node("2", "music"))),
        Scene("brb", "BRB", mutableListOf(Node("1", "title"))),
    )
    private var active = "main"
    private var streaming = "offline"
    private var streamingTime = Instant.now().toString()
    private var recording = "offline"
    private var recordingTime = Instant.now().toString()

    /** Events a client may subscribe to, by service. */
    private val events = mapOf(
        "ScenesService" to setOf("sceneSwitched", "sceneAdded", "sceneRemoved", "itemAdded", "itemRemoved", "itemUpdated"),
        "SourcesService" to setOf("sourceAdded", "sourceRemoved", "sourceUpdated"),
        "StreamingService" to setOf("streamingStatusChange", "recordingStatusChange"),
        "TransitionsService" to setOf("studioModeChanged"),
        "SceneCollectionsService" to setOf("collectionSwitched"),
    )

    private val server = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
    private val clients = CopyOnWriteArrayList<Client>()
    /** Messages to send once the current answer is written: (client, or null for every subscriber; resourceId; line). */
    private val outbox = mutableListOf<Triple<Client?, String, String>>()

    /** The port it listens on (loopback only). */
    val port: Int get() = server.localPort

    init {
        thread(isDaemon = true, name = "sl-stand-in") {
            while (!server.isClosed) {
                val s = runCatching { server.accept() }.getOrNull() ?: break
                val c = Client(s, s.getOutputStream().bufferedWriter(Charsets.UTF_8))
                clients += c
                thread(isDaemon = true) { serve(c) }
            }
        }
    }

    /** Moves a fader inside the program, as its user would; nothing is sent (clients poll for it). */
    @Synchronized
    fun moveFader(sourceId: String, deflection: Double) {
        sources.getValue(sourceId).deflection = deflection
    }

    /** Removes a node from a scene, as its user would, and sends `itemRemoved`. */
    @Synchronized
    fun removeItem(sceneId: String, itemId: String) {
        val sc = scene(sceneId)
        val n = sc.nodes.first { it.id == itemId }
        sc.nodes.remove(n)
        event("ScenesService.itemRemoved", node(sc, n))
        flush()
    }

    override fun close() {
        server.close()
        clients.forEach { runCatching { it.socket.close() } }
    }

    private fun serve(c: Client) {
        runCatching {
            c.socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                if (line.isNotBlank()) synchronized(this) { answer(c, line) }
            }
        }
        clients -= c
        runCatching { c.socket.close() }
    }

    private fun answer(c: Client, line: String) {
        val msg = runCatching { Json.parseToJsonElement(line).jsonObject }.getOrNull() ?: return
        val id = msg["id"] ?: JsonNull
        val reply = try {
            val params = msg["params"]?.jsonObject
            val args = params?.get("args") as? JsonArray ?: JsonArray(emptyList())
            val result = call(c, params?.get("resource")?.jsonPrimitive?.content.orEmpty(), msg["method"]?.jsonPrimitive?.content.orEmpty(), args)
            buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) }
        } catch (e: Exception) {
            outbox.clear()
            buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                put("error", buildJsonObject { put("code", (e as? RpcError)?.code ?: -32602); put("message", e.message ?: "Invalid params") })
            }
        }
        send(c, reply.toString())
        flush()
    }

    private fun call(c: Client, resource: String, method: String, args: JsonArray): JsonElement {
        if (resource == "TcpServerService" && method == "auth") {
            if (token == null || args.firstOrNull()?.jsonPrimitive?.content == token) c.authed = true
            else throw RpcError(-32600, "Invalid token")
            return JsonPrimitive(true)
        }
        if (token != null && !c.authed) throw RpcError(-32600, "Authorization required")
        if (method in events[resource].orEmpty()) {
            c.subs += "$resource.$method"
            return buildJsonObject {
                put("_type", "SUBSCRIPTION"); put("resourceId", "$resource.$method"); put("emitter", "STREAM")
            }
        }
        val type = resource.substringBefore('[')
        val key = if ('[' in resource) Json.parseToJsonElement(resource.substring(type.length)).jsonArray.map { it.jsonPrimitive.content } else emptyList()
        return when ("$type.$method") {
            "ScenesService.getScenes" -> JsonArray(scenes.map(::sceneModel))
            "ScenesService.activeSceneId" -> JsonPrimitive(active)
            "ScenesService.makeSceneActive" -> {
                val sc = scenes.firstOrNull { it.id == args[0].jsonPrimitive.content } ?: return JsonPrimitive(false)
                if (sc.id != active) { active = sc.id; event("ScenesService.sceneSwitched", sceneModel(sc)) }
                JsonPrimitive(true)
            }
            "SourcesService.getSources" -> JsonArray(sources.values.map(::sourceModel))
            "AudioService.getSources" -> JsonArray(sources.values.filter { it.deflection != null }.map(::audioModel))
            "TransitionsService.getModel" -> buildJsonObject { put("studioMode", studioMode) }
            "TransitionsService.disableStudioMode" -> {
                if (studioMode) { studioMode = false; event("TransitionsService.studioModeChanged", JsonPrimitive(false)) }
                JsonNull
            }
            "StreamingService.getModel" -> buildJsonObject {
                put("streamingStatus", streaming); put("streamingStatusTime", streamingTime)
                put("recordingStatus", recording); put("recordingStatusTime", recordingTime)
            }
            "StreamingService.toggleStreaming" -> promise(c) {
                // Both phases, with their times and events, are set within this one call, so
                // subscribers see starting and then live right after the answer. Streamlabs
                // Desktop reaches live only once the stream has connected.
                val phases = if (streaming == "offline") listOf("starting", "live") else listOf("ending", "offline")
                for (p in phases) { streaming = p; streamingTime = Instant.now().toString(); event("StreamingService.streamingStatusChange", JsonPrimitive(p)) }
            }
            "StreamingService.toggleRecording" -> promise(c) {
                val phases = if (recording == "offline") listOf("starting", "recording") else listOf("stopping", "offline")
                for (p in phases) { recording = p; recordingTime = Instant.now().toString(); event("StreamingService.recordingStatusChange", JsonPrimitive(p)) }
            }
            "AudioSource.setDeflection" -> {
                audio(key[0]).deflection = args[0].jsonPrimitive.double.coerceIn(0.0, 1.0)
                JsonNull
            }
            "AudioSource.setMuted" -> {
                val src = audio(key[0])
                val m = args[0].jsonPrimitive.boolean
                if (m != src.muted) { src.muted = m; event("SourcesService.sourceUpdated", sourceModel(src)) }
                JsonNull
            }
            "SceneItem.setVisibility" -> {
                val sc = scene(key[0])
                val n = sc.nodes.firstOrNull { it.id == key[1] } ?: throw RpcError(-32602, "No such item: $resource")
                val v = args[0].jsonPrimitive.boolean
                if (v != n.visible) { n.visible = v; event("ScenesService.itemUpdated", node(sc, n)) }
                JsonNull
            }
            else -> throw RpcError(-32601, "Method not found: $resource.$method")
        }
    }

    /** Answers with a promise; its settling event, then whatever [work] changes, follow the answer. */
    private fun promise(c: Client, work: () -> Unit): JsonElement {
        val pid = UUID.randomUUID().toString()
        outbox += Triple(c, pid, message(pid, "PROMISE", JsonNull) { put("isRejected", false) })
        work()
        return buildJsonObject { put("_type", "SUBSCRIPTION"); put("resourceId", pid); put("emitter", "PROMISE") }
    }

    private fun scene(id: String) = scenes.firstOrNull { it.id == id } ?: throw RpcError(-32602, "No such scene: $id")
    private fun audio(id: String) = sources[id]?.takeIf { it.deflection != null } ?: throw RpcError(-32602, "No such audio source: $id")

    private fun sceneModel(sc: Scene) = buildJsonObject {
        put("id", sc.id); put("name", sc.name); put("resourceId", "Scene[\"${sc.id}\"]")
        put("nodes", JsonArray(sc.nodes.map { node(sc, it) }))
    }

    private fun node(sc: Scene, n: Node) = buildJsonObject {
        put("id", n.id); put("sceneItemId", n.id); put("sceneId", sc.id); put("sourceId", n.sourceId)
        put("name", sources[n.sourceId]?.name ?: scenes.firstOrNull { it.id == n.sourceId }?.name)
        put("sceneNodeType", "item"); put("visible", n.visible); put("display", n.display)
        put("resourceId", "SceneItem" + JsonArray(listOf(sc.id, n.id, n.sourceId).map(::JsonPrimitive)))
    }

    private fun sourceModel(s: Source) = buildJsonObject {
        put("sourceId", s.id); put("id", s.id); put("name", s.name); put("type", s.type); put("muted", s.muted)
        put("resourceId", "Source[\"${s.id}\"]")
    }

    private fun audioModel(s: Source) = buildJsonObject {
        put("sourceId", s.id); put("name", s.name); put("muted", s.muted)
        put("resourceId", "AudioSource[\"${s.id}\"]")
        put("fader", buildJsonObject { put("deflection", s.deflection) })
    }

    private fun message(resourceId: String, emitter: String, data: JsonElement, more: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject {
            put("jsonrpc", "2.0"); put("id", JsonNull)
            put("result", buildJsonObject {
                put("_type", "EVENT"); put("emitter", emitter); put("resourceId", resourceId); put("data", data); more()
            })
        }.toString()

    /** Queues a stream event for every client subscribed to [resourceId]. */
    private fun event(resourceId: String, data: JsonElement) {
        outbox += Triple(null, resourceId, message(resourceId, "STREAM", data))
    }

    private fun flush() {
        for ((to, rid, line) in outbox) {
            if (to != null) send(to, line)
            else clients.filter { rid in it.subs && (token == null || it.authed) }.forEach { send(it, line) }
        }
        outbox.clear()
    }

    private fun send(c: Client, line: String) {
        runCatching { c.out.write(line + "\n"); c.out.flush() }
    }
}

/**
 * Starts the stand-in: `--port=28194` (the default), optional `--token=...` and `--studio-mode`
 * (start with studio mode on).
 */
fun main(args: Array<String>) {
    val opts = args.associate { it.removePrefix("--").substringBefore('=') to it.substringAfter('=', "") }
    val s = StreamlabsStandIn(opts["port"]?.toInt() ?: 28194, opts["token"], "studio-mode" in opts)
    println("Streamlabs Desktop stand-in on 127.0.0.1:${s.port}" + if (opts["token"] != null) " (token required)" else "")
    Thread.currentThread().join()
}
