package io.github.talvinor.contour.core.native_

/**
 * The SnowSky Melody: its generated config, and the same config with the
 * pass filter shapes added.
 */
public object SnowSkyMelody {
    /** Filter type -> the device's type code for the pass shapes. */
    public val PASS_TYPE_CODES: Map<io.github.talvinor.contour.core.FilterType, Int> = mapOf(
        io.github.talvinor.contour.core.FilterType.BAND_PASS to 0x03,
        io.github.talvinor.contour.core.FilterType.LOW_PASS to 0x04,
        io.github.talvinor.contour.core.FilterType.HIGH_PASS to 0x05,
        io.github.talvinor.contour.core.FilterType.ALL_PASS to 0x06,
    )

    /** The generated device config. */
    public val PLAIN: FiioConfig = io.github.talvinor.contour.core.devices.GeneratedDevices.SNOWSKY_MELODY

    /** [PLAIN] with the codes of [PASS_TYPE_CODES] added. */
    public val WITH_PASS: FiioConfig = PLAIN.copy(typeCodes = PLAIN.typeCodes + PASS_TYPE_CODES)
}
