package io.github.talvinor.contour.core.native_

/** Register values of one EQ filter, in device units. */
data class FiioRegisters(
    @JvmField
    val index: Int,
    val frequencyHz: Int,
    val gainTenths: Int,
    val qHundredths: Int,
    val typeCode: Int
)
