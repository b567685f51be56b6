package br.com.cyveza.noar.protocol

import kotlinx.serialization.Serializable

/**
 * Output state. [active] is true while the phase is ON or RECONNECTING.
 */
@Serializable
data class OutputState(
  val phase: OutputPhase = OutputPhase.OFF,
  val elapsedMs: Long = 0,
  val paused: Boolean = false,
) {
  /**
   * Computed from phase, so STARTING and STOPPING count as inactive; paused does not affect it.
   */
  val active: Boolean get() = phase == OutputPhase.ON || phase == OutputPhase.RECONNECTING
}
