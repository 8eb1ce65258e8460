package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceCapabilities
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.ProtocolMicro
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.ShelfForm

/**
 * One Walkplay product line: identity codes, filter types and an
 * optional caps override.
 */
public class WalkPlayProfile public constructor(
    /** The profile's stable id. */
    public val id: String,
    public val name: String,
    productId: Int,
    /** The protocol the device speaks. */
    public val protocol: DeviceProtocol,
    /** The filter types the device offers. */
    public val types: Set<io.github.talvinor.contour.core.FilterType>,
    schemeNo: Int,
    /** The USB name, if known. */
    public val usbName: String?,
    /** Caps that replace the protocol's, null = the protocol's. */
    public val capsOverride: DeviceCapabilities? = null,
) {
    /** The product id. */
    public val productId: Char = productId.toChar()

    /** The scheme number byte. */
    public val schemeNo: Byte = schemeNo.toByte()

    /** The protocol's band count. */
    public val bands: Int
        get() = protocol.caps.bands

    /** The device's caps: the override, else the protocol's. */
    public val caps: DeviceCapabilities
        get() = capsOverride ?: protocol.caps

    /** The highest preamp, in dB, that is written to this device. */
    public val preampMaxDb: Int
        get() {
            // Only this MICRO product gets its own cap; every other profile uses the protocol's
            // preampMax.
            if (protocol == DeviceProtocol.MICRO && productId == '\u12c5') {
                val shelfForm: ShelfForm = ProtocolMicro.COEFFICIENT_SHELF_FORM
                // The cap is 6 dB only when Proven.on(false) holds; otherwise nothing above 0 dB
                // is written to this product.
                return if (Proven.on(false)) 6 else 0
            }
            return protocol.preampMax
        }

    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is WalkPlayProfile -> false
        id != other.id -> false
        name != other.name -> false
        productId != other.productId -> false
        protocol != other.protocol -> false
        types != other.types -> false
        schemeNo != other.schemeNo -> false
        usbName != other.usbName -> false
        capsOverride != other.capsOverride -> false
        else -> true
    }

    /**
     * The vendor id, the hardware-verified flag and the empty preamp override are constants, so
     * they shift every hash alike and never split equal profiles; equals skips them for the same
     * reason.
     */
    public override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        // vendor id
        result = 31 * result + 0x3302
        result = 31 * result + productId.hashCode()
        result = 31 * result + protocol.hashCode()
        result = 31 * result + types.hashCode()
        result = 31 * result + schemeNo.hashCode()
        // hardware verified
        result = 31 * result + true.hashCode()
        result = 31 * result + (usbName?.hashCode() ?: 0)
        result = 31 * result + (capsOverride?.hashCode() ?: 0)
        // no preamp maximum override
        result = 31 * result + 0
        return result
    }

    /**
     * The vendor id printed here, 13058, is the 0x3302 hashed above, and productId prints as its
     * char code rather than as the char.
     */
    public override fun toString(): String = "WalkPlayProfile(id=${id}, name=${name}, vendorId=13058, productId=${productId.code}, protocol=${protocol}, types=${types}, schemeNo=${schemeNo}, hardwareVerified=true, usbName=${usbName}, capsOverride=${capsOverride}, preampMaxOverride=null)"
}
