/*
 * Controls autostart through a REG_SZ value named NoAr under the current user's Run key, running
 * reg.exe through an injectable runner that returns the exit code and the output. Each check or
 * change is one reg command, and disable may issue a second query to confirm the value is gone.
 */
package br.com.cyveza.noar.host

import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/** Registro `HKCU\Software\Microsoft\Windows\CurrentVersion\Run`. O executor
 *  de comandos `run` é injetável. */
class WindowsRunBackend(private val run: (List<String>) -> Pair<Int, String> = ::runReg) :
    AutostartBackend {

    private val key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"

    override fun isEnabled(exe: String): Boolean {
        val (code, out) = run(listOf("reg", "query", key, "/v", "NoAr"))
        // Enabled only if the query succeeds and its output contains the expected command,
        // compared case-insensitively.
        return code == 0 && out.contains(Autostart.windowsRunValue(exe), ignoreCase = true)
    }

    override fun enable(exe: String): Boolean =
        run(listOf(
            "reg", "add", key, "/v", "NoAr", "/t", "REG_SZ",
            "/d", asRegArg(Autostart.windowsRunValue(exe)), "/f",
        )).first == 0

    override fun disable(): Boolean {
        val (code, out) = run(listOf("reg", "delete", key, "/v", "NoAr", "/f"))
        if (code == 0) return true
        // Valor ausente em pt-BR/en-US = já desativado.
        val jaAusente = out.lowercase().let {
            // Matched against lowercased reg.exe messages in English and Portuguese, with and
            // without accents.
            it.contains("unable to find") ||
                it.contains("não foi possível localizar") ||
                it.contains("nao foi possivel localizar")
        }
        // Outra falha só conta se o valor ainda existir.
        return jaAusente || run(listOf("reg", "query", key, "/v", "NoAr")).first != 0
    }

    private companion object {
        // Escapa aspas para o argumento /d do reg.exe.
        fun asRegArg(value: String) = value.replace("\"", "\\\"")

        fun runReg(cmd: List<String>): Pair<Int, String> {
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            val out = p.inputStream.readBytes().toString(
                runCatching { Charset.forName(System.getProperty("native.encoding")) }
                    .getOrDefault(Charsets.UTF_8),
            )
            // Output is read to end of stream first; on timeout the process is killed and -1
            // returned with what was read.
            if (!p.waitFor(10, TimeUnit.SECONDS)) {
                p.destroyForcibly(); return -1 to out
            }
            return p.exitValue() to out
        }
    }
}
