package br.com.cyveza.noar.host

import java.util.Properties

/** Versão do host lida do noar-host.properties; "dev" se ausente, vazia ou não filtrada. */
val HOST_VERSION: String = runCatching {
    val p = Properties()
    HostServer::class.java.getResourceAsStream("/noar-host.properties")?.use { p.load(it) }
    // A value still holding "$" means the resource was not filtered, so it falls back to "dev"
    // like a missing or blank one.
    p.getProperty("version")
}.getOrNull()?.takeIf { !it.isBlank() && !it.contains("$") } ?: "dev"
