package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineKind

/**
 * The two sets can differ. An engine may be running without being reported as installed, and
 * auto() handles each set on its own.
 */
interface EngineDetector {
    /** Engines alvo ATIVOS no momento (rodando). */
    fun running(): Set<EngineKind>

    /** Engines alvo INSTALADOS no momento (presentes, independente de estarem rodando). */
    fun installed(): Set<EngineKind>
}
