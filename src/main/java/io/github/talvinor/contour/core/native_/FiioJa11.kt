package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.devices.GeneratedDevices

/**
 * FiiO JA11 configs: the generated record and a variant without the low-pass and high-pass
 * filter-type codes.
 */
abstract class FiioJa11 {
    /**
     * Companion initializers run top to bottom, so RECORD must stay above WITHOUT_PASS. Codes
     * missing from RECORD are simply not removed.
     */
    companion object {
        /** The generated FiiO JA11 config, carrying its full filter-type map. */
        @JvmField
        val RECORD: FiioConfig = GeneratedDevices.FIIO_JA11

        /** [RECORD] with the low-pass and high-pass type codes removed. */
        @JvmField
        val WITHOUT_PASS: FiioConfig =
            RECORD.copy(
                typeCodes =
                    RECORD.typeCodes - setOf(FilterType.LOW_PASS, FilterType.HIGH_PASS),
            )
    }
}
