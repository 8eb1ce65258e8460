package io.github.talvinor.contour.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The filter maths: each band's biquad and the summed response in dB over a frequency grid. */
object Dsp {
    /** The rate the response is evaluated at. */
    const val RESPONSE_RATE_HZ = 48000.0

    /** Frequencies to evaluate the response at, in Hz. */
    class FreqGrid(@JvmField val hz: DoubleArray) {
        companion object {
            /** [points] frequencies spaced evenly on a log scale from [fromHz] to [toHz], both included. */
            @JvmStatic
            fun log(fromHz: Double, toHz: Double, points: Int): FreqGrid =
                FreqGrid(DoubleArray(points) { fromHz * (toHz / fromHz).pow(it / (points - 1.0)) })
        }
    }

    /** The grid the response graph draws: 20 Hz to 20 kHz. */
    @JvmStatic
    val DISPLAY_GRID: FreqGrid by lazy { FreqGrid.log(20.0, 20000.0, 256) }

    /** Normalised biquad coefficients (a0 = 1). */
    class Biquad(
        @JvmField val b0: Double,
        @JvmField val b1: Double,
        @JvmField val b2: Double,
        @JvmField val a1: Double,
        @JvmField val a2: Double,
    ) {
        /** Gain in dB at [freqHz] for the rate the coefficients were made for. */
        fun db(freqHz: Double, sampleRateHz: Double): Double {
            val w = 2.0 * PI * freqHz / sampleRateHz
            val c1 = cos(w)
            val c2 = cos(2.0 * w)
            val num = b0 * b0 + b1 * b1 + b2 * b2 + 2.0 * (b0 * b1 + b1 * b2) * c1 + 2.0 * b0 * b2 * c2
            val den = 1.0 + a1 * a1 + a2 * a2 + 2.0 * (a1 + a1 * a2) * c1 + 2.0 * a2 * c2
            return 10.0 * log10(num / den)
        }
    }

    /**
     * The band's biquad at [sampleRateHz]. A shelf's q is its Q under [ShelfForm.Q] and its slope
     * under [ShelfForm.SLOPE]; a slope too steep for its gain has no real response and gives NaN.
     * Pass filters take no gain.
     */
    @JvmStatic
    fun biquad(band: Band, form: ShelfForm, sampleRateHz: Double): Biquad {
        val a = 10.0.pow(band.gainDb / 40.0)
        val w0 = 2.0 * PI * band.freqHz / sampleRateHz
        val cosW0 = cos(w0)
        val sinW0 = sin(w0)
        val alpha = sinW0 / (2.0 * band.q)
        val shelfAlpha =
            if (form == ShelfForm.SLOPE) sinW0 / 2.0 * sqrt((a + 1.0 / a) * (1.0 / band.q - 1.0) + 2.0) else alpha
        val rootA2Alpha = 2.0 * sqrt(a) * shelfAlpha
        val (b, den) =
            when (band.type) {
                FilterType.PEAK ->
                    doubleArrayOf(1.0 + alpha * a, -2.0 * cosW0, 1.0 - alpha * a) to
                        doubleArrayOf(1.0 + alpha / a, -2.0 * cosW0, 1.0 - alpha / a)
                FilterType.LOW_SHELF ->
                    doubleArrayOf(
                        a * ((a + 1.0) - (a - 1.0) * cosW0 + rootA2Alpha),
                        2.0 * a * ((a - 1.0) - (a + 1.0) * cosW0),
                        a * ((a + 1.0) - (a - 1.0) * cosW0 - rootA2Alpha),
                    ) to doubleArrayOf(
                        (a + 1.0) + (a - 1.0) * cosW0 + rootA2Alpha,
                        -2.0 * ((a - 1.0) + (a + 1.0) * cosW0),
                        (a + 1.0) + (a - 1.0) * cosW0 - rootA2Alpha,
                    )
                FilterType.HIGH_SHELF ->
                    doubleArrayOf(
                        a * ((a + 1.0) + (a - 1.0) * cosW0 + rootA2Alpha),
                        -2.0 * a * ((a - 1.0) + (a + 1.0) * cosW0),
                        a * ((a + 1.0) + (a - 1.0) * cosW0 - rootA2Alpha),
                    ) to doubleArrayOf(
                        (a + 1.0) - (a - 1.0) * cosW0 + rootA2Alpha,
                        2.0 * ((a - 1.0) - (a + 1.0) * cosW0),
                        (a + 1.0) - (a - 1.0) * cosW0 - rootA2Alpha,
                    )
                FilterType.LOW_PASS ->
                    doubleArrayOf((1.0 - cosW0) / 2.0, 1.0 - cosW0, (1.0 - cosW0) / 2.0) to
                        doubleArrayOf(1.0 + alpha, -2.0 * cosW0, 1.0 - alpha)
                FilterType.HIGH_PASS ->
                    doubleArrayOf((1.0 + cosW0) / 2.0, -(1.0 + cosW0), (1.0 + cosW0) / 2.0) to
                        doubleArrayOf(1.0 + alpha, -2.0 * cosW0, 1.0 - alpha)
                FilterType.BAND_PASS ->
                    doubleArrayOf(alpha, 0.0, -alpha) to doubleArrayOf(1.0 + alpha, -2.0 * cosW0, 1.0 - alpha)
                FilterType.ALL_PASS ->
                    doubleArrayOf(1.0 - alpha, -2.0 * cosW0, 1.0 + alpha) to
                        doubleArrayOf(1.0 + alpha, -2.0 * cosW0, 1.0 - alpha)
            }
        val a0 = den[0]
        return Biquad(b[0] / a0, b[1] / a0, b[2] / a0, den[1] / a0, den[2] / a0)
    }

    /** The summed response of [bands] in dB at each frequency of [grid]. */
    @JvmStatic
    fun responseDb(bands: List<Band>, form: ShelfForm, grid: FreqGrid): DoubleArray {
        val out = DoubleArray(grid.hz.size)
        for (band in bands) {
            val biquad = biquad(band, form, RESPONSE_RATE_HZ)
            for (i in out.indices) out[i] += biquad.db(grid.hz[i], RESPONSE_RATE_HZ)
        }
        return out
    }
}
