package br.com.cyveza.noar.engine.obs

import kotlinx.serialization.json.JsonObject

/** Ordena cenas por `sceneIndex` decrescente (maior = primeiro; ausente conta como 0). */
internal object ObsSceneIndexComparator : Comparator<JsonObject> {
    override fun compare(a: JsonObject, b: JsonObject): Int {
        val ai = a.num("sceneIndex") ?: 0.0
        val bi = b.num("sceneIndex") ?: 0.0
        // The arguments are swapped so the higher sceneIndex sorts first. For example, 3 comes
        // before 1.
        return bi.compareTo(ai)
    }
}
