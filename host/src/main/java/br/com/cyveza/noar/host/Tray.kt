/*
 * Puts an app icon in the system tray. Its menu, tooltip and pairing notifications all come from a
 * TrayModel, whose actions open the local settings page in the browser, ask Pairing for a new
 * code, or call the exit callback. install builds the menu, loads the icon image and adds the icon
 * to the tray. It then launches two collectors in the caller's scope: one updates the tooltip from
 * the store, and the other announces new pairing codes. If any setup step fails, the failure is
 * logged and install returns null.
 */
package br.com.cyveza.noar.host

import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Ícone do app na bandeja do sistema (AWT). Fonte única das frases: [TrayModel]
 * traduzido por [TrayText]. Oferece abrir a página, parear tablet, estado e sair.
 *
 * Falhas aqui nunca lançam para o host: são só logadas.
 */
class Tray private constructor(
    private val icon: TrayIcon,
    private val tray: SystemTray
) {
    /**
     * This only detaches the icon, and any error is ignored. The collectors launched in install
     * keep running until their scope is cancelled.
     */
    fun remove() {
        runCatching { tray.remove(icon) }
    }

    companion object {
        private val log = LoggerFactory.getLogger("Tray")

        fun install(
            store: StudioStore,
            pairing: Pairing,
            port: Int,
            scope: CoroutineScope,
            onExit: () -> Unit,
            locale: Locale = Locale.getDefault()
        ): Tray? {
            // This returns before any SystemTray call, so headless or unsupported environments get
            // null and a hint to use the page instead.
            if (GraphicsEnvironment.isHeadless() || !SystemTray.isSupported()) {
                log.info("Sem bandeja neste ambiente; use a página http://127.0.0.1:$port/")
                return null
            }
            return runCatching {
                val url = "http://127.0.0.1:$port/"
                val model = TrayModel(locale, object : TrayActions {
                    override fun openSettings() = openBrowser(url)
                    override fun pairTablet() = pairing.newCode()
                    override fun exit() = onExit()
                })

                val menu = PopupMenu().apply {
                    for (item in model.menu()) {
                        if (item.separatorBefore) addSeparator()
                        val mi = MenuItem(item.label)
                        mi.addActionListener { item.action() }
                        add(mi)
                    }
                }
                // The OS check is a lowercase substring match, so any os.name containing "mac"
                // gets the alternative image.
                val file = if (System.getProperty("os.name").lowercase().contains("mac"))
                    "tray/lampada-modelo-64.png" else "tray/lampada-64.png"
                // Recurso ausente vira falha, logada abaixo.
                val image = Toolkit.getDefaultToolkit()
                    .getImage(Tray::class.java.getResource("/$file")
                        ?: error("Ícone da bandeja ausente: $file"))
                val icon = TrayIcon(image, model.brand, menu).apply {
                    isImageAutoSize = true // AWT ajusta a imagem ao tamanho da bandeja
                    addActionListener { openBrowser(url) } // clique no ícone == abrir a aba
                }
                val tray = SystemTray.getSystemTray().also { it.add(icon) }

                scope.launch {
                    // combine emits again whenever either flow changes. The tooltip receives the
                    // state's enum name and the number of connected entries.
                    combine(store.status, store.connected) { st, c ->
                        model.tooltip(st.state.name, c.size)
                    }.collect { icon.toolTip = it }
                }
                scope.launch {
                    // last holds the previous code so a repeated emission does not notify twice.
                    // Because it resets on null, the sequence A, A, null, A notifies for the first
                    // and the last A.
                    var last: String? = null
                    pairing.code.collect { c ->
                        if (c != null && c.value != last) {
                            val (title, body) = model.pairNotification(c.value)
                            icon.displayMessage(title, body, TrayIcon.MessageType.INFO)
                        }
                        last = c?.value
                    }
                }
                log.info("Ícone na bandeja ativo")
                Tray(icon, tray)
            }.onFailure { log.warn("Bandeja indisponível; o host segue só com a página", it) }.getOrNull()
        }

        /** Abre a aba do navegador padrão. Falha não é fatal: só loga. */
        fun openBrowser(url: String) {
            runCatching {
                // Both desktop support and the BROWSE action are checked; otherwise only a warning
                // with the URL is logged.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(URI(url))
                } else {
                    log.warn("Sem navegador padrão; abra $url")
                }
            }.onFailure { log.warn("Não abriu o navegador", it) }
        }
    }
}
