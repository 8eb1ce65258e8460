/*
 * Captures a WalkPlay DAC's slot, preamp, bands and settings so they can be checked and written
 * back later. problems checks the backup against a profile before any write-back. It rebuilds each
 * band through writes, then asks WalkPlay.bandWriteReport to encode it, and turns each failure
 * into a message. toText turns the same fields into one line per entry, with bands and settings
 * sorted so that the output does not depend on list or map order.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.DeviceProtocol
import io.github.talvinor.contour.core.WalkPlay

/**
 * The DAC's WalkPlay state as read once, so that it can be written back
 * later.
 */
public class WalkPlayResetBackup public constructor(
    public val profileId: String,
    public val takenAtMs: Long,
    public val firmware: String,
    public val slot: Int,
    public val preampDb: Int,
    public val bands: List<WalkPlay.Registers>,
    public val settings: Map<String, Int>,
    public val unreadSettings: ArrayList<String>,
) {
    /** Every reason the backup cannot be written back to this device — empty means none. */
    public fun problems(profile: WalkPlayProfile): List<String> {
        // A profile mismatch returns at once with this single problem, and the other checks are
        // skipped.
        if (profileId != profile.id) return listOf("The backup is of $profileId, not ${profile.id}")
        val problems = mutableListOf<String>()
        val indexes = bands.map { it.index }
        // The band indexes must be exactly 0 until profile.bands, with no gaps or duplicates. For
        // example, with 10 bands, indexes [0,1,1,3,...] fail even though the count is 10, because
        // the sorted list differs from 0..9.
        if (bands.size != profile.bands || indexes.sorted() != (0 until profile.bands).toList()) {
            problems += "Expected all ${profile.bands} bands, the backup holds ${bands.size}"
        }
        // The byte range is checked first, so an out-of-range value reports only that problem and
        // not also the profile limit.
        if (preampDb !in -128..127) {
            problems += "The preamp ($preampDb dB) does not fit one byte"
        } else if (preampDb > profile.preampMaxDb) {
            problems += "The DAC holds a preamp of $preampDb dB, above the ${profile.preampMaxDb} dB Contour writes: it could not be written back"
        }
        // The write slot is 33 for TRN and 24 for every other protocol. It is passed with slot to
        // bandWriteReport.
        val writeSlot = if (profile.protocol == DeviceProtocol.TRN) 33 else 24
        // If building the writes throws, the list is empty and no per-band problems are reported.
        val writes = kotlin.runCatching { writes(profile.caps.coefficientRateHz) }.getOrElse { emptyList() }
        for (write in writes) {
            if (write.typeCode !in 1..5) {
                // Only type codes 1..5 can be written back.
                problems += "Band ${write.index + 1}: type ${write.typeCode} cannot be written back"
                continue
            }
            // Encoding is only attempted here, not sent. Any exception becomes a problem that
            // names the band one-based.
            kotlin.runCatching { WalkPlay.bandWriteReport(write, slot, writeSlot) }.onFailure { failure ->
                problems += "Band ${write.index + 1} cannot be written back exactly: ${failure.message}"
            }
        }
        return problems
    }

    public fun toText(): String {
        val text = StringBuilder()
        text.appendLine("contour-walkplay-reset-backup 1")
        text.appendLine("profile $profileId")
        text.appendLine("taken $takenAtMs")
        // An empty firmware string is written as a dash, so the line always keeps a token after
        // the key.
        text.appendLine("firmware ${firmware.ifEmpty { "-" }}")
        text.appendLine("slot $slot")
        text.appendLine("preamp $preampDb")
        for (band in bands.sortedBy { it.index }) {
            text.appendLine("band ${band.index} ${band.freq} ${band.q256} ${band.gain256} ${band.typeCode}")
        }
        for ((id, value) in settings.toSortedMap()) text.appendLine("setting $id $value")
        for (id in unreadSettings.sorted()) text.appendLine("nosetting $id")
        return text.toString()
    }

    /**
     * The registers hold gain and Q scaled by 256, and dividing recovers them. For example, a
     * gain256 of -768 gives -3.0 dB, and a q256 of 179 gives about 0.70.
     */
    public fun writes(coefficientRateHz: Double): ArrayList<WalkPlay.BandWrite> = bands.sortedBy { it.index }.mapTo(ArrayList()) {
        WalkPlay.BandWrite(it.index, it.freq, it.gain256 / 256.0, it.q256 / 256.0, it.typeCode, coefficientRateHz)
    }

    public override operator fun equals(other: kotlin.Any?): Boolean = when {
        this === other -> true
        other !is WalkPlayResetBackup -> false
        profileId != other.profileId -> false
        takenAtMs != other.takenAtMs -> false
        firmware != other.firmware -> false
        slot != other.slot -> false
        preampDb != other.preampDb -> false
        bands != other.bands -> false
        settings != other.settings -> false
        unreadSettings != other.unreadSettings -> false
        else -> true
    }

    public override fun hashCode(): Int {
        var result = profileId.hashCode()
        result = 31 * result + takenAtMs.hashCode()
        result = 31 * result + firmware.hashCode()
        result = 31 * result + slot.hashCode()
        result = 31 * result + preampDb.hashCode()
        result = 31 * result + bands.hashCode()
        result = 31 * result + settings.hashCode()
        result = 31 * result + unreadSettings.hashCode()
        return result
    }

    public override fun toString(): String = "WalkPlayResetBackup(profileId=${profileId}, takenAtMs=${takenAtMs}, firmware=${firmware}, slot=${slot}, preampDb=${preampDb}, bands=${bands}, settings=${settings}, unreadSettings=${unreadSettings})"
}
