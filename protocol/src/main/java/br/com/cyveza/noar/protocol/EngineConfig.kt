package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/** Config do motor. `mesa`/`mixer` listas ordenadas de entradas;
 *  `quick` lista de grupos do quick-access;
 *  `captureFps` (padrão 2) frequência da captura de preview;
 *  `deck` mapeamento dos botões do deck (24 posições, null = vazio). */
@Serializable
data class EngineConfig(
    val mesa: List<ListEntry> = emptyList(),
    val mixer: List<ListEntry> = emptyList(),
    val quick: List<EngineRef> = emptyList(),
    val captureFps: Int = 2,
    val deck: List<DeckButton?> = List(DECK_SIZE) { null },
    /** Fluxo de primeiro uso já concluído. */
    val quickSetupDone: Boolean = false,
)
