package io.github.talvinor.contour.usb

import android.hardware.usb.UsbDeviceConnection
import io.github.talvinor.contour.core.UacDescriptor
import io.github.talvinor.contour.core.native_.ProbeReport

/**
 * One USB audio class GET ([request]) of control selector [cs] on [channel] of unit [unitId], sent
 * to the audio-control interface of [control] for [len] bytes. [report] gets the request and then
 * the answer as [format] shows it, or a no-reply line when the device stalls or sends nothing.
 */
internal fun get(
    connection: UsbDeviceConnection,
    report: ProbeReport,
    control: UacDescriptor.AudioControl,
    unitId: Int,
    name: String,
    cs: Int,
    channel: Int,
    request: Int,
    len: Int,
    format: (ByteArray) -> String,
) {
    val step = "FU 0x%02x ch%d %s".format(unitId, channel, name)
    val value = (cs shl 8) or channel
    val index = (unitId shl 8) or control.interfaceNumber
    report.tx("uac", step, "a1 %02x %04x %04x %d".format(request, value, index, len))
    val buffer = ByteArray(len)
    // A class request to the interface, device to host.
    val n = connection.controlTransfer(0xA1, request, value, index, buffer, len, 1000)
    if (n <= 0) report.noReply("uac", step) else report.rx("uac", step, format(buffer.copyOf(n)))
}
