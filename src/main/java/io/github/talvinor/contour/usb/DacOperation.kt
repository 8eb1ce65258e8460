/*
 * Runs one HID job on an open transport and returns its result untyped, so the caller casts it
 * according to kind. Kind 1 renames a native slot, kind 0 writes one WalkPlay setting and reports
 * it as a SettingWriteOutcome, kind 2 sends a native setting frame that makes the DAC leave the
 * bus, and any other kind goes through TuneWriteAction. The FiiO and WalkPlay paths each build
 * their own session over the given transport and keep no state between calls.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.core.joinToString
import io.github.talvinor.contour.core.native_.ContourRenameAction
import io.github.talvinor.contour.core.native_.ProbePlan
import io.github.talvinor.contour.core.native_.SettingWriteOutcome
import io.github.talvinor.contour.core.native_.WalkPlaySession
import io.github.talvinor.contour.ui.tune.TuneWriteAction
import java.io.IOException

/**
 * One unit of work run on a claimed [HidTransport]. [kind] picks a WalkPlay
 * setting write (0), a native slot rename (1), a native write after which the
 * DAC leaves the bus (2) or a native setting write (any other).
 */
internal class DacOperation(
    private val client: DacClient,
    private val handle: DacHandle,
    private val settingId: String,
    private val value: Int,
    private val kind: Byte,
) : (HidTransport) -> Any? {

    /** A native slot rename: [name] into slot [slot]. */
    constructor(slot: Int, name: String, client: DacClient, handle: DacHandle) :
        this(client, handle, name, slot, 1)

    override fun invoke(transport: HidTransport): Any? {
        when (kind.toInt()) {
            // For a rename the fields are reused: settingId holds the new name and value holds the
            // slot, as the secondary constructor maps them.
            1 -> {
                UsbLog.line("native rename: slot $value -> $settingId")
                val session = DacClient.nativeSession(handle.target, handle, transport)
                val landed = session.guarded(
                    ContourRenameAction(
                        slot = value,
                        io = session,
                        name = settingId,
                    ),
                )
                transport.checkSession()
                return landed
            }
            0 -> {
                val caps = handle.target
                val plan = caps.walkplayProfile
                // Without a WalkPlay profile this throws IllegalStateException before any frame is
                // sent.
                if (plan == null) {
                    error("No WalkPlay settings writer for ${caps.caps.name}")
                }
                // The setting must be in the target's list and be write-enabled; an unknown or
                // disabled id raises IOException.
                val setting = caps.settings.firstOrNull { it.id == settingId }?.takeIf { it.writeEnabled }
                    ?: throw IOException("${caps.caps.name}: \"$settingId\" is not written by the app")
                UsbLog.line("write: ${caps.caps.name} ${setting.label} -> $value")
                val session = WalkPlaySession(plan, WalkPlayPort(transport, handle))
                // The last argument is true only for the setting with id "mic".
                val result = session.writeSetting(settingId, value, settingId == "mic")
                transport.checkSession()
                UsbLog.line("settings write: ${if (result.verified) "VERIFIED" else result.reason}")
                val readback = result.readback
                // A verified write wins; otherwise a readback means the device holds some other
                // value, reported as Mismatch, and no readback means NoReply.
                return when {
                    result.verified -> SettingWriteOutcome.Verified.INSTANCE
                    readback != null -> SettingWriteOutcome.Mismatch(readback as Int)
                    else -> SettingWriteOutcome.NoReply.INSTANCE
                }
            }
            2 -> {
                val caps = handle.target
                val sid = caps.fiio
                // This branch needs both a FiiO configuration and a non-empty settings list.
                if (sid == null || caps.settings.isEmpty()) {
                    error("No settings writer for ${caps.caps.name}")
                }
                val session = DacClient.nativeSession(caps, handle, transport)
                session.port.guard()
                val codec = session.codec()
                val setting = session.target.settings.firstOrNull { it.id == settingId }
                    ?: throw IllegalArgumentException("$settingId is not in the ${session.target.caps.name} list")
                val disconnects = setting.reconnectsAfterWrite
                // Only settings flagged reconnectsAfterWrite take this path; any other setting
                // fails with IllegalArgumentException.
                require(disconnects) {
                    "${setting.label} does not make the DAC leave the bus: " +
                        "use writeSetting"
                }
                val frame = codec.setSetting(setting, value)
                val bytes = frame.payload()
                // The echo check compares the reply's first byte with this opcode, masking both
                // with 0xFF so signed bytes compare as unsigned, e.g. byte -102 and 0x9A both
                // become 154.
                val opcode = bytes[4]
                // The pause uses the FiiO gap from ProbePlan, or 0 ms when it gives none.
                session.pause(ProbePlan.fiioGapMs(codec.config) ?: 0)
                UsbLog.line("settings $settingId SET TX ${bytes.joinToString { "%02x".format(it) }} (the DAC leaves the bus after it)")
                // A missing echo is logged, not rethrown, since the DAC may drop off the bus with
                // the frame; the branch returns Unit either way.
                try {
                    session.request(frame.reportId, bytes) { r -> r.isNotEmpty() && (r[0].toInt() and 0xFF) == (opcode.toInt() and 0xFF) }
                    UsbLog.line("settings $settingId SET echoed")
                } catch (e: IOException) {
                    UsbLog.line("settings $settingId SET no echo (${e.message}): the DAC may have left the bus with the frame")
                }
                return Unit
            }
            else -> {
                val caps = handle.target
                val sid = caps.fiio
                if (sid == null || caps.settings.isEmpty()) {
                    error("No settings writer for ${caps.caps.name}")
                }
                val session = DacClient.nativeSession(caps, handle, transport)
                val result = session.guarded(TuneWriteAction(session, settingId, value, UsbLog::line))
                transport.checkSession()
                return result
            }
        }
    }
}
