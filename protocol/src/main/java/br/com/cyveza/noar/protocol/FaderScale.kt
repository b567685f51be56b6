package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Fader dB↔position mapping. CUBIC: `db = 60·log10(position)`;
 * IEC: piecewise-linear segment table.
 */
@Serializable
enum class FaderScale { CUBIC, IEC }
