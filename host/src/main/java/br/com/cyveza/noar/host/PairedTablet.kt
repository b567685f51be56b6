/*
 * Serializable paired-tablet record; lastSeen falls back to 0 when absent.
 */
package br.com.cyveza.noar.host

import kotlinx.serialization.Serializable

@Serializable
data class PairedTablet(
    val deviceId: String, val deviceName: String, val key: String,
    val pairedAt: Long, val lastSeen: Long = 0,
)
