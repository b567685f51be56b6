/*
 * Reports which streaming engines are installed and which are currently running. installed()
 * checks whether any known path for each EngineKind exists, and running() matches the current
 * process names against known executable names. The candidate paths depend on the detected OS, and
 * the Windows ones are built from environment variables. The injected functions let callers
 * replace the filesystem, environment and process listing.
 */
package br.com.cyveza.noar.host

import br.com.cyveza.noar.protocol.EngineKind
import java.nio.file.Files
import java.nio.file.Path

/**
 * Detecção de verdade: checa instalação (caminhos conhecidos por OS) e processos em execução. Os defaults
 * usam o sistema real; [os]/[env]/[exists]/[processNames] podem ser injetados.
 */
class SystemEngineDetector(
    private val os: String = System.getProperty("os.name").lowercase(),
    private val env: (String) -> String? = { System.getenv(it) },
    private val exists: (Path) -> Boolean = { Files.exists(it) },
    private val processNames: () -> Sequence<String> = ::systemProcessNames,
) : EngineDetector {

    // A kind counts as installed when at least one of its candidate paths exists, so a kind with
    // an empty path list is never reported.
    override fun installed(): Set<EngineKind> =
        EngineKind.entries.filter { kind -> candidatePaths(kind).any(exists) }.toSet()

    override fun running(): Set<EngineKind> {
        // Lowercasing makes the match case-insensitive against the lowercase executable names, so
        // "OBS64.EXE" matches "obs64.exe".
        val names = processNames().map { it.lowercase() }.toSet()
        return EngineKind.entries.filter { kind -> processExecutables(kind).any { it in names } }.toSet()
    }

    /** Caminhos de instalação conhecidos por OS. */
    fun candidatePaths(kind: EngineKind): List<Path> = when {
        // Any OS name that contains neither "win" nor "mac" falls through to the Linux list.
        os.contains("win") -> when (kind) {
            EngineKind.OBS -> candidateDirs("ProgramFiles", "ProgramFiles(x86)")
                .map { it.resolve("obs-studio/bin/64bit/obs64.exe") }
            // Two folder names are tried under each Program Files directory and under
            // LOCALAPPDATA\Programs, giving up to eight paths when all three variables are set.
            EngineKind.STREAMLABS ->
                candidateDirs("ProgramFiles", "ProgramFiles(x86)").flatMap { base ->
                    listOf("Streamlabs OBS", "Streamlabs Desktop").map { base.resolve(it) }
                } + candidateDirs("LOCALAPPDATA").flatMap { base ->
                    listOf("streamlabs-desktop", "Streamlabs Desktop").map {
                        base.resolve("Programs").resolve(it)
                    }
                }
        }
        os.contains("mac") -> when (kind) {
            EngineKind.OBS -> listOf(Path.of("/Applications/OBS.app"))
            EngineKind.STREAMLABS -> listOf(
                Path.of("/Applications/Streamlabs Desktop.app"),
                Path.of("/Applications/Streamlabs OBS.app"),
            )
        }
        else /* linux */ -> when (kind) {
            EngineKind.OBS -> listOf(
                Path.of("/usr/bin/obs"),
                Path.of("/usr/local/bin/obs"),
                Path.of("/var/lib/flatpak/app/com.obsproject.Studio"),
            )
            // installed() never reports Streamlabs on Linux, but running() can still detect it by
            // process name.
            EngineKind.STREAMLABS -> emptyList()
        }
    }

    /** Nomes de executável (minúsculos) que indicam o motor rodando. */
    fun processExecutables(kind: EngineKind): List<String> = when (kind) {
        EngineKind.OBS -> listOf("obs64.exe", "obs", "obs64")
        EngineKind.STREAMLABS -> listOf(
            "streamlabs desktop.exe", "streamlabs obs.exe", "streamlabs desktop", "streamlabs obs",
        )
    }

    // Unset variables are skipped, so if ProgramFiles(x86) is missing, OBS has only one candidate
    // path.
    private fun candidateDirs(vararg vars: String): List<Path> =
        vars.mapNotNull { env(it) }.map { Path.of(it) }
}
