package br.com.cyveza.noar.engine.obs

/**
 * Onde achar o servidor `obs-websocket` do OBS: host, porta e senha (null quando o servidor não
 * pede autenticação).
 */
data class ObsSettings(
    val host: String = "127.0.0.1",
    val port: Int = 4455,
    val password: String? = null,
    /** Whether the server is switched on in OBS; an unreachable, switched-off server is reported as SERVER_DISABLED. */
    val enabled: Boolean = true,
)
