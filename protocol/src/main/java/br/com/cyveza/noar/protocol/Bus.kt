/*
 * Serializable two-value bus enum; kotlinx.serialization encodes each constant by its name.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable
enum class Bus { PROGRAM, PREVIEW }
