package io.github.talvinor.contour.core.devices

import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ShelfForm
import kotlin.ranges.ClosedFloatingPointRange

/** A WalkPlay device entry. [usbName] is null when the record has no USB name filter. */
data class WalkPlayData(
    val id: String,
    @JvmField val name: String,
    val vendorId: Short = 13058,
    @JvmField val productId: Char,
    @JvmField val usbName: String?,
    @JvmField val schemeNo: Byte,
    val reportId: Byte = 75,
    val bandLen: Byte,
    val bands: Byte,
    val gainMinDb: Double,
    val gainMaxDb: Double,
    val qMin: Double = 0.1,
    val qMax: Double = 10.0,
    val freqMinHz: Double = 20.0,
    val freqMaxHz: Double = 20_000.0,
    @JvmField val types: Set<FilterType>,
    val shelfQScale: Double,
    val shelfForm: ShelfForm,
    val coefficientRateHz: Double,
    val preampWholeDb: Boolean = true,
    val preampMinDb: Int = -30,
    val preampMaxDb: Int = 0,
    val factoryFlat: List<Double>,
    /** Both null when the entry carries no read bounds. */
    val readBoundsHz: IntRange?,
    val readBoundsDb: ClosedFloatingPointRange<Double>?,
) {
    /** The capabilities this entry describes. */
    fun caps(): DeviceCapabilities = DeviceCapabilities(
        name = name,
        vendorId = vendorId.toInt(),
        productId = productId.code,
        bands = bands.toInt(),
        gainMinDb = gainMinDb,
        gainMaxDb = gainMaxDb,
        qMin = qMin,
        qMax = qMax,
        freqMinHz = freqMinHz,
        freqMaxHz = freqMaxHz,
        types = types,
        preampWholeDb = preampWholeDb,
        shelfForm = shelfForm,
        shelfQScale = shelfQScale,
        coefficientRateHz = coefficientRateHz,
    )
}
