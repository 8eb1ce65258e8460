/*
 * Bundles two one-argument actions into one function object, and classId decides how the three
 * captured values and the argument are cast. Id 0 writes a saved factory-reset backup back to a
 * device over a HID transport and returns the restore result. Any other id asks a DeviceController
 * whether a slot's raw snapshot holds the given profile. If a captured value or the argument has
 * the wrong type, the cast throws ClassCastException before any work is done.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FiioDevice
import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.FiioRestoreResult
import io.github.talvinor.contour.core.native_.FiioSnapshot
import io.github.talvinor.contour.core.native_.NativeSession
import androidx.core.content.res.ComplexColorCompat

// Shared one-argument function: case 0 writes a saved factory-reset backup back to the device,
// the other case checks whether a slot's raw snapshot holds the given profile.
class DacClientFunction(@JvmField val owner: Any?, @JvmField val subject: Any?, @JvmField val payload: Any?, @JvmField val classId: Byte) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                val client = owner as DacClient
                val handle = subject as DacHandle
                val backup = payload as FiioResetBackup
                val transport = arg as HidTransport
                val target: DeviceTarget = handle.target
                val resetData = FiioReset.DATA
                val result: FiioRestoreResult?
                if (FiioReset.inApp(target.fiio)) {
                    // The restore runs only when FiioReset.inApp accepts the target's fiio value.
                    // Otherwise nothing is written to the device.
                    UsbLog.line("reset: writing the saved copy back to ${target.caps.name}")
                    val session: NativeSession = DacClient.nativeSession(target, handle, transport)
                    val logLine = UsbLog::line
                    // UsbLog::line is passed to restore, so its progress lines go to the same log.
                    // If guarded throws, the checkSession call below is never reached.
                    result = session.guarded { session.restore(backup, logLine) }
                    transport.checkSession()
                } else {
                    UsbLog.line("${target.caps.name} has no factory reset")
                    // null tells the caller that no restore was attempted.
                    result = null
                }
                result
            }
            else -> {
                val controller = owner as DeviceController
                val compat = subject as FiioDevice
                val record = payload as DeviceController.SlotRecord
                val profile = arg as Profile
                val raw: FiioSnapshot = record.raw
                // The result is whatever rawHolds returns for this snapshot and profile. Every
                // classId other than 0 lands here, not only 1.
                controller.rawHolds(compat, raw, profile)
            }
        }
    }
}
