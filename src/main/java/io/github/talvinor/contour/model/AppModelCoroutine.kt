/*
 * Extension functions that tie the model to the USB side. refreshImportTarget points imports at
 * the connected DAC's protocol, or at the last one remembered once it is unplugged. probeUac
 * writes a USB device's raw descriptors, its AudioControl units and playback paths, and the
 * current mute and volume of each feature unit channel into a ProbeReport. withTransport runs a
 * block on an opened HID transport, and dacSettingLabel finds a setting's label by its id.
 */
package io.github.talvinor.contour.model

import android.hardware.usb.UsbDevice
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.UacDescriptor
import io.github.talvinor.contour.core.native_.DacSetting
import io.github.talvinor.contour.core.native_.ProbeReport
import io.github.talvinor.contour.usb.DacClient
import io.github.talvinor.contour.usb.DeviceController
import io.github.talvinor.contour.usb.HidTransport
import io.github.talvinor.contour.usb.Link
import io.github.talvinor.contour.usb.UsbLog
import io.github.talvinor.contour.usb.get

/**
 * The remembered target changes only while a DAC is connected. It is saved in dac.prefs under
 * "recordId" so it can be used again later.
 */
internal fun AppModel.refreshImportTarget(controller: DeviceController, dac: LastDac) {
    val connected = controller.link != Link.NO_DAC
    if (connected) {
        val protocol = controller.protocol
        // Remember the connected device so it is still used as the target once unplugged.
        if (protocol != dac.target) {
            // A protocol with no record id is not remembered, so after an unplug the previously
            // remembered target stays in use.
            val recordId = Proven.recordIdOf(protocol)
            if (recordId != null) {
                dac.target = protocol
                dac.prefs.edit().putString("recordId", recordId).apply()
            }
        }
    }
    // Without a connection the remembered target is used, and controller.protocol is the fallback
    // when nothing has been remembered.
    importTarget = if (connected) controller.protocol else dac.target ?: controller.protocol
}

internal fun DacClient.probeUac(device: UsbDevice, report: ProbeReport) {
    // A null connection ends the probe with an "open" error in the report, and nothing further is
    // read.
    val connection = manager.openDevice(device)
    if (connection == null) {
        report.error("open", "openDevice failed (permission?)")
        return
    }
    // The finally block closes the connection on every return after a successful open, including
    // the early returns for missing descriptors or a missing AudioControl interface.
    try {
        val raw = connection.rawDescriptors
        if (raw == null) {
            report.error("descriptors", "no raw descriptors")
            return
        }
        report.note("uac", "raw descriptors ${raw.size} bytes")
        // The bytes are logged in 64-byte chunks, each labelled with its hex offset. For example,
        // 150 bytes give chunks at 0x0000, 0x0040 and 0x0080, and the last one holds 22 bytes.
        for (offset in raw.indices step 64) {
            val chunk = raw.copyOfRange(offset, minOf(raw.size, offset + 64))
            report.note("uac", "raw+%04x %s".format(offset, UsbLog.hex(chunk.size, chunk)))
        }
        val control = Proven.parse(raw)
        if (control == null) {
            report.note("uac", "no AudioControl interface")
            return
        }
        val uac2 = control.uac2
        report.note(
            "uac",
            "AudioControl interface ${control.interfaceNumber} bcdADC 0x%04x (${if (uac2) "UAC 2.0" else "UAC 1.0"})"
                .format(control.bcdAdc)
        )
        for (unit in control.units) {
            report.note("uac", "unit " + UacDescriptor.AudioControl.describe(unit))
        }
        val paths = control.playbackPaths()
        if (paths.isEmpty()) {
            report.note("uac", "playback path: none found")
        }
        for (path in paths) {
            // Each path is a list of unit ids, and every id is printed through the description of
            // its matching unit.
            report.note("uac", "playback path " + path.joinToString(" -> ") { UacDescriptor.AudioControl.describe(control.units.first { unit -> unit.id == it }) })
        }
        // These ids decide whether each feature unit is labelled as on the playback path or as
        // capture / other.
        val playbackIds = control.playbackFeatureUnits().map { it.id }.toSet()
        for (unit in control.getFeatureUnits()) {
            report.note(
                "uac",
                ("FU 0x%02x is on the " + (if (unit.id in playbackIds) "playback path" else "capture / other path"))
                    .format(unit.id)
            )
            // UAC 1.0 requests: GET_CUR 0x81, GET_MIN 0x82, GET_MAX 0x83, GET_RES 0x84; UAC 2.0: CUR 1, RANGE 2.
            for (channel in unit.channels) {
                // A channel is queried only for the controls whose mute or volume field is
                // nonzero.
                if (channel.mute != 0) {
                    get(connection, report, control, unit.id, "mute", 1, channel.index, if (uac2) 1 else 0x81, 1) { bytes ->
                        if (bytes[0].toInt() != 0) "muted" else "unmuted"
                    }
                }
                if (channel.volume != 0) {
                    get(connection, report, control, unit.id, "vol-cur", 2, channel.index, if (uac2) 1 else 0x81, 2) { bytes ->
                        volumeDb(bytes)
                    }
                    // UAC 2.0 reads the volume range in a single RANGE request, logged as hex. UAC
                    // 1.0 needs separate minimum, maximum and resolution requests, each shown in
                    // dB.
                    if (uac2) {
                        get(connection, report, control, unit.id, "vol-range", 2, channel.index, 2, 26) { bytes ->
                            UsbLog.hex(bytes.size, bytes)
                        }
                    } else {
                        get(connection, report, control, unit.id, "vol-min", 2, channel.index, 0x82, 2) { bytes ->
                            volumeDb(bytes)
                        }
                        get(connection, report, control, unit.id, "vol-max", 2, channel.index, 0x83, 2) { bytes ->
                            volumeDb(bytes)
                        }
                        get(connection, report, control, unit.id, "vol-res", 2, channel.index, 0x84, 2) { bytes ->
                            volumeDb(bytes)
                        }
                    }
                }
            }
        }
    } finally {
        connection.close()
    }
}

// Signed little-endian 16-bit value in 1/256 dB.
private fun volumeDb(bytes: ByteArray): String =
    "%.2f dB".format(((bytes[0].toInt() and 0xff) or (bytes[1].toInt() shl 8)).toShort() / 256.0)

/**
 * The transport is closed by use after the block returns or throws, and the block's result is
 * passed back.
 */
internal fun <T> DacClient.withTransport(device: UsbDevice, block: (HidTransport) -> T): T =
    HidTransport.open(manager, device).use { block(it) }

/**
 * An id that no setting has is shown as itself, so a label is always returned.
 */
internal fun dacSettingLabel(list: List<DacSetting>, id: String): String =
    list.firstOrNull { it.id == id }?.label ?: id
