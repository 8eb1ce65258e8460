package io.github.talvinor.contour.core.native_

/**
 * The EQ registers of one slot as read from the device.
 *
 * @property activeSlot the slot these registers belong to.
 * @property preampTenths the preamp register, in tenths.
 * @property bands raw per-band registers.
 */
data class FiioSnapshot(
  val productName: String,
  val activeSlot: Int,
  val count: Int,
  val preampTenths: Int,
  val bands: List<FiioRegisters>,
)
