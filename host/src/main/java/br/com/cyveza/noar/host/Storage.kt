package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineConfig
import br.com.cyveza.noar.protocol.EngineKind
import br.com.cyveza.noar.protocol.noArJson
import java.nio.file.Files
import java.nio.file.Path

/**
 * Arquivos do host em [dataDir]: as configurações ([HostSettings]) e uma [EngineConfig] por tipo de
 * motor, a do simulador à parte.
 */
class Storage(private val dataDir: Path) {
    private val settingsFile = dataDir.resolve("host.json")

    /** As configurações salvas; na primeira execução, novas (e já salvas, para o hostId ficar). */
    fun loadSettings(): HostSettings =
        read(settingsFile)?.let { runCatching { noArJson.decodeFromString(HostSettings.serializer(), it) }.getOrNull() }
            ?: HostSettings().also { saveSettings(it) }

    fun saveSettings(settings: HostSettings) =
        write(settingsFile, noArJson.encodeToString(HostSettings.serializer(), settings))

    /**
     * A missing file, or one that fails to decode, yields null, so callers fall back to another
     * config.
     */
    fun loadConfig(kind: EngineKind, simulated: Boolean): EngineConfig? =
        read(configFile(kind, simulated))?.let { runCatching { noArJson.decodeFromString(EngineConfig.serializer(), it) }.getOrNull() }

    fun saveConfig(kind: EngineKind, simulated: Boolean, config: EngineConfig) =
        write(configFile(kind, simulated), noArJson.encodeToString(EngineConfig.serializer(), config))

    /**
     * For example, STREAMLABS with simulated true gives engine-streamlabs-simulado.json, kept
     * apart from engine-streamlabs.json.
     */
    private fun configFile(kind: EngineKind, simulated: Boolean): Path =
        dataDir.resolve("engine-${kind.name.lowercase()}${if (simulated) "-simulado" else ""}.json")

    private fun read(file: Path): String? = if (Files.exists(file)) Files.readString(file) else null

    private fun write(file: Path, text: String) {
        // The directory is created on every write, so saving works on a fresh dataDir.
        Files.createDirectories(dataDir)
        Files.writeString(file, text)
    }
}
