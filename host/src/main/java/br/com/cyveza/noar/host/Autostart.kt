package br.com.cyveza.noar.host

import java.nio.file.Path

/**
 * Auto-start "Iniciar com o sistema". Seleciona o backend por SO, gera o comando pro [backend] e
 * o aplica SÓ apontando pra [exe] (o executável instalado).
 */
class Autostart(private val exe: String?, private val backend: AutostartBackend?) {

    /**
     * Both must be present, because isEnabled and set dereference exe and backend with !! only
     * after this check passes.
     */
    val available: Boolean get() = exe != null && backend != null

    /**
     * Any exception from the backend reads as "not enabled", so a failing registry or file check
     * never reaches the caller.
     */
    fun isEnabled(): Boolean = available && runCatching { backend!!.isEnabled(exe!!) }.getOrDefault(false)

    /** Aplica. Nunca lança — indisponível ou qualquer falha do backend vira `false`. */
    fun set(enabled: Boolean): Boolean {
        if (!available) return false
        // Disabling needs no exe path; the backend removes whatever entry it owns. A thrown
        // IOException becomes false here.
        return runCatching { if (enabled) backend!!.enable(exe!!) else backend!!.disable() }.getOrDefault(false)
    }

    companion object {
        const val NAME: String = "NoAr"
        const val LABEL: String = "br.com.cyveza.noar"

        /**
         * Factory real. [exe] vem de `jpackage.app-path` (runtime jpackaged); nulo ou em branco
         * ⇒ indisponível. SO e `home` injetáveis.
         */
        fun forSystem(
            exe: String? = System.getProperty("jpackage.app-path")?.takeIf { it.isNotBlank() },
            os: String = System.getProperty("os.name").lowercase(),
            home: Path = Path.of(System.getProperty("user.home")),
        ): Autostart = Autostart(
            exe,
            when {
                "win" in os -> WindowsRunBackend()
                "mac" in os -> MacLaunchAgentBackend(home.resolve("Library/LaunchAgents"))
                else -> {
                    // An XDG_CONFIG_HOME that is set takes precedence; when it is unset the base
                    // is ~/.config, so the entry lands in ~/.config/autostart.
                    val xdg = System.getenv("XDG_CONFIG_HOME")
                    val base = if (xdg != null) Path.of(xdg) else home.resolve(".config")
                    LinuxXdgBackend(base.resolve("autostart"))
                }
            },
        )

        // --- geradores de comando/arquivo (puros) ---

        /** Windows: o valor do autostart é o caminho do exe entre aspas. */
        fun windowsRunValue(exe: String): String = "\"$exe\""

        /** macOS LaunchAgent `.plist` apontando pro exe, com `RunAtLoad`. */
        fun launchAgentPlist(exe: String): String = """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
            |<plist version="1.0">
            |<dict>
            |    <key>Label</key><string>$LABEL</string>
            |    <key>ProgramArguments</key><array><string>${xml(exe)}</string></array>
            |    <key>RunAtLoad</key><true/>
            |</dict>
            |</plist>
            |
        """.trimMargin()

        /** Linux/XDG entrada `.desktop` em `autostart/`, apontando pro exe. */
        fun xdgDesktop(exe: String): String = buildString {
            // The output uses appendLine, so every line ends with a newline, including the last
            // one.
            appendLine("[Desktop Entry]")
            appendLine("Type=Application")
            appendLine("Name=$NAME")
            appendLine("Comment=NoAr Host")
            // The exe path goes through desktopExec, so a path with spaces still forms a single
            // Exec argument.
            appendLine("Exec=${desktopExec(exe)}")
            appendLine("Terminal=false")
            appendLine("X-GNOME-Autostart-enabled=true")
        }

        /**
         * The & must be replaced first, or the & introduced by &lt; and &gt; would be escaped a
         * second time.
         */
        private fun xml(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        /** Põe o exe entre aspas (escapando `\` e `"`) só quando tem espaço, aspas ou barra invertida. */
        private fun desktopExec(exe: String): String =
            if (exe.any { it.isWhitespace() || it == '"' || it == '\\' }) {
                "\"" + exe.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            } else {
                // A plain path like /opt/noar/bin/NoAr is returned unquoted. A path like /opt/No
                // Ar/x becomes "/opt/No Ar/x".
                exe
            }
    }
}
