package io.github.talvinor.contour.usb

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager

/** Attach, detach and permission-result broadcasts for [DeviceController]. */
internal class DeviceControllerReceiver(
    private val controller: DeviceController,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            "io.github.talvinor.contour.USB_PERMISSION" -> {
                // A missing extra counts as a denial, so refresh runs without querying the DAC.
                val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                UsbLog.line("permission " + if (granted) "granted" else "denied")
                controller.refresh(queryDac = granted)
                // After a grant the DAC is open and its settings can be read again.
                if (granted) controller.rereadSoon()
            }
            // Non-DAC attach broadcasts are ignored entirely: no counter change, no refresh.
            UsbManager.ACTION_USB_DEVICE_ATTACHED -> if (DeviceController.isDac(intent)) {
                controller.dacAttaches++
                UsbLog.line("attached (broadcast)")
                controller.refresh(queryDac = true)
                controller.rereadSoon()
            }
            UsbManager.ACTION_USB_DEVICE_DETACHED -> if (DeviceController.isDac(intent)) {
                controller.dacDetaches++
                UsbLog.line("detached")
                // Marks any in-flight pending operation as detached; nothing happens when none is
                // pending.
                controller.pending?.detached = true
                // Incremented on every DAC detach, so each connection gets a distinct epoch value.
                controller.connectionEpoch++
                controller.abBypassed = false
                controller.abReference = null
                // Clearing the snapshot lets the re-read triggered by the next attach proceed,
                // since rereadSoonBody stops early whenever a snapshot is present.
                controller.snapshot = null
                controller.refresh(queryDac = true)
            }
        }
    }
}
