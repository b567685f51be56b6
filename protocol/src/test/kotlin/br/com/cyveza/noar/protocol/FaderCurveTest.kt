/*
 * Checks both FaderCurve scales in each direction between fader position and dB, including silence
 * at position 0 and clamping past the ends.
 */
package br.com.cyveza.noar.protocol

import kotlin.test.Test
import kotlin.test.assertEquals

class FaderCurveTest {
    @Test
    fun `cubic is 60 log10 of the position and back`() {
        // 60·log10(0.5) ≈ -18.06 dB, and the inverse gives back 0.5; position 0 is minus infinity,
        // and 6 dB clamps to 1.
        assertEquals(-18.06f, FaderCurve.dbOf(0.5f, FaderScale.CUBIC), 0.01f)
        assertEquals(0.5f, FaderCurve.positionOf(-18.06f, FaderScale.CUBIC), 0.001f)
        assertEquals(Float.NEGATIVE_INFINITY, FaderCurve.dbOf(0f, FaderScale.CUBIC))
        assertEquals(1f, FaderCurve.positionOf(6f, FaderScale.CUBIC))
    }

    @Test
    fun `iec follows its segment table both ways`() {
        // Points from the IEC table: 0.75 is -9 dB and 0.625 is -14.5 dB, -30 dB maps to 0.3, and
        // anything far below the table maps to 0.
        assertEquals(-9f, FaderCurve.dbOf(0.75f, FaderScale.IEC), 0.001f)
        assertEquals(-14.5f, FaderCurve.dbOf(0.625f, FaderScale.IEC), 0.001f)
        assertEquals(0.625f, FaderCurve.positionOf(-14.5f, FaderScale.IEC), 0.001f)
        assertEquals(0.3f, FaderCurve.positionOf(-30f, FaderScale.IEC), 0.001f)
        assertEquals(0f, FaderCurve.positionOf(-200f, FaderScale.IEC))
        assertEquals(Float.NEGATIVE_INFINITY, FaderCurve.dbOf(0f, FaderScale.IEC))
    }
}
