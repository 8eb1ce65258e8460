package io.github.talvinor.contour.usb

import android.os.SystemClock

import io.github.talvinor.contour.core.native_.FiioConfig
import io.github.talvinor.contour.core.native_.FiioSnapshot

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal class StartScanAction(
    private val controller: DeviceController,
    private val epoch: Long,
    private val config: FiioConfig,
    private val handle: DacHandle,
    private val connectRaw: FiioSnapshot,
    private val start: Int?,
    private val id: Int,
) {
    /**
     * Reads the user slots not yet scanned one at a time, in sorted order, handing each to
     * [DeviceController.onScanRead] as it lands. Stops when the scan is stopped or a newer
     * connection takes over. On a failure it switches back to [start] if the scan left the
     * DAC on another slot.
     */
    suspend operator fun invoke() {
        var current: Int? = null // Last slot asked for, checked against [start] on abort.
        try {
            UsbLog.line("scan: start")
            while (!controller.scanStop && epoch == controller.connectionEpoch) {
                // Picks the lowest user slot not yet scanned; e.g. userSlots [3,1,2] with scanned
                // {1} reads 2 next. When none is left, the loop ends.
                val slot = config.userSlots.sorted().firstOrNull { it !in controller.scanned } ?: break
                val t = SystemClock.elapsedRealtime()
                // Set before the read, which switches the DAC first, so a failed read still
                // switches back; a newer connection skips that restore by its epoch check.
                current = slot
                val configSlot = controller.client.withDevice(handle, true) {
                    controller.client.readSlot(handle, slot)
                }
                if (epoch != controller.connectionEpoch) break // A newer connection owns the session.
                controller.dacSlot = slot
                controller.scanned += slot
                controller.recordSlot(snapshot = configSlot)
                UsbLog.line("scan: slot $slot read ${SystemClock.elapsedRealtime() - t} ms")
                controller.onScanRead?.invoke(configSlot)
            }
            if (!controller.scanStop && epoch == controller.connectionEpoch)
                controller.finishScan(handle, config, connectRaw, start, current)
        } catch (t: Exception) {
            // Switch back to the start slot so the DAC isn't left on a slot the scan moved to;
            // cancellation is rethrown afterwards.
            UsbLog.line("scan: aborted: ${t.message}")
            // Restores only when the scan moved the DAC off start. NonCancellable lets the switch
            // finish even after a cancellation.
            if (!controller.scanStop && epoch == controller.connectionEpoch &&
                start != null && current != null && current != start
            ) withContext(NonCancellable) { controller.restoreHome(handle, start) }
            if (t is CancellationException) throw t
        } finally {
            // Only the scan still holding scanId clears the flag, so a stale scan can't switch off
            // a newer one.
            if (id == controller.scanId) controller.scanning = false
        }
    }
}
