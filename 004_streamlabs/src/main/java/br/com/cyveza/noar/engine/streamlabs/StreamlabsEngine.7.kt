package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.protocol.StatePatch
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.SharedFlow
import org.slf4j.Logger

class StreamlabsEngine(
    private val log: Logger,
    private val events: SharedFlow<List<StatePatch>>,
) : BroadcastEngine {

    // Applies each received event plus any already queued behind it, then refreshes
    // scenes and audio when those were marked dirty.
    private suspend fun consume(s: SlSession, events: Channel<SlEvent>) {
        // Flags persist across batches until their refresh runs.
        var scenesDirty = false
        var audioDirty = false
        for (ev in events) {
            var cur: SlEvent? = ev
            while (cur != null) {
                try {
                    when (handle(s, cur)) {
                        Dirty.SCENES -> scenesDirty = true
                        Dirty.AUDIO -> audioDirty = true
                        Dirty.NONE -> Unit
                    }
                } catch (e: CancellationException) {
                    // Rethrown so coroutine cancellation ends the loop instead of being logged as
                    // a failed event.
                    throw e
                } catch (e: Exception) {
                    // A failing event is only logged; the rest of the batch is still applied and
                    // refreshed.
                    log.warn("evento ${cur.resourceId} falhou: ${e.javaClass.simpleName}")
                }
                // Drains events already queued without suspending, so a burst causes one scene and
                // one audio refresh instead of one per event.
                cur = events.tryReceive().getOrNull()
            }
            if (scenesDirty) {
                scenesDirty = false
                try {
                    refreshScenes(s)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("reconsulta falhou: ${e.javaClass.simpleName}")
                    // Skips the audio refresh but leaves audioDirty set, so audio is refreshed
                    // after the next received event rather than dropped.
                    continue
                }
            }
            if (audioDirty) {
                audioDirty = false
                try {
                    refreshAudio(s)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    log.warn("reconsulta falhou: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    private enum class Dirty { NONE, SCENES, AUDIO }
}
