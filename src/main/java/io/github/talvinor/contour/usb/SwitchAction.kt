/*
 * Switches a DAC to a preset or slot over a HID transport and times the switch. invoke picks one
 * of three paths by kind. Each path opens a session on the shared handle and does its work through
 * that session's guarded call. It then calls transport.checkSession and logs the elapsed
 * milliseconds. The gen1 path returns a WriteResult comparing the confirmed preset with the
 * requested one, the slot path returns the confirmed slot number, and the read path returns a
 * snapshot built from the reported FiiO state.
 */
package io.github.talvinor.contour.usb

import android.os.SystemClock


import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.MoondropGen1Catalog
import io.github.talvinor.contour.core.native_.MoondropGen1Codec
import io.github.talvinor.contour.core.native_.MoondropGen1Session
import io.github.talvinor.contour.core.native_.MoondropPresetRead
import io.github.talvinor.contour.core.native_.SessionSlotRead
import io.github.talvinor.contour.core.native_.NativeState
import androidx.emoji2.text.MetadataRepo

// kind 0 selects a Moondrop gen1 preset, kind 1 switches a native slot,
// any other kind switches a native slot and reads the resulting state.
class SwitchAction(
    client: DacClient,
    private val handle: DacHandle,
    private val slot: Int,
    private val kind: Byte,
) : (HidTransport) -> Any? {
    override fun invoke(transport: HidTransport): Any? =
        when (kind.toInt()) {
            0 -> selectGen1(transport)
            1 -> selectSlot(transport)
            else -> readSlot(transport)
        }

    private fun selectGen1(transport: HidTransport): WriteResult? {
        val target = handle.target
        // With no gen1 codec on the target, this logs a line and returns null before any transport
        // work.
        val codec = target.gen1
            ?: return null.also {
                UsbLog.line("No preset to select on ${target.caps.name}")
            }
        val started = SystemClock.elapsedRealtime()
        val callback: () -> Unit = { }
        // Past the early return codec is non-null, so lookMs is 1 here.
        val lookMs = if (codec != null) 1 else 75
        val port = WalkPlayPort(transport, handle, lookMs, callback)
        val repo = MoondropGen1Session(codec, port)
        val rootNode = repo.io
        UsbLog.line("switch: ${target.caps.name} -> preset $slot (${MoondropGen1Catalog.Model.presetName(slot)})")
        // The preset is selected first and then read back, so the snapshot reflects the state
        // after the switch.
        val active = rootNode.guarded { repo.selectPreset(slot) }
        val snapshot = rootNode.guarded(MoondropPresetRead(repo, 1)) as MoondropGen1Codec.Snapshot
        transport.checkSession()
        val elapsed = SystemClock.elapsedRealtime() - started
        UsbLog.line("switch: preset $slot confirmed $active, $elapsed ms")
        // Requesting 3 when the cable reports 2 gives success false and one note, while a match
        // leaves the notes empty.
        val note = if (active == slot) null
            else "the cable reports preset $active, not $slot"
        return WriteResult(
            active == slot,
            listOfNotNull(note),
            elapsed,
            0L,
            DacClient.familySnapshot(target, FamilyState.Dusk(codec, snapshot), 0L),
        )
    }

    private fun selectSlot(transport: HidTransport): Int {
        val started = SystemClock.elapsedRealtime()
        val session = DacClient.nativeSession(handle.target, handle, transport)
        // Mode 0 yields a number, which is the slot the device confirms as active.
        val active = (session.guarded(SessionSlotRead(session, slot, 0)) as Number).toInt()
        transport.checkSession()
        val elapsed = SystemClock.elapsedRealtime() - started
        UsbLog.line("switch: slot $slot confirmed $active, $elapsed ms")
        return active
    }

    private fun readSlot(transport: HidTransport): DacSnapshot {
        val target = handle.target
        val started = SystemClock.elapsedRealtime()
        UsbLog.line("native read: switch to slot $slot")
        val session = DacClient.nativeSession(target, handle, transport)
        // Mode 1 yields the full FiiO state rather than just a slot number.
        val fiio = session.guarded(SessionSlotRead(session, slot, 1)) as NativeState.Fiio
        transport.checkSession()
        val raw = fiio.raw
        val codec = fiio.codec
        // Integer tenths minus the codec offset, then scaled, so a preampTenths of 45 with an
        // offsetTenths of 100 gives -5.5 dB.
        val preamp = (raw.preampTenths - codec.offsetTenths) / 10.0
        UsbLog.line("read: ${target.caps.name}, slot ${raw.activeSlot}, preamp $preamp dB")
        return DacClient.nativeSnapshot(target, fiio, SystemClock.elapsedRealtime() - started)
    }
}
