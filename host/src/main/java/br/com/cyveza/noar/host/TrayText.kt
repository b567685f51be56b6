package br.com.cyveza.noar.host

import java.util.Locale

/**
 * Traduções da UI da bandeja. A marca existe em 10 idiomas; o catálogo de
 * textos só tem PT e EN, e os demais idiomas caem no EN.
 */
object TrayText {
    val brands: Map<String, String> = mapOf(
        "pt" to "NoAr",
        "en" to "OnAir",
        "es" to "AlAire",
        "fr" to "À l'antenne",
        "de" to "Auf Sendung",
        "it" to "InOnda",
        "ru" to "В эфире",
        "ja" to "配信中",
        "ko" to "방송 중",
        "zh" to "直播中",
    )

    /** Catálogo da interface da bandeja. EN é o fallback. */
    val catalog: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "openSettings" to "Open settings",
            "pairTablet" to "Pair a tablet",
            "exit" to "Exit",
            "pairTitle" to "{brand}: pairing code",
            "pairBody" to "Type {code} on the tablet. It works for 2 minutes.",
            "tooltip" to "{brand} · {state}",
            "tabletsN.one" to "{n} tablet",
            "tabletsN.other" to "{n} tablets",
            "READY" to "Ready",
            "OFFLINE" to "Program closed",
            "CONNECTING" to "Connecting",
            "NEEDS_CREDENTIALS" to "Needs password",
            "FAILED" to "Failed",
        ),
        "pt" to mapOf(
            "openSettings" to "Abrir ajustes",
            "pairTablet" to "Parear tablet",
            "exit" to "Sair",
            "pairTitle" to "{brand}: código de pareamento",
            "pairBody" to "Digite {code} no tablet. Vale por 2 minutos.",
            "tooltip" to "{brand} · {state}",
            "tabletsN.one" to "{n} tablet",
            "tabletsN.other" to "{n} tablets",
            "READY" to "Pronto",
            "OFFLINE" to "Programa fechado",
            "CONNECTING" to "Conectando",
            "NEEDS_CREDENTIALS" to "Pede a senha",
            "FAILED" to "Falhou",
        ),
    )

    /** Idioma suportado do locale (base lang); EN no resto. */
    fun pickLang(locale: Locale): String {
        // Only the base language counts, so "pt-BR" and "pt-PT" both resolve to "pt"; any language
        // missing from the catalog yields "en".
        val base = locale.language
        return if (base in catalog) base else "en"
    }

    /**
     * Brand covers more languages than the catalog, so a French locale gets "À l'antenne" while
     * its texts fall back to English.
     */
    fun brand(locale: Locale): String = brands[locale.language] ?: brands.getValue("en")

    /** Texto da bandeja no idioma dado, com {placeholders}; EN como
     *  fallback (chave ausente/idioma suportado incompleto). */
    fun text(lang: String, key: String, vararg args: Pair<String, String>): String {
        // Lookup order is the chosen language, then English, then the key itself, so a missing
        // entry shows its key instead of failing.
        val raw = catalog[lang]?.get(key) ?: catalog.getValue("en")[key] ?: key
        // Each pair replaces every "{name}" occurrence; with ("code", "1234"), "Type {code}"
        // becomes "Type 1234". Unmatched placeholders stay as written.
        return args.fold(raw) { acc, (k, v) -> acc.replace("{$k}", v) }
    }
}
