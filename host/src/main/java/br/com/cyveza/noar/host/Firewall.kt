package br.com.cyveza.noar.host

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Vigilante do firewall do host. A sondagem da máquina fica atrás de [probe]/[state]; a decisão em si é a lógica pura
 * [FirewallRules.evaluate]. O glue real com o sistema vem de [forSystem].
 *
 * A leitura (PowerShell) é cara e síncrona: o polling periódico ([start]) roda em IO e quem consome só lê [state].
 */
class Firewall(
    /** Caminho do PRÓPRIO .exe — a regra é por programa, então o netsh aponta pra ele, não pra "qualquer app". */
    val exe: String?,
    private val probe: (() -> FirewallState)?,
) {
    /** Atualizado por [refresh]. Começa desconhecido, inclusive quando não há como sondar (Linux/Mac/dev). */
    @Volatile
    var state: FirewallState = FirewallState.UNKNOWN
        private set

    /** Comando de uma linha pra colar no CMD de admin, só se o firewall está de fato bloqueando. */
    val command: String?
        get() = exe?.takeIf { state == FirewallState.BLOCKED }?.let { FirewallRules.addRuleCommand(it) }

    /**
     * Síncrono e pesado (chama o PowerShell): rodar numa thread de IO, nunca na de UI.
     * Falha vira UNKNOWN; sem [probe], também UNKNOWN.
     */
    fun refresh() {
        // Any exception from the probe becomes UNKNOWN, so the polling loop in start keeps
        // running.
        state = probe?.let { runCatching { it() }.getOrDefault(FirewallState.UNKNOWN) } ?: FirewallState.UNKNOWN
    }

    /** Mantém o estado fresco em IO enquanto o [scope] estiver ativo. Bloqueado = sonda a cada [blockedEveryMs];
     *  caso contrário a cada [okEveryMs]. No-op sem como sondar. */
    fun start(scope: CoroutineScope, okEveryMs: Long = 60_000, blockedEveryMs: Long = 10_000) {
        if (probe == null) return
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                refresh()
                // The interval is picked from the state just refreshed, so a blocked host is
                // re-checked within 10 s after a fix.
                delay(if (state == FirewallState.BLOCKED) blockedEveryMs else okEveryMs)
            }
        }
    }

    companion object {
        fun none(): Firewall = Firewall(null, null)

        /** Glue real pra o EXE jpackage no Windows; em qualquer outro SO é inerte (sem sonda, estado UNKNOWN). */
        fun forSystem(
            exe: String? = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() }
                ?: ProcessHandle.current().info().command().orElse(null),
            os: String = System.getProperty("os.name").lowercase(),
            run: (String) -> Pair<Int, String> = ::runPowerShell,
        ): Firewall =
            if (exe == null || !os.contains("win")) {
                // Keeps the exe so the instance still has a path, but without a probe the state
                // stays UNKNOWN forever.
                Firewall(exe, null)
            } else {
                Firewall(exe) {
                    val (code, output) = run(exe)
                    // A non-zero exit, including the -1 from a timeout, becomes UNKNOWN rather
                    // than being parsed as a verdict.
                    if (code == 0) FirewallRules.evaluate(output) else FirewallState.UNKNOWN
                }
            }

        /** Escreve a query no stdin de um PowerShell -NoProfile e passa o caminho do exe por variável de ambiente,
         *  sem colocá-lo na linha de comando. */
        private fun runPowerShell(exe: String): Pair<Int, String> {
            val systemRoot = System.getenv("SystemRoot")
            // An absolute path under SystemRoot is preferred; the bare name, resolved through
            // PATH, is only the fallback.
            val powershell = systemRoot
                ?.let { "$it\\System32\\WindowsPowerShell\\v1.0\\powershell.exe" }
                ?: "powershell.exe"
            val process = ProcessBuilder(
                powershell, "-NoProfile", "-NonInteractive", "-ExecutionPolicy", "Bypass", "-Command", "-",
            )
                .redirectErrorStream(true)
                .apply { environment()["NOAR_FW_EXE"] = exe }
                .start()
            // Closing stdin marks the end of the script read by "-Command -"; without it
            // PowerShell keeps waiting and hits the 20 s timeout.
            process.outputStream.use { it.write(FirewallRules.queryScript.toByteArray()) }
            // Se o PowerShell ficar pendurado, mata o processo e devolve código -1 em vez de prender a thread.
            // Lê a saída em paralelo pra o pipe não encher e bloquear o filho antes.
            var out = ""
            // Reading runs on its own daemon thread so a child blocked on a full pipe cannot stall
            // waitFor, and a stuck read cannot keep the JVM alive.
            val reader = Thread { out = process.inputStream.readBytes().toString(Charsets.UTF_8) }.apply { isDaemon = true; start() }
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return -1 to ""
            }
            // If the reader has not finished within two seconds, the exit code is returned with
            // whatever output was captured so far, possibly empty.
            reader.join(2_000)
            return process.exitValue() to out
        }
    }
}
