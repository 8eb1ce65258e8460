/*
 * Holds EQ state read back from a DAC and turns it either into an editable ImportedEq
 * (importExact) or into a yes/no answer on whether a profile would produce the same device state
 * (matches). Both methods check familyState first, then nativeState, then fall back to the
 * protocol path, which needs protocol and preampDb to be non-null. On the protocol path,
 * importExact plans the imported bands again and accepts them only if that encoding matches the
 * registers that were read. refusalText picks the user-facing wording for a rejection based on the
 * build channel.
 */
package io.github.talvinor.contour.usb

import io.github.talvinor.contour.R
import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.BuildChannel
import io.github.talvinor.contour.core.DacImport
import io.github.talvinor.contour.core.DevicePlan
import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.DeviceTarget
import io.github.talvinor.contour.core.ImportedEq
import io.github.talvinor.contour.core.Profile
import io.github.talvinor.contour.core.ProtocolMicro
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import io.github.talvinor.contour.core.native_.FamilyState
import io.github.talvinor.contour.core.native_.NativeState
import io.github.talvinor.contour.ui.UiText
import io.github.talvinor.contour.ui.coreTexts

/**
 * EQ state read back from a DAC, with the protocol or native state needed to import it
 * or to compare it against a profile.
 */
data class DacSnapshot(
    val firmware: String,
    val slot: Int,
    val bands: List<WalkPlay.DeviceBand>,
    val preampDb: Int?,
    val readMs: Long,
    val protocol: DeviceProtocol?,
    /** Native state for native families; null for walkplay (uses [protocol]). */
    val nativeState: NativeState.Fiio? = null,
    // Mapped by DeviceProtocol declaration order.
    val target: DeviceTarget = when (checkNotNull(protocol).ordinal) {
        /**
         * The default calls checkNotNull on protocol, so a snapshot with a null protocol must be
         * given a target explicitly or construction throws IllegalStateException. An ordinal above
         * 4 throws NoWhenBranchMatchedException.
         */
        0 -> DeviceTarget.MICRO
        1 -> DeviceTarget.MAX
        2 -> DeviceTarget.TRN
        3 -> DeviceTarget.SPACE_2
        4 -> DeviceTarget.EPZ_TP65
        else -> throw NoWhenBranchMatchedException()
    },
    /** Native-family readback state; null for existing dialects. */
    val familyState: FamilyState? = null,
    val trimDb: Int = 0,
) {
    // Any Throwable from the family or native import becomes a Rejected carrying its message, or a
    // fallback text when the message is null.
    fun importExact(): DacImport {
        familyState?.let {
            return try {
                // A null result from the family import throws at this point and ends up in the
                // catch below as a Rejected.
                DacImport.Ready(it.importExact()!!)
            } catch (e: Throwable) {
                DacImport.Rejected(listOf(e.message ?: "The DAC state cannot be imported exactly"))
            }
        }
        nativeState?.let {
            return try {
                val exact = it.codec.importExact(it.raw)
                DacImport.Ready(ImportedEq(exact.bands, exact.preampDb))
            } catch (e: Throwable) {
                DacImport.Rejected(listOf(e.message ?: "Native state cannot be imported exactly"))
            }
        }
        // These checks are outside any try, so a missing protocol or preamp here throws instead of
        // returning Rejected.
        val snapshotProtocol = checkNotNull(protocol)
        val snapshotPreamp = checkNotNull(preampDb)
        if (snapshotProtocol == DeviceProtocol.MICRO) {
            return ProtocolMicro.importExact(bands, snapshotPreamp)
        }

        val caps = snapshotProtocol.caps
        snapshotProtocol.noTrim(trimDb)
        // The readback must hold exactly caps.bands entries whose register index equals their
        // position (0, 1, 2, …); a gap or a reordering is rejected.
        if (bands.size != caps.bands || bands.indices.any { bands[it].registers.index != it }) {
            return DacImport.Rejected(listOf("Expected all ${caps.bands} DAC slots in order"))
        }
        // The range is inclusive, from -30 up to the protocol's preampMax.
        if (snapshotPreamp !in -30..snapshotProtocol.preampMax) {
            return DacImport.Rejected(listOf("DAC preamp outside supported policy"))
        }

        val enabled = bands.filter { it.enabled }
        val disabled = bands.size - enabled.size
        if (enabled.isEmpty()) return DacImport.Rejected(listOf("DAC holds no enabled band"))
        // Enabled bands packed into the leading slots, the rest flat.
        val enabledRegisters = List(caps.bands) { index ->
            enabled.getOrNull(index)?.registers?.let {
                // Enabled bands are renumbered to consecutive slots, and the remaining slots are
                // filled with flat bands. For example, with slots 0 and 2 enabled out of 10, slot
                // 1 gets band 2's registers and slots 2 to 9 are flat. The re-encoding is compared
                // against this packed layout.
                WalkPlay.Registers(index, it.freq, it.q256, it.gain256, it.typeCode)
            } ?: snapshotProtocol.flatBand(index).registers()
        }
        // This finds the last enabled band that differs from flat. With three enabled bands where
        // only the first two differ, lastChanged is 1 and renderedCount is 2, so trailing flat
        // bands are dropped. If every band is flat, lastChanged is -1, and maxOf still keeps one
        // band.
        val lastChanged = enabled.indices.indexOfLast { enabledRegisters[it] != snapshotProtocol.flatBand(it).registers() }
        val renderedCount = maxOf(0, lastChanged) + 1
        val renderedTypes = caps.types.map { WalkPlay.typeCode(it) }.toSet()
        val renderedBands = enabled.take(renderedCount).mapIndexed { outputSlot, deviceBand ->
            val registers = deviceBand.registers
            // Because mapIndexed is inline, this return leaves importExact itself and rejects the
            // whole import.
            if (registers.typeCode !in renderedTypes) {
                return DacImport.Rejected(listOf("DAC band ${registers.index + 1}: unsupported type"))
            }
            // Raw values are fixed-point /256, so a gain256 of 768 gives 3.0 dB. Q is also divided
            // by the protocol's qScale for the band type.
            Band("dac$outputSlot", deviceBand.type, registers.freq.toDouble(),
                gainDb = registers.gain256 / 256.0,
                q = registers.q256 / 256.0 / caps.qScale(deviceBand.type),
                enabled = true)
        }
        val imported = ImportedEq(renderedBands, snapshotPreamp.toDouble())
        // With one disabled slot this gives " 1 disabled DAC slot left out."; with three it gives
        // " 3 disabled DAC slots left out."
        val note = if (disabled == 0) "" else " $disabled disabled DAC slot" +
            "${if (disabled == 1) "" else "s"} left out."
        return when (val converted = snapshotProtocol.plan(imported.bands, imported.preampDb, caps)) {
            is DevicePlan.Ready -> {
                if (!snapshotProtocol.matches(snapshotPreamp, converted, enabledRegisters)) {
                    return DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
                }
                // The note is passed as null when no slot was disabled.
                DacImport.Ready(imported, note.trim().takeIf(String::isNotEmpty))
            }
            is DevicePlan.Rejected -> {
                // The rejection is recoverable only when every issue is one of these two range or
                // safety messages.
                val recoverable = converted.issues.all {
                    it.contains(" cannot be represented safely.") ||
                        it.endsWith(": outside ${caps.name} supported types/ranges")
                }
                val severeIndependentViolation = !recoverable
                if (severeIndependentViolation) {
                    DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
                } else {
                    // This bypasses the planner's refusal by encoding each imported band directly
                    // and padding with flat bands. The import is accepted only if those raw writes
                    // reproduce the packed registers.
                    val writes = List(caps.bands) { index ->
                        if (index < imported.bands.size) WalkPlay.bandWrite(index, imported.bands[index], caps) else snapshotProtocol.flatBand(index)
                    }
                    if (snapshotProtocol.matches(snapshotPreamp, DevicePlan.Ready(snapshotPreamp, writes), enabledRegisters)) {
                        val replacement = " Sending it back stays blocked until you change the band."
                        // The text is the issue sentences joined by spaces, then the blocked-send
                        // warning, then the note, which keeps its leading space.
                        DacImport.Ready(imported,
                            converted.issues.joinToString(" ", transform = String::normalizedDeviceSentence) + replacement + note)
                    } else {
                        DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
                    }
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
    }

    // On the native path the profile is padded to the device's band count, and its preamp is
    // adjusted for the codec's shelf form. It is then planned for the active slot and compared
    // with the raw state; any Throwable yields false.
    fun matches(expectedProfile: Profile): Boolean {
        familyState?.let { return it.matches(expectedProfile) }
        nativeState?.let { state ->
            val raw = state.raw
            val codec = state.codec
            return try {
                val effective = expectedProfile.copy(
                    bands = codec.padToDeviceCount(expectedProfile.bands),
                    preampDb = expectedProfile.effectivePreampDb(codec.config.shelfForm),
                )
                val plan = codec.planOnExplicitSend(raw.activeSlot, effective)
                codec.matches(plan.expected, raw)
            } catch (e: Throwable) {
                false
            }
        }
        val snapshotProtocol = checkNotNull(protocol)
        val snapshotRegisters = bands.map { it.registers }
        val snapshotPreamp = checkNotNull(preampDb)
        if (snapshotProtocol == DeviceProtocol.MICRO) {
            // A plan that is not Ready cannot match, so the answer is false.
            val plan = ProtocolMicro.plan(expectedProfile, trimDb = trimDb) as? DevicePlan.Ready ?: return false
            return ProtocolMicro.matches(snapshotPreamp, plan, snapshotRegisters)
        }
        val plan = snapshotProtocol.plan(trimDb, expectedProfile) as? DevicePlan.Ready ?: return false
        return snapshotProtocol.matches(snapshotPreamp, plan, snapshotRegisters)
    }

    companion object {
        /**
         * Outside the PERF channel the user sees only the generic not-exact string; on PERF the
         * individual issue texts are shown.
         */
        @JvmStatic
        fun refusalText(rejected: DacImport.Rejected): UiText =
            if (Proven.channel != BuildChannel.PERF) UiText.Res(R.string.dac_import_not_exact)
            else coreTexts(rejected.issues)
    }
}

/** A plan issue as one sentence of an import note: trimmed, and ending in a full stop. */
private fun String.normalizedDeviceSentence(): String = trim().let { if (it.endsWith(".")) it else "$it." }
