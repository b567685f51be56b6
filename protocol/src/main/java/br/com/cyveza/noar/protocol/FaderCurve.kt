package br.com.cyveza.noar.protocol

import kotlin.math.log10
import kotlin.math.pow

/**
 * Fader curves. `position` ∈ [0,1], `db` the dB label for that position.
 */
object FaderCurve {
    /** Integer tick labels in dB, per fader scale. */
    fun ticks(scale: FaderScale): List<Int> = when (scale) {
        FaderScale.CUBIC -> listOf(0, -5, -10, -20, -30, -40, -60)
        FaderScale.IEC -> listOf(0, -5, -10, -20, -30, -40)
    }

    /** dB at a knob position (0 = silence=−∞ by convention). */
    fun dbOf(position: Float, scale: FaderScale): Float {
        val p = position.coerceIn(0f, 1f)
        // Zero has no finite dB on either curve; CUBIC would give log10(0) = −∞ anyway, IEC
        // returns it explicitly.
        if (p <= 0f) return Float.NEGATIVE_INFINITY
        return when (scale) {
            // Example: position 0.5 gives 60·log10(0.5) ≈ −18.06 dB.
            FaderScale.CUBIC -> 60f * log10(p)
            FaderScale.IEC -> {
                // Clamping keeps p within (0,1], so a segment whose upper bound is at least p
                // always exists; the last segment ends at 1.0.
                val s = IEC.first { p <= it[2] }
                val x0 = s[0]; val y0 = s[1]; val x1 = s[2]; val y1 = s[3]
                y0 + (p - x0) / (x1 - x0) * (y1 - y0)
            }
        }
    }

    /** Knob position for a target dB (linear interpolation on the seg table). */
    fun positionOf(db: Float, scale: FaderScale): Float {
        if (db == Float.NEGATIVE_INFINITY) return 0f
        // Positive dB is capped at 0 so the position never exceeds 1.0.
        val d = db.coerceAtMost(0f)
        return when (scale) {
            // Inverse of CUBIC dbOf: −18.06 dB maps back to about 0.5.
            FaderScale.CUBIC -> 10f.pow(d / 60f)
            FaderScale.IEC -> {
                // Values below −150 dB match the first segment and extrapolate below 0, so the
                // result is clamped.
                val s = IEC.firstOrNull { d <= it[3] } ?: IEC.last()
                val x0 = s[0]; val y0 = s[1]; val x1 = s[2]; val y1 = s[3]
                (x0 + (d - y0) / (y1 - y0) * (x1 - x0)).coerceIn(0f, 1f)
            }
        }
    }

    /**
     * Position → value multiplier: the cube of the clamped position.
     */
    fun obsMul(position: Float): Float =
        position.coerceIn(0f, 1f).toDouble().pow(3).toFloat()

    /**
     * Amplitude → meter knob position: the cube root of the clamped amplitude.
     * Independent of the fader curve.
     */
    fun meterPosition(amplitude: Float): Float =
        amplitude.coerceIn(0f, 1f).toDouble().pow(1.0 / 3.0).toFloat()

    /** Segments as (x0, dB0, x1, dB1); −9 dB sits at 0.75, 0 dB at 1.0. */
    private val IEC = listOf(
        floatArrayOf(0.000f, -150f, 0.025f, -60f),
        floatArrayOf(0.025f, -60f, 0.075f, -50f),
        floatArrayOf(0.075f, -50f, 0.150f, -40f),
        floatArrayOf(0.150f, -40f, 0.300f, -30f),
        floatArrayOf(0.300f, -30f, 0.500f, -20f),
        floatArrayOf(0.500f, -20f, 0.750f, -9f),
        floatArrayOf(0.750f, -9f, 1.000f, 0f),
    )
}
