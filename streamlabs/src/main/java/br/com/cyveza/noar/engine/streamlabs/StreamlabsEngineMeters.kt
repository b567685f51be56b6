package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.protocol.MeterLevel
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.FlowCollector

// Emits no meter levels; just suspends until the collector is cancelled.
internal suspend fun FlowCollector<List<MeterLevel>>.meters() {
    // awaitCancellation never returns normally; it throws CancellationException on cancel, so this
    // flow never completes by itself.
    awaitCancellation()
}
