/*
 * Wraps a meter-level flow collector and forwards every emitted list unchanged to the downstream
 * collector.
 */
package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.protocol.MeterLevel

import kotlinx.coroutines.flow.FlowCollector

internal class ObsEngineMetersCollector(
    private val downstream: FlowCollector<List<MeterLevel>>,
) : FlowCollector<List<MeterLevel>> {
    override suspend fun emit(value: List<MeterLevel>) = downstream.emit(value)
}
