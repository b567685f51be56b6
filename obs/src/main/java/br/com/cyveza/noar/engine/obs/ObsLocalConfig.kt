/*
 * Finds and reads the obs-websocket plugin's local config file and turns it into ObsSettings.
 * defaultPath picks the location for the current OS. read parses that file's JSON, uses defaults
 * for missing keys, and returns null when the file is absent or anything fails.
 */
package br.com.cyveza.noar.engine.obs

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lê a configuração LOCAL do obs-websocket. Caminhos por SO:
 *  - Windows: %APPDATA%\obs-studio\plugin_config\obs-websocket\config.json
 *  - macOS:   ~/Library/Application Support/obs-studio/plugin_config/obs-websocket/config.json
 *  - Linux:   $XDG_CONFIG_HOME/obs-studio/plugin_config/obs-websocket/config.json
 *             (ou ~/.config/obs-studio/...)
 */
object ObsLocalConfig {

    fun defaultPath(): Path {
        val os = System.getProperty("os.name").lowercase()
        val home = Path.of(System.getProperty("user.home"))
        val base = when {
            // If APPDATA is unset, the fallback is AppData/Roaming under the user's home
            // directory.
            os.contains("win") -> Path.of(System.getenv("APPDATA") ?: home.resolve("AppData/Roaming").toString())
            os.contains("mac") -> home.resolve("Library/Application Support")
            else -> Path.of(System.getenv("XDG_CONFIG_HOME") ?: home.resolve(".config").toString())
        }
        return base.resolve("obs-studio/plugin_config/obs-websocket/config.json")
    }

    /** Configuração local ou `null` se não existir/não ler. */
    fun read(path: Path = defaultPath()): ObsSettings? = runCatching {
        // This return leaves read with null directly, and getOrNull turns any read, parse or type
        // error into null.
        if (!Files.exists(path)) return null
        val cfg = Json.parseToJsonElement(Files.readString(path)).jsonObject
        // auth_required defaults to false, and then the password is dropped even if present; an
        // empty password also becomes null.
        val authRequired = cfg["auth_required"]?.jsonPrimitive?.boolean ?: false
        // A missing server_port becomes 4455 and a missing server_enabled becomes true.
        ObsSettings(
            port = cfg["server_port"]?.jsonPrimitive?.int ?: 4455,
            password = if (authRequired) cfg["server_password"]?.jsonPrimitive?.content?.ifEmpty { null } else null,
            enabled = cfg["server_enabled"]?.jsonPrimitive?.boolean ?: true,
        )
    }.getOrNull()
}
