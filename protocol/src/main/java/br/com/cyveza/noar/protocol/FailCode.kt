/*
 * Holds fixed string constants, each value identical to its own name.
 */
package br.com.cyveza.noar.protocol

/** Failure codes. */
object FailCode {
    const val VERSION_INCOMPATIBLE = "VERSION_INCOMPATIBLE"
    const val KICKED = "KICKED"
    const val SERVER_DISABLED = "SERVER_DISABLED"
}
