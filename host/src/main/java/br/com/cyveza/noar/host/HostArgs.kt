package br.com.cyveza.noar.host

import java.nio.file.Path

/**
 * Argumentos da linha de comando do host.
 *
 *   --engine=auto|obs|streamlabs|fake-obs|fake-streamlabs   (padrão: auto)
 *   --data=CAMINHO    raiz dos dados
 *   --no-tray         não usar o ícone da bandeja
 */
class HostArgs private constructor(
    opts: Map<String, String>,
    val noTray: Boolean,
) {
    val opts: Map<String, String> = opts

    /** Chave de motor explícita ou nula (auto). */
    val engine: String? = opts["engine"]?.lowercase()?.takeIf { it != "auto" }

    val dataDir: Path? = opts["data"]?.let { Path.of(it) }

    companion object {
        val ENGINES = setOf("obs", "streamlabs", "fake-obs", "fake-streamlabs")

        /** Interpreta os argumentos; lança IllegalArgumentException se o motor for desconhecido. */
        fun parse(args: Array<String>): HostArgs {
            // Only "--key=value" tokens become options; a bare flag such as "--no-tray" has no "="
            // and is dropped here. Splitting with limit 2 keeps later "=" in the value, so
            // "--data=a=b" gives "a=b". A repeated key keeps its last value.
            val opts = args
                .filter { it.startsWith("--") }
                .map { it.removePrefix("--") }
                .mapNotNull { s ->
                    val parts = s.split("=", limit = 2)
                    if (parts.size == 2) parts[0] to parts[1] else null
                }
                .toMap()

            // The check is case-insensitive, matching the lowercasing in engine, so "--engine=OBS"
            // is accepted.
            opts["engine"]?.lowercase()?.let { e ->
                require(e == "auto" || e in ENGINES) {
                    "Motor desconhecido: ${opts["engine"]}. Use auto, obs, streamlabs, fake-obs ou fake-streamlabs."
                }
            }
            // The flag must match exactly; "--no-tray=true" is not recognized.
            return HostArgs(opts, args.contains("--no-tray"))
        }
    }
}
