package br.com.cyveza.noar.protocol

/**
 * Configuração do motor junto com as referências das cenas e fontes novas.
 */
data class Reconciled(
    val config: EngineConfig,
    val newScenes: List<EngineRef>,
    val newSources: List<EngineRef>,
)
