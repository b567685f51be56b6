/*
 * Declares what a broadcast engine offers: start and stop, info, status and capabilities as state
 * flows, state changes as batches of patches, meter readings, full state snapshots, command
 * execution and scene screenshots.
 */
package br.com.cyveza.noar.engine

import br.com.cyveza.noar.protocol.Capabilities
import br.com.cyveza.noar.protocol.Command
import br.com.cyveza.noar.protocol.EngineInfo
import br.com.cyveza.noar.protocol.EngineRef
import br.com.cyveza.noar.protocol.EngineStatus
import br.com.cyveza.noar.protocol.MeterLevel
import br.com.cyveza.noar.protocol.StatePatch
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface BroadcastEngine {
    val info: StateFlow<EngineInfo>
    val status: StateFlow<EngineStatus>
    val capabilities: StateFlow<Capabilities>
    /**
     * Unlike the StateFlows above, a SharedFlow need not hold a current value, so snapshot is the
     * way to read the whole state.
     */
    val events: SharedFlow<List<StatePatch>>
    val meters: Flow<List<MeterLevel>>

    suspend fun start()
    suspend fun stop()

    suspend fun snapshot(): StudioState
    suspend fun execute(cmd: Command): CommandResult

    /** A JPEG of [scene], or null when the engine has no image to give. */
    suspend fun screenshot(scene: EngineRef, width: Int, height: Int): ByteArray?
}
