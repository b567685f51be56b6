package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineKind

/** Escolhe o engine alvo, DETERMINÍSTICO sobre os conjuntos dados. */
object EngineChooser {

    /**
     * 1. Exatamente UM rodando → ele vence.
     * 2. Mais de um rodando → OBS (desempate fixo, não a ordem da detecção).
     * 3. Ninguém rodando e exatamente um INSTALADO → ele.
     * 4. Sobra OBS.
     */
    fun auto(installed: Set<EngineKind>, running: Set<EngineKind>): EngineKind {
        // The order of these branches matters: running engines are checked before installed ones,
        // so a running engine wins over a sole installed one.
        return when {
            running.size == 1 -> running.first()
            running.size > 1 -> EngineKind.OBS
            // With nothing running and zero or several engines installed, the result falls through
            // to OBS.
            installed.size == 1 -> installed.first()
            else -> EngineKind.OBS
        }
    }

    /** Traduz a [PreferredEngine] pro [EngineKind] correspondente; AUTO usa a detecção do [detector]. */
    fun fromPreference(p: PreferredEngine, detector: EngineDetector): EngineKind = when (p) {
        PreferredEngine.OBS -> EngineKind.OBS
        PreferredEngine.STREAMLABS -> EngineKind.STREAMLABS
        PreferredEngine.AUTO -> auto(detector.installed(), detector.running())
    }

    /**
     * Decide o alvo de um SOCKET ESPECÍFICO. `requested` vem do socket (null = nenhum); um valor
     * reconhecido força o alvo. Senão, cai na [preferred] ou na detecção AUTO. Puro: recebe tudo injetado.
     */
    fun resolve(requested: String?, preferred: PreferredEngine, detector: EngineDetector): EngineSelection = when (requested) {
        "streamlabs" -> EngineSelection(EngineKind.STREAMLABS, fake = false, forced = true)
        "obs" -> EngineSelection(EngineKind.OBS, fake = false, forced = true)
        "fake-streamlabs" -> EngineSelection(EngineKind.STREAMLABS, fake = true, forced = true)
        "fake-obs" -> EngineSelection(EngineKind.OBS, fake = true, forced = true)
        else -> EngineSelection(fromPreference(preferred, detector), fake = false, forced = false)
    }

    /**
     * Preferência fixa (OBS/STREAMLABS): restart se [startedKind] difere dela. Preferência AUTO: sem
     * restart se o host já iniciou em AUTO; senão, restart se o alvo detectado ([autoKind], só chamado
     * nesse caso) difere de [startedKind], o kind REALMENTE iniciado no host.
     */
    fun restartNeeded(
        preferred: PreferredEngine,
        startedWith: PreferredEngine,
        startedKind: EngineKind,
        autoKind: () -> EngineKind,
    ): Boolean = when {
        // A fixed preference needs only startedKind. autoKind is never invoked on this path, so no
        // detection runs.
        preferred == PreferredEngine.OBS -> startedKind != EngineKind.OBS
        preferred == PreferredEngine.STREAMLABS -> startedKind != EngineKind.STREAMLABS
        // A host that already started in AUTO keeps its running engine even when detection would
        // now choose differently.
        startedWith == PreferredEngine.AUTO -> false
        else -> autoKind() != startedKind
    }
}
