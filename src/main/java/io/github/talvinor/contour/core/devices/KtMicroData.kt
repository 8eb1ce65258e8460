package io.github.talvinor.contour.core.devices

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.ShelfForm
import io.github.talvinor.contour.core.ShelfLimits

/**
 * A KT-MICRO device entry. [vendorId]/[productId] are the USB pair and [productName] the USB
 * product string.
 */
data class KtMicroData(
    val name: String,
    val vendorId: Short,
    val productId: Short,
    val productName: String,
    val nameAliases: List<String>,
    val bands: Byte = 5,
    val gainMinDb: Double = -12.0,
    val gainMaxDb: Double = 12.0,
    val qMin: Double,
    val qMax: Double = 10.0,
    val freqMinHz: Double,
    val freqMaxHz: Double = 20_000.0,
    val types: Set<FilterType>,
    // Register addresses and the write acknowledgement byte.
    val bandRegisterBase: Byte = 38,
    val enableRegister: Byte = 36,
    val digitalGainRegister: Byte = 102,
    val writeAck: Byte = 3,
    val globalGainUserSteps: IntRange?,
    val designRateHz: Double = 24_000.0,
    val assumedStreamHz: Double = 48_000.0,
    val shelfQScale: Double = 1.0,
    val shelfForm: ShelfForm,
    val reconnectAfterSave: Boolean?,
    val resetOffered: Boolean,
    val eqEnableStatusBytes: Boolean,
    val sendTurnsEqOn: Boolean,
    val shelfLimits: ShelfLimits?,
) {
    /** The Allegro Mini entry, with only its aliases, filter types and gain steps supplied. */
    constructor(
        nameAliases: List<String>,
        types: Set<FilterType>,
        globalGainUserSteps: IntRange?,
    ) : this(
        name = "Kiwi Ears Allegro Mini",
        vendorId = 0x31B2,
        productId = 0x0111,
        productName = "Kiwi Ears-Allegro Mini",
        nameAliases = nameAliases,
        qMin = 0.1,
        freqMinHz = 20.0,
        types = types,
        globalGainUserSteps = globalGainUserSteps,
        shelfForm = ShelfForm.SLOPE,
        reconnectAfterSave = null,
        resetOffered = true,
        eqEnableStatusBytes = false,
        sendTurnsEqOn = false,
        shelfLimits = null,
    )
}
