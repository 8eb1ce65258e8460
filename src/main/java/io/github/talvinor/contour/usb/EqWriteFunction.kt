/*
 * Two DacClient extensions drive a DAC through transport(handle): one switches a Moondrop device
 * to an EQ index, the other writes the KT Micro Global Gain register 0x3B. Both wrap the port in a
 * WalkPlayPort and call transport.checkSession or port guards between steps. The gain path keeps a
 * strict order: check the step and model, read a session snapshot, read 0x3B back, accept only a
 * known byte layout, build a two-frame plan, run it, then save the pending write.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock
import io.github.talvinor.contour.core.native_.KtMicroCatalog
import io.github.talvinor.contour.core.native_.GuardedPort
import io.github.talvinor.contour.core.native_.KtMicroCodec
import io.github.talvinor.contour.core.native_.KtMicroSession
import io.github.talvinor.contour.core.native_.MoondropSession
import java.io.IOException
import androidx.emoji2.text.MetadataRepo

/**
 * Switches a Moondrop device back to the EQ entry at [index] and returns
 * the index the device confirms. Devices without an EQ index refuse by name.
 */
internal fun DacClient.writeActiveIndex(
    handle: DacHandle,
    index: Int,
): Int = transport(handle) { transport ->
    val target = handle.target
    // A target with no Moondrop model throws IllegalStateException before any session is opened.
    val model = target.moondrop
        ?: error("No EQ index on ${target.caps.name}")
    UsbLog.line("switch: ${target.caps.name} back to EQ index $index")
    val session = MoondropSession(model, WalkPlayPort(transport, handle))
    val confirmed = session.io
        .guarded { session.writeEqIndex(index) }
    // The index is logged and returned only after checkSession returns without throwing.
    transport.checkSession()
    UsbLog.line("switch: EQ index $confirmed confirmed")
    confirmed
}

/**
 * Writes the user's Global Gain step (register 0x3B) after reading the
 * current value back, and saves the pending write.
 */
internal fun DacClient.writeKtMicroGain(
    handle: DacHandle,
    step: Int,
): WriteResult = transport(handle) { transport ->
    val target = handle.target
    val model = target.ktMicro
        ?: error("No Global Gain writer for ${target.caps.name}")
    val start = SystemClock.elapsedRealtime()
    val port = WalkPlayPort(transport, handle)
    val session = KtMicroSession(model, port)
    // An out-of-range step is refused before anything is logged; for example, step 5 logs (5 - 1)
    // * 1.5 - 18 = -12.0 dB.
    KtMicroCodec.requireGlobalGainStep(step)
    // Step 1 is -18 dB, each further step adds 1.5 dB.
    UsbLog.line("write: ${target.caps.name} Global Gain -> step $step (${(step - 1) * 1.5 + -18.0} dB)")
    port.guard()
    // Models without user gain steps are refused before any register is read.
    require(model.data.globalGainUserSteps != null) {
        "${model.productName} offers no Global Gain: register 0x3B is never written for it"
    }
    KtMicroCodec.requireGlobalGainStep(step)
    // The snapshot supplies the model, device key, registers, bands and EQ control that the plan
    // reuses.
    val snapshot = session.read()
    val outerPort = session.io.delegate as WalkPlayPort
    outerPort.guard()
    val sessionPort = session.port
    // A reply timeout, or a reply that parseRegister rejects with IllegalArgumentException,
    // becomes null; any other IOException propagates, and the port is guarded first on both null
    // paths.
    val current = try {
        KtMicroCodec.parseRegister(
            session.reply(KtMicroCodec.readRegister(0x3B), 82),
            sessionPort.deviceKey,
            0x3B,
            82,
        )
    } catch (e: IOException) {
        sessionPort.guard()
        if (!GuardedPort.isReplyTimeout(e)) throw e
        null
    } catch (e: IllegalArgumentException) {
        sessionPort.guard()
        null
    }
    outerPort.guard()
    if (current == null) error("Global Gain (0x3B) gave no valid reply; nothing written")
    val values = current.value
    val snapshotModel = snapshot.model
    val productName = snapshotModel.productName
    require(snapshotModel.data.globalGainUserSteps != null) {
        "$productName offers no Global Gain: register 0x3B is never written for it"
    }
    KtMicroCodec.requireGlobalGainStep(step)
    require(snapshot.writeBlocker == null) { requireNotNull(snapshot.writeBlocker) }
    require(snapshotModel in KtMicroCatalog.allModels) { "Unqualified KT model" }
    // A known layout is a step 1..15 followed only by zero bytes.
    val currentStep = if (current.register != 0x3B) {
        null
    } else {
        values[0].takeIf { first -> first in 1..15 && values.drop(1).all { it == 0 } }
    }
    requireNotNull(currentStep) {
        "Global Gain (0x3B) reads ${KtMicroCodec.hexBytes(values)}, not a step 1-15: the layout is not the one Contour knows, nothing written"
    }
    // Writing the step the device already holds is refused.
    require(currentStep != step) { "Global Gain on $productName is already step $step" }
    // The payload mirrors the accepted layout: the step, then three zero bytes.
    val payload = listOf(step, 0, 0, 0)
    val frames = mutableListOf(KtMicroCodec.Frame(4, KtMicroCodec.packet(0x3B, 87, payload)))
    frames.add(KtMicroCodec.Frame(8, KtMicroCodec.packet()))
    // The plan carries the snapshot state, its registers ordered by register number, and the value
    // 0x3B is expected to hold afterwards.
    val plan = KtMicroCodec.Plan(
        snapshotModel,
        snapshot.deviceKey,
        frames,
        snapshot.registers.sortedBy { it.register },
        snapshot.bands,
        snapshot.eqControl,
        KtMicroCodec.RegisterValue(0x3B, payload),
    )
    // The plan is stored on the session before run, so it is set even if run throws.
    session.last = plan
    session.run(plan)
    DacClient.savePending(session, start)
}
