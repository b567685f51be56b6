package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineKind
import java.nio.file.Path

/** Estado de execução do host. */
class HostRuntime(
    val dataDir: Path? = null,
    val logDir: Path? = null,

    /** Se o engine foi forçado pela linha de comando. */
    val engineForced: Boolean = false,

    /** Motor com que o host foi iniciado. */
    val startedKind: EngineKind? = null,

    /** Preferência de motor do usuário (auto/obs/streamlabs). */
    val startedPreference: PreferredEngine = PreferredEngine.AUTO,

    /** Detector de motor, se houver. */
    val detector: EngineDetector? = null,

    /** Inicialização com o sistema. */
    val autostart: Autostart = Autostart(null, null),

    /** Regras de firewall. */
    val firewall: Firewall = Firewall.none(),
)
