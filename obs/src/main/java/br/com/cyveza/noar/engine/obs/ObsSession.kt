/*
 * Wraps one OkHttp WebSocket connection to obs-websocket and routes its traffic. The socket opens
 * as soon as the session is constructed. Listener passes each text frame to handle, which
 * completes hello or identified, sends events to the events channel or meter lists to onMeters,
 * and completes the pending deferred whose requestId matches a response. request and batch
 * register a deferred under a fresh id before sending and then await it with a timeout. finish
 * runs on any close, failure or close() call; it completes closed and fails every request still
 * pending.
 */
package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.protocol.MeterLevel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.float
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** Conteúdo de um primitivo não-nulo da chave, ou null. */
fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
/**
 * Only the exact strings "true" and "false" parse; anything else gives null.
 */
fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
fun JsonObject.num(k: String): Double? = str(k)?.toDoubleOrNull()

/**
 * A missing key or a non-array value gives an empty array instead of null.
 */
fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())

/** Coerção de uma entrada de array (JsonElement) para JsonObject. */
fun JsonElement.obj(): JsonObject = jsonObject

/**
 * Uma conexão WebSocket com o OBS. Ela despacha as mensagens recebidas: cada
 * resposta de requisição (ou de lote) é entregue ao seu requestId, e os eventos
 * vão para o canal de eventos (os medidores de volume vão para [onMeters]).
 */
