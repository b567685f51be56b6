package br.com.cyveza.noar.host

import java.util.Locale

/**
 * Tudo que a bandeja mostra, sem nenhum toque ao AWT: menu, tooltip, notificação de
 * pareamento. Traduzido para a língua do sistema.
 */
class TrayModel(locale: Locale, private val actions: TrayActions) {
    private val lang = TrayText.pickLang(locale)
    val brand: String = TrayText.brand(locale)

    private fun t(key: String, vararg a: Pair<String, String>) = TrayText.text(lang, key, *a)

    fun menu(): List<TrayMenuItem> = listOf(
        TrayMenuItem(t("openSettings")) { actions.openSettings() },
        TrayMenuItem(t("pairTablet")) { actions.pairTablet() },
        TrayMenuItem(t("exit"), separatorBefore = true) { actions.exit() }
    )

    /** (título, corpo) da notificação de pareamento. */
    fun pairNotification(code: String): Pair<String, String> =
        t("pairTitle", "brand" to brand) to t("pairBody", "code" to code)

    /** Tooltip: marca · estado · tablets, limitado a 127 caracteres. */
    fun tooltip(state: String, tablets: Int): String {
        // Only exactly one tablet picks the singular key; zero or more than one use the plural
        // form.
        val plural = if (tablets == 1) "one" else "other"
        // The state name is itself used as a translation key.
        var s = t("tooltip", "brand" to brand, "state" to t(state))
        // With zero tablets the count segment is omitted entirely.
        if (tablets > 0) s += " · " + t("tabletsN.$plural", "n" to tablets.toString())
        // Truncated to 127 characters, so long translations are cut rather than rejected.
        return s.take(127)
    }
}
