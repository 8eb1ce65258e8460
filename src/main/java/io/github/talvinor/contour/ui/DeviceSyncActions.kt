/*
 * Suspend wrappers that let UI coroutines drive a DeviceController, checking page and link state
 * before a settings read.
 */
package io.github.talvinor.contour.ui

import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.Link
import kotlinx.coroutines.delay

internal class DeviceSyncActions(
    private val device: DeviceController
) {
    suspend fun readSettingsIfOnDacPage(
        onDacPage: Boolean
    ) {
        if (onDacPage && !device.dacIsPreview && device.link == Link.CONNECTED) {
            device.readSettings()
        }
    }

    suspend fun clearTransferringAfterDelay() {
        delay(250L)
        // Cleared only if no transfer is counted once the 250 ms wait ends.
        if (device.transfers == 0) device.transferring = false
    }

    suspend fun follow() {
        device.follow()
    }

    suspend fun drain() {
        device.drainSettings()
    }
}
