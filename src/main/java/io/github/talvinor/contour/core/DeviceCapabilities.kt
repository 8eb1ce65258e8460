package io.github.talvinor.contour.core

/**
 * What one device can hold: its USB ids, band count, the gain, Q and frequency ranges, the filter
 * types, how its preamp and shelves are given and the rate its coefficients are computed at.
 * [shelfLimits], where set, narrows the gain and Q of shelves to what was measured.
 */
data class DeviceCapabilities(
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val bands: Int,
    val gainMinDb: Double,
    val gainMaxDb: Double,
    val qMin: Double,
    val qMax: Double,
    val freqMinHz: Double,
    val freqMaxHz: Double,
    val types: Set<FilterType>,
    val preampWholeDb: Boolean,
    val shelfForm: ShelfForm,
    val shelfQScale: Double = 1.0,
    val coefficientRateHz: Double = 48_000.0,
    val shelfLimits: ShelfLimits? = null,
    val documentedOnly: Boolean = false,
) {
    /** The gain a band of [type] may take. */
    fun gainRange(type: FilterType): ClosedFloatingPointRange<Double> {
        val limits = shelfLimits
        return if (limits != null && Proven.isShelf(type)) limits.gainMinDb..limits.gainMaxDb else gainMinDb..gainMaxDb
    }

    /** The Q a band of [type] may take. */
    fun qRange(type: FilterType): ClosedFloatingPointRange<Double> {
        val limits = shelfLimits
        return if (limits != null && Proven.isShelf(type)) limits.qMin..limits.qMax else qMin..qMax
    }

    /** The factor the device's Q register carries over the band's Q: [shelfQScale] for shelves. */
    fun qScale(type: FilterType): Double = if (Proven.isShelf(type)) shelfQScale else 1.0
}
