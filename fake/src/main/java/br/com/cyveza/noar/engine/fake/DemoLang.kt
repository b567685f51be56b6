package br.com.cyveza.noar.engine.fake

import java.util.Locale

/** Languages of the demo strings; [tag] is the ISO language code. */
enum class DemoLang(val tag: String) {
    EN("en"),
    PT("pt");

    companion object {
        /** The language a tag names ("pt", "pt-BR", "en_US"…), or null when none or unsupported. */
        fun of(tag: String?): DemoLang? {
            // Only the part before the first '-' or '_' counts, lowercased: "pt-BR" gives "pt". An
            // empty tag matches no entry and gives null.
            val code = tag?.substringBefore('-')?.substringBefore('_')?.lowercase(Locale.ROOT) ?: return null
            return entries.firstOrNull { it.tag == code }
        }
    }
}
