package br.com.cyveza.noar.protocol

/**
 * Códigos de erro estáveis.
 */
object Codes {
    /**
     * Each value repeats its constant name; the codes are declared stable, so a renamed constant
     * must keep its string.
     */
    const val SCENE_NOT_FOUND = "SCENE_NOT_FOUND"
    const val SOURCE_NOT_FOUND = "SOURCE_NOT_FOUND"
    const val ENGINE_NOT_READY = "ENGINE_NOT_READY"
    const val BUSY = "BUSY"
    const val UNSUPPORTED = "UNSUPPORTED"
    const val NO_PREVIEW = "NO_PREVIEW"
    const val PROGRAM_UNKNOWN = "PROGRAM_UNKNOWN"
    const val TIMEOUT = "TIMEOUT"
    const val WRONG_PASSWORD = "WRONG_PASSWORD"
    const val INTERNAL = "INTERNAL"

    // Específico do handshake de emparelhamento.
    const val PAIR_CODE_INVALID = "PAIR_CODE_INVALID"
    const val PAIR_CODE_EXPIRED = "PAIR_CODE_EXPIRED"

    // Aviso — não é código de erro.
    const val NOTICE_NEW_SCENE = "NEW_SCENE"
}
