package br.com.cyveza.noar.protocol

/** Colunas e linhas do deck. */
const val DECK_COLUMNS = 6
const val DECK_ROWS = 4
/**
 * Total deck slots: 6 columns × 4 rows = 24.
 */
const val DECK_SIZE = DECK_COLUMNS * DECK_ROWS

/** Teto de favoritos. */
const val QUICK_MAX = 3
