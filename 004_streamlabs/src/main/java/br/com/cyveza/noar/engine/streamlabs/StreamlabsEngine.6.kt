package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

class StreamlabsEngine(
    private val pollMs: Long,
) : BroadcastEngine {

    private val log: Logger = LoggerFactory.getLogger(StreamlabsEngine::class.java)

    @Volatile private var state = StudioState()
    @Volatile private var audioRes: Map<String, String> = emptyMap() // sourceId → resourceId

    /** Atualiza a lista de canais de áudio e o mapa `sourceId → resourceId`. */
    private suspend fun refreshAudio(s: SlSession) = coroutineScope {
        // Both requests run concurrently; the type map is needed before building the channels.
        val srcs = async { req(s, "AudioService", "fetchAudioSources") }
        val types = async { req(s, "SourcesService", "fetchAllByType") }
        val typeOf = types.await().array?.mapNotNull { it.asObj() }?.associate { o ->
            (o.str("sourceId") ?: "") to (o.str("type") ?: "")
        }.orEmpty()
        val objs = srcs.await().array?.mapNotNull { it.asObj() }.orEmpty()
        // Without a resourceId, one is built from the sourceId, e.g. AudioSource["abc"].
        audioRes = objs.associate { o -> (o.str("sourceId") ?: "") to (o.str("resourceId")
            ?: """AudioSource["${o.str("sourceId")}"]""") }
        val channels = objs.map { o -> channelOf(o, typeOf) }
        if (channels != state.audio) publish(StatePatch.AudioList(channels))
    }

    /**
     * Sincroniza o estado por polling: periodicamente lê
     * `getSources` (nível + mudo) e atualiza volume/mute. Se os canais mudaram
     * (criação/remoção de fontes), refaz a lista completa também.
     */
    private suspend fun pollLoop(s: SlSession) {
        while (true) {
            delay(pollMs)
            try {
                // A reply without an array skips this round.
                val arr = req(s, "AudioService", "getSources").array ?: continue
                val objs = arr.mapNotNull { it.asObj() }
                // A different count also covers removed sources, which the per-source loop cannot
                // detect.
                var refresh = objs.size != state.audio.size
                val updates = buildList {
                    for (o in objs) {
                        val cur = state.audio.firstOrNull { it.ref.id == o.str("sourceId") }
                        if (cur == null) {
                            // canal novo que ainda não conhecemos → refaz a lista
                            refresh = true
                            continue
                        }
                        // A missing fader keeps the known position, and the value is clamped to
                        // 0..1.
                        val deflection = ((o["fader"] as? JsonObject)?.num("deflection")?.toFloat()
                            ?: cur.position).coerceIn(0f, 1f)
                        val muted = o.bool("muted") ?: cur.muted
                        // The 0.002 tolerance keeps tiny fader jitter from publishing a patch on
                        // every poll.
                        if (abs(deflection - cur.position) > 0.002f || muted != cur.muted)
                            add(StatePatch.Audio(cur.copy(position = deflection, muted = muted)))
                    }
                }
                publish(updates)
                if (refresh) refreshAudio(s)
            } catch (_: TimeoutCancellationException) {
                // TimeoutCancellationException is a subclass of CancellationException, so this
                // catch must stay before the generic cancellation catch or timeouts would be
                // rethrown instead of closing the session.
                log.warn("Streamlabs não respondeu à consulta: encerrando a conexão")
                s.close()
            } catch (e: CancellationException) {
                // Rethrow so that real coroutine cancellation stops the loop instead of being
                // swallowed by the generic Exception catch below.
                throw e
            } catch (e: SlRequestException) {
                // A request error ends polling for good, unlike other exceptions, which only log
                // and retry on the next tick.
                break
            } catch (e: Exception) {
                log.warn("consulta de áudio falhou: ${e.javaClass.simpleName}")
            }
        }
    }
}
