/*
 * Factory-reset backups are read from a device before a reset, each within the caller's deadline.
 * WalkPlay devices use a WalkPlaySession built from DacClient.resettable, and FiiO devices use
 * DacClient.nativeSession, but only when they are in App mode. Each path casts the guarded result
 * to its backup type and calls checkSession before returning it.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.native_.FiioReset
import io.github.talvinor.contour.core.native_.FiioResetBackup
import io.github.talvinor.contour.core.native_.WalkPlayResetBackup
import io.github.talvinor.contour.core.native_.WalkPlaySession

/** Reads the WalkPlay factory-reset backup (bands, preamp, settings) from the device. */
internal fun DacClient.readWalkPlayReset(
    handle: DacHandle,
    deadline: Long,
): WalkPlayResetBackup = transport(handle) { transport ->
    val target = handle.target
    val profile = DacClient.resettable(target)
    UsbLog.line("reset: reading ${target.caps.name} (bands, preamp, settings)")
    val session = WalkPlaySession(profile, WalkPlayPort(transport, handle))
    // A result of any other backup type throws ClassCastException.
    val backup = session.io.guarded { session.readResetBackup(deadline) } as WalkPlayResetBackup
    transport.checkSession()
    backup
}

/** Reads the FiiO factory-reset backup (USER slots, names, settings); only devices in App mode have one. */
internal fun DacClient.readFiioReset(
    handle: DacHandle,
    deadline: Long,
): FiioResetBackup = transport(handle) { transport ->
    val target = handle.target
    // The App-mode check runs before logging or opening a session.
    if (!FiioReset.inApp(target.fiio)) error("${target.caps.name} has no factory reset")
    UsbLog.line("reset: reading ${target.caps.name} (USER slots, names, settings)")
    val session = DacClient.nativeSession(target, handle, transport)
    // UsbLog::line is passed in so the session logs its own progress.
    val backup = session.guarded { session.readResetBackup(UsbLog::line, deadline) } as FiioResetBackup
    transport.checkSession()
    backup
}
