package io.github.talvinor.contour.ui.tune

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.ui.kit.Scale
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * One editable band parameter: its readout label, unit and enhanced-control [Scale].
 *
 * [PREAMP] is the global preamp (dB). It is not a per-filter parameter, and its [scale] is null
 * because there is no hardware range to bound an enhanced control to.
 */
enum class Param(val labelRes: Int, val unit: String, val scale: Scale?) {
    FREQ(R.string.param_freq, "Hz", Scale.FREQ),
    GAIN(R.string.param_gain, "dB", Scale.GAIN),
    Q(R.string.param_q, "", Scale.Q),
    PREAMP(R.string.param_preamp, "dB", scale = null);

    /** The numeric part of this parameter's readout: thousands-grouped Hz, 1-dp signed dB, 2-dp Q. */
    fun number(v: Double, exactRange: Boolean): String = when (this) {
        FREQ -> {
            // Math.round gives a Long, so the groups split exactly. For example, 12345.6 rounds to
            // 12346 and reads "12 346", and %03d keeps the inner zeros so 1005 reads "1 005".
            val hz = Math.round(v)
            // Hz >= 1000 reads with a thin space (U+2009) between the thousands groups.
            if (hz >= 1000L) "${hz / 1000L}" + "\u2009" + "%03d".format(Locale.ROOT, hz % 1000L) else "$hz"
        }
        GAIN -> {
            // Rounding to one decimal first makes the sign follow the shown value: 2.46 gives
            // "+2.5" and -0.04 gives "0.0". Locale.ROOT keeps "." as the separator in every device
            // locale.
            val dp = Math.round(v * 10) / 10.0
            when {
                // A rounded zero is kept out of the signed branches; otherwise it would reach the
                // else branch and print with a minus sign.
                dp.absoluteValue < 0.05 -> "0.0"
                dp > 0 -> "+%.1f".format(Locale.ROOT, dp)
                else -> "-%.1f".format(Locale.ROOT, -dp)
            }
        }
        Q -> "%.2f".format(Locale.ROOT, v)
        PREAMP -> {
            // exactRange only matters here, and fullDb's result is used before wholeText is tried.
            val full = fullDb(v) ?: wholeText(v, exactRange)
            when {
                // Whole-dB text, with a leading "+" for positive values.
                full != null -> if (v > 0) "+$full" else full
                else -> run {
                    // Otherwise one decimal place, signed.
                    val dp = Math.round(v * 10) / 10.0
                    when {
                        dp.absoluteValue < 0.05 -> "0.0"
                        dp > 0 -> "+%.1f".format(Locale.ROOT, dp)
                        else -> "-%.1f".format(Locale.ROOT, -dp)
                    }
                }
            }
        }
    }

    fun of(band: Band): Double = when (this) {
        FREQ -> band.freqHz
        GAIN -> band.gainDb
        Q -> band.q
        // PREAMP is global, not a per-band field: Band does not carry it.
        PREAMP -> 0.0
    }

    /** This parameter's enhanced-control scale for a [Band] of [type], honouring the shelf limits when present. */
    fun scaleFor(capabilities: DeviceCapabilities, type: FilterType?): Scale? {
        val limits = capabilities.shelfLimits
        return when (this) {
            FREQ -> Scale.FREQ.bounded(
                capabilities.freqMinHz, capabilities.freqMaxHz,
            )

            // Only shelf types on a device that reports shelf limits get per-type ranges. A null
            // type always uses the device-wide range.
            GAIN -> if (type != null && Proven.isShelf(type) && limits != null) {
                capabilities.gainRange(type).let { Scale.GAIN.bounded(it.start, it.endInclusive) }
            } else {
                Scale.GAIN.bounded(capabilities.gainMinDb, capabilities.gainMaxDb)
            }

            Q -> if (type != null && Proven.isShelf(type) && limits != null) {
                capabilities.qRange(type).let { Scale.Q.bounded(it.start, it.endInclusive) }
            } else {
                Scale.Q.bounded(capabilities.qMin, capabilities.qMax)
            }

            // The global preamp has no hardware range to bound an enhanced control to.
            PREAMP -> null
        }
    }

    /** Apply an enhanced-control value as this parameter, leaving the band's other fields intact. */
    fun set(band: Band, v: Double): Band = when (this) {
        FREQ -> band.copy(freqHz = v)
        GAIN -> band.copy(gainDb = v)
        Q -> band.copy(q = v)
        // PREAMP is global, not a per-band field: there is nothing to set on a band.
        PREAMP -> band
    }
}

/** [v] as whole decibels when it is whole ("-3"); null otherwise. */
private fun fullDb(v: Double): String? = if (v == Math.rint(v)) v.toLong().toString() else null

/** On a device whose preamp takes whole decibels only ([exactRange]), [v] rounded to them; null otherwise. */
private fun wholeText(v: Double, exactRange: Boolean): String? = if (exactRange) Math.round(v).toString() else null
