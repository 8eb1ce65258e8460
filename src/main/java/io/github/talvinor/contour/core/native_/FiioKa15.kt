package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.devices.GeneratedDevices

/**
 * FiiO KA15 configs: the generated record and a variant that adds the SnowSky pass type codes.
 */
abstract class FiioKa15 {
    companion object {
        @JvmField
        val PLAIN: FiioConfig = GeneratedDevices.FIIO_KA15
        /**
         * Must stay below PLAIN, because it reads PLAIN while the companion initializes in
         * declaration order.
         */
        @JvmField
        val WITH_PASS: FiioConfig = PLAIN.copy(typeCodes = PLAIN.typeCodes + SnowSkyMelody.PASS_TYPE_CODES)
    }
}
