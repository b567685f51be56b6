package br.com.cyveza.noar.engine.streamlabs

import br.com.cyveza.noar.protocol.EngineState
import br.com.cyveza.noar.protocol.EngineStatus

// True when the token flow has resolved: READY, NEEDS_CREDENTIALS, or FAILED.
internal val EngineStatus.isTokenSettled: Boolean
    get() =
        state == EngineState.READY ||
            state == EngineState.NEEDS_CREDENTIALS ||
            state == EngineState.FAILED
