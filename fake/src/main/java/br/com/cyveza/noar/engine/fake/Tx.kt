package br.com.cyveza.noar.engine.fake

/** A demo text in each [DemoLang]. */
class Tx(private val en: String, private val pt: String) {
    /**
     * This is exhaustive over DemoLang, so adding a language fails to compile here until the text
     * is given.
     */
    operator fun get(lang: DemoLang): String = when (lang) {
        DemoLang.EN -> en
        DemoLang.PT -> pt
    }
}
