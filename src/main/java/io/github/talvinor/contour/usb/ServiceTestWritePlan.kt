package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import java.io.IOException

/**
 * [ServiceTestWriteAction]'s plan written to the WalkPlay DAC [transport] is open on, with its
 * preamp [trimDb] lower as the volume trim takes it, and read back.
 */
internal fun DevicePlan.Ready.apply(transport: HidTransport, trimDb: Int): WriteResult {
    val usb = transport.usbDevice
    val target = DeviceTarget.recognise(usb.vendorId, usb.productId, usb.productName)
        ?: throw IOException("${usb.productName} is not a DAC Contour knows")
    val handle = DacHandle(usb, target, usb.deviceName)
    val protocol = DacClient.protocol(handle)
    // Only the Micro carries a trim; the other dialects refuse one.
    if (protocol != DeviceProtocol.MICRO) protocol.noTrim(trimDb)
    val (session, port) = DacClient.walkPlaySession(handle, transport, target) { }
    UsbLog.line("write: ${target.caps.name} ${bands.size} flat bands, preamp ${preampDb + trimDb} dB")
    return DacClient.walkPlayWrite(session, port, DevicePlan.Ready(preampDb + trimDb, bands), protocol, trimDb)
}

/**
 * The device probe of [ServiceTestWriteAction] variant 0. Nothing constructs that variant (the
 * service screen's probe is [DacClient.probe]), so what it asks the DAC is not written.
 */
internal fun HidTransport.deviceProbe(): Any? =
    throw UnsupportedOperationException("ServiceTestWriteAction variant 0 has no device probe")
