package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus

/**
 * True for READY, NEEDS_CREDENTIALS and FAILED, the states the engine rests in.
 */
internal fun isSettled(it: EngineStatus): Boolean =
    it.state == EngineState.READY || it.state == EngineState.NEEDS_CREDENTIALS || it.state == EngineState.FAILED
