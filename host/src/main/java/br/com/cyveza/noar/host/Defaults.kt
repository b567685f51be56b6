package br.com.cyveza.noar.host

import java.net.InetAddress
import java.nio.file.Path

/** Nome do computador, como o tablet o mostra. */
fun defaultHostName(): String =
    runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() && it != "localhost" }
        ?: System.getenv("COMPUTERNAME") ?: System.getenv("HOSTNAME") ?: "NoAr Host"

/** Pasta de dados do programa no sistema do usuário. */
fun defaultDataDir(): Path {
    val os = System.getProperty("os.name").lowercase()
    val home = Path.of(System.getProperty("user.home"))
    // Windows prefers APPDATA and falls back to the usual roaming path under home. Other systems
    // use XDG_DATA_HOME, or ~/.local/share when it is unset.
    return when {
        "win" in os -> System.getenv("APPDATA")?.let { Path.of(it) }?.resolve("NoAr") ?: home.resolve("AppData/Roaming/NoAr")
        "mac" in os -> home.resolve("Library/Application Support/NoAr")
        else -> (System.getenv("XDG_DATA_HOME")?.let { Path.of(it) } ?: home.resolve(".local/share")).resolve("noar")
    }
}
