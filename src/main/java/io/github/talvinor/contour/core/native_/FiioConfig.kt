package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ShelfForm

/**
 * One FiiO (or SnowSky) product: its USB ids, HID report, filter-type codes, USER slots, settings,
 * timing, and the band count and ranges its EQ takes.
 */
data class FiioConfig(
    @JvmField val productName: String,
    /** The name the exchange logs under; null = [productName]. */
    @JvmField val shortName: String?,
    @JvmField val vendorId: Int,
    @JvmField val productId: Int,
    @JvmField val reportId: Int,
    /** Filter type -> the device's type code. */
    @JvmField val typeCodes: Map<FilterType, Int>,
    @JvmField val userSlots: Set<Int>,
    @JvmField val slotLabels: Map<Int, String>,
    /** Whether the USER slots carry names of their own. */
    @JvmField val userSlotNames: Boolean,
    @JvmField val settings: List<DacSetting>,
    /** The pause between probe frames; null = none. */
    @JvmField val probeGapMs: Int?,
    @JvmField val writeGapMs: Int,
    /** Whether input must settle through a [FiioMelodyExchange] (SnowSky). */
    @JvmField val snowskyExchange: Boolean,
    /** Whether the DAC leaves the bus when it saves. */
    @JvmField val disconnectOnSave: Boolean,
    @JvmField val shelfForm: ShelfForm,
    @JvmField val bands: Int,
    @JvmField val gainMinDb: Double,
    @JvmField val gainMaxDb: Double,
    @JvmField val qMin: Double,
    @JvmField val qMax: Double,
)
