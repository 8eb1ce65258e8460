package io.github.talvinor.contour.usb

import android.os.SystemClock
import java.io.IOException

/**
 * Renames a native EQ slot and mirrors the name read back into
 * [DeviceController.snapshot].
 */
internal suspend fun DeviceController.renameSlotBody(
    handle: DacHandle,
    slot: Int,
    name: String,
) {
    val t0 = SystemClock.elapsedRealtime()
    renaming = true
    beginTransfer(DeviceController.Kind.RENAME)
    try {
        // The name read back is the write's proof.
        val asRead = client.withDevice(handle, resetGuard = true, DacOperation(slot, name, client, handle)) as String
        // The snapshot takes the read-back name even when it differs, so it matches what the DAC
        // holds.
        val current = snapshot
        val state = current?.nativeState
        if (current != null && state != null) {
            snapshot = current.copy(
                nativeState = state.copy(names = state.names + (slot to asRead)),
            )
        }
        // This throws only after mirroring the read-back name.
        if (asRead != name) throw IOException("name reads back as $asRead")
    } finally {
        // Cleared on failure too, so a thrown rename never leaves the flag set.
        renaming = false
        endTransfer(DeviceController.Kind.RENAME, SystemClock.elapsedRealtime() - t0)
    }
}