internal class ObsSession(
    client: OkHttpClient,
    url: String,
    private val events: Channel<ObsEvent>,
    private val onMeters: (List<MeterLevel>) -> Unit,
) {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Counter shared by request and batch, so every id in the session is unique.
     */
    private val ids = AtomicLong(0)
    /**
     * Maps each outstanding requestId to the deferred that its response will complete; entries are
     * removed on response, send failure, timeout or close.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonObject>>()

    /** Termina quando o host envia o Hello. */
    val hello = CompletableDeferred<JsonObject>()

    /** Termina quando o host confirma autenticação (Identified). */
    val identified = CompletableDeferred<Unit>()

    /** Termina quando a conexão se encerra. */
    val closed = CompletableDeferred<ObsClose>()

    /**
     * Volatile, so a write from one thread is visible to reads on any other thread.
     */
    @Volatile
    var subscriptions: Int = 0

    /**
     * The socket is created during construction, so Listener callbacks can fire before the caller
     * touches any other member.
     */
    private val ws: WebSocket = client.newWebSocket(
        Request.Builder().url(url).build(),
        Listener(),
    )

    private inner class Listener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            // Any malformed frame, including an event without eventType, is swallowed here so the
            // listener keeps running.
            runCatching { handle(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close handshake with the same code.
            webSocket.close(code, null)
            finish(ObsClose(code, reason, null))
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            finish(ObsClose(code, reason, null))
        }

        // Failures carry code -1 so callers can tell them from a normal close code.
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            finish(ObsClose(-1, t.message.orEmpty(), t))
        }
    }

    private fun finish(c: ObsClose) {
        // Only the first ObsClose is kept; later finish calls still clear pending but do not
        // change closed.
        closed.complete(c)
        // Qualquer requisição ainda em voo falha em vez de pendurar para sempre.
        val ex = ObsRequestException(-1, "conexão encerrada (${c.code})")
        pending.values.forEach { it.completeExceptionally(ex) }
        pending.clear()
    }

    private fun handle(text: String) {
        val msg = json.parseToJsonElement(text).jsonObject
        // Op codes handled: 0 completes hello, 2 identified, 5 is an event, 7 and 9 are single and
        // batch responses; any other op is ignored.
        val op = msg["op"]?.jsonPrimitive?.int
        val d = msg["d"]?.jsonObject ?: JsonObject(emptyMap())

        when (op) {
            0 -> hello.complete(d)
            2 -> identified.complete(Unit)
            5 -> {
                val type = d["eventType"]!!.jsonPrimitive.content
                val data = d["eventData"] as? JsonObject
                // trySend never suspends; if the channel cannot take the event, it is dropped.
                if (type == "InputVolumeMeters") onMeters(parseMeters(data))
                else events.trySend(ObsEvent(type, data))
            }
            7, 9 -> {
                // Responses without a requestId, or with one no longer pending (timed out, already
                // closed), are ignored.
                val requestId = d["requestId"]?.jsonPrimitive?.content ?: return
                pending.remove(requestId)?.complete(d)
            }
        }
    }

    /**
     * Extrai os níveis dos medidores de um evento `InputVolumeMeters`. Cada
     * entrada traz `inputLevelsMul` (uma lista por canal); de cada canal pegamos
     * os índices 0 e 1. Uma entrada sem níveis vira um único canal zerado.
     */
    private fun parseMeters(data: JsonObject?): List<MeterLevel> {
        // Missing data or a missing inputs key gives an empty list.
        val inputs = data?.get("inputs")?.jsonArray ?: return emptyList()
        return inputs.map { el ->
            val o = el.jsonObject
            val key = o["inputUuid"]?.jsonPrimitive?.content
                ?: ("name:" + o["inputName"]?.jsonPrimitive?.content)
            // Example: inputLevelsMul [[0.5,0.8],[0.4]] gives first [0.5,0.4] and second
            // [0.8,0.0].
            val levels = (o["inputLevelsMul"] as? JsonArray)
                ?.map { ch ->
                    ch.jsonArray.map { it.jsonPrimitive.float }
                } ?: emptyList()
            // Índice 0 e índice 1 de cada canal; valores ausentes viram 0.
            val first = levels.map { ch -> ch.getOrElse(0) { 0f } }
            val second = levels.map { ch -> ch.getOrElse(1) { 0f } }
            // An input with no channels reports a single 0 in both lists, never an empty list.
            MeterLevel(
                key,
                if (first.isEmpty()) listOf(0f) else first,
                if (second.isEmpty()) listOf(0f) else second,
            )
        }
    }

    /**
     * False means OkHttp did not enqueue the frame, which request and batch treat as a closed
     * connection.
     */
    fun send(op: Int, d: JsonObject): Boolean =
        ws.send(buildJsonObject { put("op", op); put("d", d) }.toString())

    /**
     * Null means the timeout expired or the connection closed before Hello arrived.
     */
    suspend fun awaitHello(timeoutMs: Long): JsonObject? =
        withTimeoutOrNull(timeoutMs) { select<JsonObject?> {
            hello.onAwait { it }; closed.onAwait { null }
        } }

    /**
     * False on timeout or on close before Identified arrives.
     */
    suspend fun awaitIdentified(timeoutMs: Long): Boolean =
        withTimeoutOrNull(timeoutMs) { select<Boolean> {
            identified.onAwait { true }; closed.onAwait { false }
        } } ?: false

    suspend fun request(type: String, data: JsonObject? = null, timeoutMs: Long): ObsResponse {
        // The r prefix here and b in batch keep the two kinds of id apart in the shared pending
        // map.
        val requestId = "r${ids.incrementAndGet()}"
        val d = CompletableDeferred<JsonObject>()
        // Registered before sending, so a very fast response still finds its deferred.
        pending[requestId] = d
        val payload = buildJsonObject {
            put("requestType", type)
            put("requestId", requestId)
            if (data != null) put("requestData", data)
        }
        val ok = send(6, payload)
        if (!ok) {
            pending.remove(requestId)
            throw ObsRequestException(-1, "conexão fechada")
        }
        try {
            // A timeout throws TimeoutCancellationException, a CancellationException, so the entry
            // is removed below; a close instead fails the deferred with ObsRequestException.
            return parse(withTimeout(timeoutMs) { d.await() })
        } catch (ce: CancellationException) {
            pending.remove(requestId)
            throw ce
        }
    }

    /** Envia um lote e devolve as respostas de `results`. */
    suspend fun batch(
        requests: List<Pair<String, JsonObject?>>,
        timeoutMs: Long,
    ): List<ObsResponse> {
        val requestId = "b${ids.incrementAndGet()}"
        val d = CompletableDeferred<JsonObject>()
        pending[requestId] = d
        val payload = buildJsonObject {
            put("requestId", requestId)
            // With haltOnFailure false, the host runs every request even after one fails.
            put("haltOnFailure", false)
            put("requests", JsonArray(requests.map { (t, dd) ->
                buildJsonObject { put("requestType", t); dd?.let { put("requestData", it) } }
            }))
        }
        val ok = send(8, payload)
        if (!ok) { pending.remove(requestId); throw ObsRequestException(-1, "conexão fechada") }
        try {
            val resp = withTimeout(timeoutMs) { d.await() }
            // A response without results throws here; its pending entry was already removed by
            // handle.
            return resp["results"]!!.jsonArray.map { parse(it.jsonObject) }
        } catch (ce: CancellationException) {
            pending.remove(requestId)
            throw ce
        }
    }

    private fun parse(d: JsonObject): ObsResponse {
        // Success requires result to read exactly "true"; a missing requestStatus gives ok false
        // and code 0.
        val st = d["requestStatus"]?.jsonObject
        return ObsResponse(
            st?.get("result")?.jsonPrimitive?.content == "true",
            st?.get("code")?.jsonPrimitive?.int ?: 0,
            d["responseData"] as? JsonObject,
            st?.get("comment")?.jsonPrimitive?.content,
        )
    }

    /**
     * Completes closed at once with code 1000; the later onClosed callback cannot replace that
     * value.
     */
    fun close() { ws.close(1000, null); finish(ObsClose(1000, "fechado pelo host", null)) }
}
