package br.com.cyveza.noar.engine.obs

import br.com.cyveza.noar.engine.BroadcastEngine
import br.com.cyveza.noar.engine.CommandResult
import br.com.cyveza.noar.protocol.OutputPhase
import br.com.cyveza.noar.protocol.OutputState
import br.com.cyveza.noar.protocol.StudioState
import kotlinx.coroutines.delay
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ObsEngine : BroadcastEngine {

    @Volatile
    private var state: StudioState = StudioState()

    @Volatile
    private var session: ObsSession? = null

    @Volatile
    private var ignoreTransitionChange = false

    private suspend fun output(s: ObsSession, cur: OutputState, start: Boolean, record: Boolean): CommandResult {
        // A start or stop already in progress is refused rather than queued.
        if (cur.phase == OutputPhase.STARTING || cur.phase == OutputPhase.STOPPING) {
            return CommandResult.Failed("BUSY")
        }
        if (start == cur.active) return CommandResult.Ok  // idempotente
        val type = (if (start) "Start" else "Stop") + (if (record) "Record" else "Stream")
        val r = req(s, type)
        // Os códigos 500 e 501 também contam como sucesso
        return if (r.ok || r.code == 500 || r.code == 501) CommandResult.Ok
        else CommandResult.Failed("INTERNAL")
    }

    /**
     * CUT robusto a estilo: encontra o nome do "Cortar" nativo pelo tipo (não dá para assumir um nome
     * fixo), ativa-o, dispara a transição do Studio Mode e RESTAURA o estilo anterior.
     */
    private suspend fun cut(s: ObsSession): CommandResult {
        val list = req(s, "GetSceneTransitionList").data
        val cutName = list?.arr("transitions")?.map { it.obj() }
            ?.firstOrNull { it.str("transitionKind") == "cut_transition" }?.str("transitionName")
        // Falls back to the cached state when the list call gives no current name.
        val prev = list?.str("currentSceneTransitionName") ?: state.transition?.name

        // Without a distinct cut style there is nothing to swap or restore, so the current style
        // is used.
        if (cutName == null || prev == null || prev == cutName) {
            // Sem acesso a um "Cortar" distinto do atual: dispara a transição no estilo atual.
            val r = req(s, "TriggerStudioModeTransition")
            return result(r, CommandResult.Failed("INTERNAL"))
        }

        // While set, the cut's own style swaps are marked as internal, so they should not be taken
        // as a user change of the current transition.
        ignoreTransitionChange = true
        return try {
            val set = req(s, "SetCurrentSceneTransition", buildJsonObject { put("transitionName", cutName) })
            if (!set.ok) return CommandResult.Failed("UNSUPPORTED")

            val r = req(s, "TriggerStudioModeTransition")
            // The short pause lets the triggered transition run under the cut style before the
            // previous style is put back; restoring at once could apply the old style to this
            // transition.
            delay(100)
            req(s, "SetCurrentSceneTransition", buildJsonObject { put("transitionName", prev) })

            result(r, CommandResult.Failed("INTERNAL"))
        } finally {
            // Cleared in finally so every exit, including the early UNSUPPORTED return and
            // exceptions, stops ignoring transition changes.
            ignoreTransitionChange = false
        }
    }

}
