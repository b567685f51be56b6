/*
 * Reports whether an engine status has settled: ready, needing credentials, or failed.
 */
package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus

internal fun isSettled(status: EngineStatus): Boolean =
    status.state == EngineState.READY || status.state == EngineState.NEEDS_CREDENTIALS || status.state == EngineState.FAILED
