package io.github.talvinor.contour.core.native_

/**
 * A backup of a device's USER slots and settings, which can be checked and written back.
 *
 * @property productName the product the backup was taken from.
 */
class FiioResetBackup(
  val productName: String,
  val takenAtMs: Long,
  /** The slot the device had active, or null if unknown. */
  val activeSlot: Int?,
  val slots: ArrayList<FiioSlotBackup>,
  /** Setting key to value. */
  val settings: Map<String, Int>,
  /** Settings that could not be read. */
  val unreadSettings: ArrayList<String>,
) {
  /**
   * Why this backup could not be restored whole, one reason each — empty when it could.
   *
   * @param config the device type the restore would be sent to. A backup of another product is
   * refused.
   */
  fun problems(config: FiioConfig): List<String> =
    buildList {
      // On a product mismatch no slot is checked, so this is the only problem returned.
      if (productName != config.productName) {
        add("The backup is of $productName, not ${config.productName}")
        return@buildList
      }

      val device = FiioDevice(config)
      val bySlot = slots.groupBy { it.slot }

      for (slot in config.userSlots.sorted()) {
        val label = config.slotLabels[slot] ?: "Slot $slot"
        // A slot recorded twice counts as not read, the same as a missing slot.
        val recorded = bySlot[slot]?.singleOrNull()
        if (recorded == null) {
          add("$label was not read")
          continue
        }

        if (config.userSlotNames && recorded.name == null) {
          add("$label: the name was not read")
        }

        // Each slot must be importable exactly as it was recorded
        runCatching { device.importExact(recorded.snapshot) }.onFailure { error ->
          add("$label cannot be written back exactly: ${error.message}")
        }
      }

      // Slots in the backup that the device does not have as USER slots
      for (slot in bySlot.keys - config.userSlots) {
        // These are listed after all USER slot problems, even when their registers would import.
        add("Slot $slot is not a USER slot of $productName")
      }
    }

  /**
   * Serialized one record per line, with slots, bands, settings and unread settings in sorted order.
   */
  fun toText(): String =
    buildString {
      // The first line names the text format and its version, 1.
      appendLine("contour-reset-backup 1")
      appendLine("product $productName")
      appendLine("taken $takenAtMs")
      // "-" stands for an unknown active slot, and below for a slot name that was not read.
      appendLine("active ${activeSlot ?: "-"}")

      // Sorting makes the text independent of the order slots, bands and settings were collected
      // in.
      for (slot in slots.sortedBy { it.slot }) {
        val snap = slot.snapshot
        appendLine("slot ${slot.slot} name ${slot.name ?: "-"} count ${snap.count} preamp ${snap.preampTenths}")
        for (band in snap.bands.sortedBy { it.index }) {
          appendLine("band ${slot.slot} ${band.index} ${band.frequencyHz} ${band.gainTenths} ${band.qHundredths} ${band.typeCode}")
        }
      }

      for ((key, value) in settings.toSortedMap()) appendLine("setting $key $value")
      for (key in unreadSettings.sorted()) appendLine("nosetting $key")
    }

  override fun equals(other: Any?): Boolean =
    this === other ||
      other is FiioResetBackup &&
      productName == other.productName &&
      takenAtMs == other.takenAtMs &&
      activeSlot == other.activeSlot &&
      slots == other.slots &&
      settings == other.settings &&
      unreadSettings == other.unreadSettings

  /**
   * A null active slot hashes like slot 0; equals still tells them apart.
   */
  override fun hashCode(): Int =
    31 * (31 * (31 * (31 * (31 * productName.hashCode() + takenAtMs.hashCode()) + (activeSlot ?: 0)) + slots.hashCode()) + settings.hashCode()) +
      unreadSettings.hashCode()

  override fun toString(): String =
    "FiioResetBackup(productName=$productName, takenAtMs=$takenAtMs, activeSlot=$activeSlot, " +
      "slots=$slots, settings=$settings, unreadSettings=$unreadSettings)"
}
