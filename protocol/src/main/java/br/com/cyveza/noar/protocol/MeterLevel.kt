/*
 * Serializable record pairing a string key with separate lists of rms and peak float values.
 */
package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

@Serializable data class MeterLevel(val key: String, val rms: List<Float>, val peak: List<Float>)
