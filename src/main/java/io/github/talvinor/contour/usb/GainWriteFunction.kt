/*
 * writeGain sets a Moondrop gain register inside a guarded session and turns the verified outcome
 * and its snapshot into a WriteResult. preampWithReverseClamping lets the app model accept or
 * reject a preamp value for a profile's bands, reports that verdict, and stores the floored value
 * only when it is accepted.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock
import io.github.talvinor.contour.core.Preamp
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.MoondropCodec
import io.github.talvinor.contour.core.native_.MoondropSession
import io.github.talvinor.contour.core.native_.WriteOutcome
import io.github.talvinor.contour.model.AppModel
import androidx.emoji2.text.MetadataRepo

/** Writes a Moondrop gain register to [db] and reports the verified read-back. */
internal fun DacClient.writeGain(
    handle: DacHandle,
    register: MoondropCodec.GainRegister,
    db: Double,
): WriteResult = transport(handle) { transport ->
    val target = handle.target
    val model = target.moondrop
        ?: error("No gain writer for ${target.caps.name}")
    val start = SystemClock.elapsedRealtime()
    val session = MoondropSession(model, WalkPlayPort(transport, handle))
    UsbLog.line("write: ${target.caps.name} ${register.what} -> $db dB")
    val outcome = session.io
        .guarded { session.writeGain(register, db) }
    transport.checkSession()
    // A missing read-back throws IllegalArgumentException, and a read-back of another type throws
    // ClassCastException.
    val snapshot = requireNotNull(outcome.readback) as MoondropCodec.Snapshot
    val elapsed = SystemClock.elapsedRealtime() - start
    val status = if (outcome.verified) "VERIFIED" else "MISMATCH"
    // The reason is appended only when it is non-null.
    UsbLog.line("write: $status${outcome.reason?.let { ", $it" }.orEmpty()}, $elapsed ms")
    // writeMs covers the whole call from start, readBackMs stays 0, and mismatches holds the
    // reason or is empty.
    WriteResult(
        verified = outcome.verified,
        mismatches = listOfNotNull(outcome.reason),
        writeMs = elapsed,
        readBackMs = 0,
        readBack = DacClient.familySnapshot(
            target,
            FamilyState.Dawn(model, snapshot),
            0L,
        ),
    )
}

/**
 * Floors [db] onto the protocol's preamp step when [model] accepts it for
 * this profile's bands; [onVerdict] receives whether it was accepted.
 */
internal fun Profile.preampWithReverseClamping(
    model: AppModel,
    db: Double,
    onVerdict: (Boolean) -> Unit,
): Profile {
    val accepted = model.preampAccepted(bands, db)
    // The callback runs before either branch, so it also sees rejections.
    onVerdict(accepted)
    // A rejected value leaves the profile unchanged.
    if (!accepted) return this
    // With a 0.5 dB step, -3.7 dB floors to -4.0 dB.
    val floored = Preamp.floorTo(db, model.protocol.preampStep)
    return copy(preampDb = floored)
}
