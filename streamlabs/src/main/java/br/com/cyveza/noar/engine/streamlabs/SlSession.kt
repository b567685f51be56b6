package br.com.cyveza.noar.engine.streamlabs

import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Helpers ([asObj]/[str]/[bool]/[num]/[arr]) para ler campos de um `JsonElement` já em mãos
 * (o conteúdo de `result` ou a `data` de um evento).
 */
fun JsonElement?.asObj(): JsonObject? = this as? JsonObject
/**
 * JsonNull is a JsonPrimitive, so it is filtered out; numbers and booleans come back as their text
 * content.
 */
fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
/**
 * Strict parsing accepts only "true" or "false"; any other text gives null, not false.
 */
fun JsonObject.bool(k: String): Boolean? = str(k)?.toBooleanStrictOrNull()
fun JsonObject.num(k: String): Double? = str(k)?.toDoubleOrNull()
/**
 * A missing or non-array field yields an empty array, so callers can iterate without a null check.
 */
fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())

/**
 * Conexão JSON-RPC com o Streamlabs Desktop sobre TCP, formato JSON
 * linha-a-linha.
 *
 * Uma sessão = uma conexão TCP. Reconectar é responsabilidade do cliente
 * (cria uma nova sessão). Uma thread de leitura despacha as respostas e os
 * eventos; eventos vão para o [Channel] compartilhado com o cliente.
 */
