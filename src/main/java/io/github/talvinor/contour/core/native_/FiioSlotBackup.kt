package io.github.talvinor.contour.core.native_

/**
 * One USER slot of a backup: its name and its contents.
 *
 * @param name null if it was not read.
 * @param snapshot the registers of this slot; its active slot must be [slot].
 */
class FiioSlotBackup(
  @JvmField
  val slot: Int,
  val name: String?,
  val snapshot: FiioSnapshot,
) {
  init {
    // A slot number can never be paired with another slot's registers; a mismatch throws
    // IllegalArgumentException at construction.
    require(snapshot.activeSlot == slot) {
      "Slot $slot backup holds the registers of slot ${snapshot.activeSlot}"
    }
  }

  override fun equals(other: Any?): Boolean =
    this === other ||
      other is FiioSlotBackup &&
      slot == other.slot &&
      name == other.name &&
      snapshot == other.snapshot

  override fun hashCode(): Int = 31 * (31 * slot.hashCode() + (name?.hashCode() ?: 0)) + snapshot.hashCode()

  override fun toString(): String =
    "FiioSlotBackup(slot=$slot, name=$name, snapshot=$snapshot)"
}
