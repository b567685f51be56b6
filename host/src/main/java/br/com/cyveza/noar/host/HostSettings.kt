/*
 * Serializable host settings; the defaults give each new instance a random hostId, port 4460, no
 * paired tablets, AUTO engine and autostart on.
 */
package br.com.cyveza.noar.host

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class HostSettings(
    val hostId: String = UUID.randomUUID().toString(),
    val hostName: String = defaultHostName(),
    val port: Int = 4460,
    val tablets: List<PairedTablet> = emptyList(),
    val preferredEngine: PreferredEngine = PreferredEngine.AUTO,
    val startWithComputer: Boolean = true,
)
