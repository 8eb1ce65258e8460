/*
 * Stand-in DAC, test build only: Robolectric's ShadowUsbManager, whose openDevice gives no
 * connection for a device that is not on the bus (never attached, or gone after a save), as
 * Android's does.
 */
package io.github.talvinor.contour.stubs

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowDacUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection? =
        if (StubDac.on(device.deviceName) == null) null else super.openDevice(device)
}
