package br.com.cyveza.noar.engine.obs

/**
 * One reading of the OBS telemetry: `GetStats` (CPU in percent, memory in MB, frames rendered and
 * output, with those skipped) and the stream's congestion, null while the stream is off.
 */
data class ObsStats(
    val cpu: Double,
    val memory: Double,
    val fps: Double,
    val renderSkipped: Long,
    val renderTotal: Long,
    val outputSkipped: Long,
    val outputTotal: Long,
    val congestion: Double?,
)
