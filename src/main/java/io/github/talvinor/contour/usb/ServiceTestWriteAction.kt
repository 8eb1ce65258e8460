package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay

internal class ServiceTestWriteAction(
    private val controller: DeviceController,
    private val variant: Int,
) {
    /** Runs the service test write against [handle] and shows its result. */
    suspend operator fun invoke(handle: DacHandle) {
        val client = controller.client
        // Variant 0 only probes the device and writes nothing; any other value writes the flat
        // plan below.
        val result = if (variant == 0) {
            client.withDevice(handle, true) { it.deviceProbe() }
        } else {
            // A full flat plan (every band flat), written at the target's trim.
            val protocol = DacClient.protocol(handle)
            val plan = if (protocol == DeviceProtocol.MICRO) {
                // Micro: one factory-flat band per coefficient slot.
                DevicePlan.Ready(0, List(8) { WalkPlay.factoryFlat(it) })
            } else {
                val caps = protocol.caps
                DevicePlan.Ready(0, List(caps.bands) { protocol.flatBand(it) })
            }
            // The trim comes from the handle's target and is passed into the plan's apply.
            val trim = client.trimFor(handle.target)
            client.withDevice(handle, true) { plan.apply(it, trimDb = trim) }
        }
        // Both branches end here, so the probe result and the write result are shown the same way.
        controller.showWrite(result)
    }

}
