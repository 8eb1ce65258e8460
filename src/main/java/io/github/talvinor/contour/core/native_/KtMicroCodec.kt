package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType

/**
 * The KT Micro register codec: a band as the dongle stores it, its filter-type codes and the user
 * Global Gain steps.
 */
object KtMicroCodec {
    /** Native filter-type code -> filter type, numbered as the gen-1 and FiiO codes are. */
    private val TYPES: Map<Int, FilterType> =
        mapOf(0 to FilterType.PEAK, 1 to FilterType.LOW_SHELF, 2 to FilterType.HIGH_SHELF)

    /** The native type codes a read can name. */
    @JvmField
    val READ_TYPES: Set<Int> = TYPES.keys

    /**
     * One band as read: its frequency as stored (at the design rate), gain in tenths of a dB and Q
     * in thousandths.
     */
    data class RawBand(
        @JvmField val index: Int,
        @JvmField val nativeType: Int,
        @JvmField val storedFrequencyHz: Int,
        @JvmField val gainTenths: Int,
        @JvmField val qMilli: Int,
        @JvmField val enabled: Boolean,
    )

    /** The filter type of a native code; null for a code Contour does not know. */
    @JvmStatic
    fun type(code: Int): FilterType? = TYPES[code]

    /** The user Global Gain runs in steps 1..15, -18.0 to +3.0 dB. */
    @JvmStatic
    fun requireGlobalGainStep(step: Int) {
        require(step in 1..15) { "Global Gain step $step is not 1-15" }
    }
}
