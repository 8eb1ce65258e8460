package io.github.talvinor.contour.usb

import android.os.SystemClock
import java.io.IOException

/**
 * Restores a previous EQ index on the DAC, verified by readback, then
 * re-reads the settings snapshot.
 */
internal suspend fun DeviceController.returnToPreviousIndexBody(handle: DacHandle, index: Int) {
    val started = SystemClock.elapsedRealtime()
    beginTransfer(DeviceController.Kind.SWITCH)
    try {
        val read = client.withDevice(handle, resetGuard = true) { client.writeActiveIndex(handle, index) }
        // On a mismatch, returnIndex stays set.
        if (read != index) throw IOException("the DAC reports EQ index $read, not $index")
        // The marker clears only after the readback confirms the index.
        returnIndex = null
        // A second device session reads what the DAC holds now.
        snapshot = client.withDevice(handle, resetGuard = true, DacClientDispatch(client, handle, 0)) as DacSnapshot
        publishFamilySettings()
    } finally {
        // Runs on failure too, so the switch transfer is always closed.
        endTransfer(DeviceController.Kind.SWITCH, SystemClock.elapsedRealtime() - started)
    }
}
