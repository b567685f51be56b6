/*
 * Outcome of execute: Ok, or Failed with a code and string parameters.
 */
package br.com.cyveza.noar.engine

sealed interface CommandResult {
    data object Ok : CommandResult
    data class Failed(val code: String, val params: Map<String, String> = emptyMap()) : CommandResult
}
