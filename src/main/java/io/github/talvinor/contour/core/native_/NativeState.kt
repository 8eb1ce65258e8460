package io.github.talvinor.contour.core.native_

/** What a native session read from the DAC, per family. */
sealed interface NativeState {
    /** A FiiO's active bank as [raw] registers, with the [codec] that reads them and the USER slot [names] known. */
    data class Fiio(val codec: FiioDevice, val raw: FiioSnapshot, val names: Map<Int, String> = emptyMap()) : NativeState
}