internal class SlSession(
    host: String,
    port: Int,
    connectTimeoutMs: Int,
    private val events: Channel<SlEvent>,
) {
    private val json = Json { ignoreUnknownKeys = true }
    private val ids = AtomicLong()

    /** request-response: id -> deferred aguardando a resposta. */
    private val pending = ConcurrentHashMap<Long, CompletableDeferred<SlResponse>>()

    /** promises (`emitter: PROMISE`): o resultado chega num evento à parte. */
    private val promises = ConcurrentHashMap<String, CompletableDeferred<SlPromiseResult>>()

    private val socket = Socket()

    /** Completa quando a conexão cai (leitura falhou/encerrada) ou é fechada. */
    val closed = CompletableDeferred<Throwable?>()

    init {
        try {
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            socket.tcpNoDelay = true
        } catch (e: Exception) {
            runCatching { socket.close() }
            throw e
        }
        // A daemon thread does not keep the JVM alive; it ends when the socket closes and readLine
        // fails or returns null.
        Thread(::readLoop, "noar-sl-leitura").apply {
            isDaemon = true
        }.start()
    }

    private fun readLoop() {
        var cause: Throwable? = null
        try {
            val reader = socket.getInputStream().bufferedReader(Charsets.UTF_8)
            while (true) {
                val line = reader.readLine() ?: break
                if (line.isBlank()) continue
                // A malformed line is dropped so one bad message does not end the read loop and
                // the session.
                runCatching { handle(line) }
            }
        } catch (e: Exception) {
            cause = e
        }
        finish(cause)
    }

    /**
     * Runs from both the reader thread and close(); complete() only takes effect once, so closed
     * keeps the first cause. Waiting requests fail with code -1 instead of hanging until their
     * timeout.
     */
    private fun finish(cause: Throwable?) {
        closed.complete(cause)
        val err = SlRequestException(-1, "conexão encerrada")
        pending.values.forEach { it.completeExceptionally(err) }
        pending.clear()
    }

    private fun handle(line: String) {
        val msg = json.parseToJsonElement(line).jsonObject
        val result = msg["result"]
        val id = (msg["id"] as? JsonPrimitive)
            ?.takeIf { it !is JsonNull }
            ?.content?.toLongOrNull()
        val resultObj = result as? JsonObject
        val type = resultObj?.get("_type")?.jsonPrimitive?.content

        when (type) {
            "EVENT" -> {
                val resourceId = resultObj["resourceId"]?.jsonPrimitive?.content ?: return
                if (resultObj["emitter"]?.jsonPrimitive?.content == "PROMISE") {
                    val rejected = resultObj["isRejected"]?.jsonPrimitive?.content == "true"
                    promises.getOrPut(resourceId) { CompletableDeferred() }
                        .complete(SlPromiseResult(resultObj["data"], rejected))
                } else {
                    // trySend never blocks the reader thread; if the channel cannot accept the
                    // event it is dropped.
                    events.trySend(SlEvent(resourceId, resultObj["data"]))
                }
            }
            else -> {
                // Replies without a numeric id, or whose request already timed out, are ignored.
                if (id == null) return
                val deferred = pending.remove(id) ?: return
                val err = msg["error"] as? JsonObject
                if (err != null) {
                    deferred.complete(
                        SlResponse(
                            result = null,
                            errorCode = err["code"]?.jsonPrimitive?.int ?: -32000,
                            errorMessage = err["message"]?.jsonPrimitive?.content ?: "",
                        ),
                    )
                } else {
                    // Resposta que devolve uma promise: o resultado chega
                    // depois num evento PROMISE com este resourceId.
                    val promiseId = resultObj
                        ?.takeIf { it["_type"]?.jsonPrimitive?.content == "SUBSCRIPTION" &&
                            it["emitter"]?.jsonPrimitive?.content == "PROMISE" }
                        ?.get("resourceId")?.jsonPrimitive?.content
                    deferred.complete(SlResponse(result = result, errorCode = null, errorMessage = null, promiseId = promiseId))
                }
            }
        }
    }

    /**
     * Returns false instead of throwing, so the caller can unregister its pending entry.
     */
    private fun write(text: String): Boolean {
        return try {
            // Locks the socket so concurrent requests do not interleave bytes of two lines.
            synchronized(socket) {
                socket.getOutputStream().apply {
                    write((text + '\n').toByteArray(Charsets.UTF_8))
                    flush()
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Envia um JSON-RPC request e aguarda a resposta correspondente.
     *
     * @param resource recurso-alvo, enviado em `params.resource`.
     * @param method nome do método.
     * @param args conteúdo de `params.args`. Defaults para array vazio.
     * @param timeoutMs lança [kotlinx.coroutines.TimeoutCancellationException]
     *  (via `withTimeout`) se a resposta não chegar a tempo.
     */
    suspend fun request(
        resource: String,
        method: String,
        args: JsonArray = JsonArray(emptyList()),
        timeoutMs: Long,
    ): SlResponse {
        val id = ids.incrementAndGet()
        val deferred = CompletableDeferred<SlResponse>()
        // Registered before writing so a reply read back immediately still finds its deferred.
        pending[id] = deferred
        val payload = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id)
            put("method", method)
            put(
                "params",
                buildJsonObject {
                    put("resource", resource)
                    put("args", args)
                },
            )
        }.toString()
        // On a failed write nothing was sent, so the entry is removed here; otherwise it would
        // wait until timeout.
        if (!write(payload)) {
            pending.remove(id)
            throw SlRequestException(-1, "conexão fechada")
        }
        return try {
            withTimeout(timeoutMs) { deferred.await() }
        } catch (ce: CancellationException) {
            pending.remove(id)
            throw ce
        }
    }

    /**
     * Aguarda uma promise devolvida por [request]. Devolve `null` se o tempo
     * esgotar.
     */
    suspend fun awaitPromise(id: String, timeoutMs: Long): SlPromiseResult? {
        // Shares the deferred with the reader thread, whichever side creates it first; removal in
        // finally drops it after the wait, even on timeout.
        val deferred = promises.getOrPut(id) { CompletableDeferred() }
        return try {
            withTimeoutOrNull(timeoutMs) { deferred.await() }
        } finally {
            promises.remove(id)
        }
    }

    /**
     * Closing the socket also ends readLoop, which calls finish again with no further effect.
     */
    fun close() {
        runCatching { socket.close() }
        finish(null)
    }
}
