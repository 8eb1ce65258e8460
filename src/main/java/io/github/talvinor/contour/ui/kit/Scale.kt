package io.github.talvinor.contour.ui.kit

import kotlin.math.ln
import kotlin.math.roundToLong

/**
 * The range of one band parameter as a control sees it: [min]..[max], an optional [reset] (home)
 * value, the position of a value along the control, and the steps per unit values snap to.
 */
class Scale(
    @JvmField val min: Double,
    @JvmField val max: Double,
    @JvmField val reset: Double?,
    private val log: Boolean,
    private val perUnit: Double,
) {
    /** Where [v] sits between min (0) and max (1), logarithmic for frequency and Q; clamped. */
    fun toPos(v: Double): Float {
        if (max <= min) return 0f
        val c = v.coerceIn(min, max)
        val pos = if (log) ln(c / min) / ln(max / min) else (c - min) / (max - min)
        return pos.toFloat()
    }

    /** [v] rounded to this scale's step: whole Hz, tenths of a dB, hundredths of Q. */
    fun quantize(v: Double): Double = (v * perUnit).roundToLong() / perUnit

    /** The same scale held to a device's [min]..[max]. */
    fun bounded(min: Double, max: Double): Scale = Scale(min, max, reset, log, perUnit)

    companion object {
        @JvmField val FREQ = Scale(20.0, 20_000.0, 1_000.0, log = true, perUnit = 1.0)
        @JvmField val GAIN = Scale(-12.0, 12.0, 0.0, log = false, perUnit = 10.0)
        @JvmField val Q = Scale(0.1, 10.0, 0.71, log = true, perUnit = 100.0)
    }
}
