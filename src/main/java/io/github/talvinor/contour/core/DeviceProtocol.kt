package io.github.talvinor.contour.core

import io.github.talvinor.contour.core.devices.GeneratedDevices
import io.github.talvinor.contour.core.devices.WalkPlayData
import java.util.Locale

/**
 * The WalkPlay dialects, each with its record. WalkPlayProfiles and DacSnapshot map them by
 * declaration order, so the order stays MICRO, MAX, TRN, SPACE_2, EPZ_TP65.
 */
enum class DeviceProtocol(@JvmField val data: WalkPlayData) {
    MICRO(GeneratedDevices.PROTOCOL_MICRO),
    MAX(GeneratedDevices.CRINEAR_PROTOCOL_MAX),
    TRN(GeneratedDevices.TRN_BLACK_PEARL),
    SPACE_2(GeneratedDevices.TANCHJIM_SPACE_2),
    EPZ_TP65(GeneratedDevices.EPZ_TP65);

    val caps: DeviceCapabilities = data.caps()

    /** The highest preamp written, in whole dB. */
    val preampMax: Int get() = data.preampMaxDb

    val preampStep: Double get() = if (data.preampWholeDb) 1.0 else 0.1

    /** Register dialects, verified band by band; only the Micro writes through the Hub's own sequence. */
    val experimental: Boolean get() = this != MICRO

    /** Whether [reply] (0x4B first) is the read reply to [command]. */
    fun isReply(command: Int, reply: ByteArray): Boolean =
        reply.size >= 64 && WalkPlay.isReply(command, reply) && (reply[1].toInt() and 0xff) == 0x80

    /** Whether [reply] is the read reply of band [index]: `80 09 18 00 index`. */
    fun isBandReply(index: Int, reply: ByteArray): Boolean =
        isReply(0x09, reply) && (reply[5].toInt() and 0xff) == index

    /** The factory flat band of slot [index]: a 0 dB peak at the record's frequency. */
    fun flatBand(index: Int): WalkPlay.BandWrite =
        WalkPlay.BandWrite(
            index, data.factoryFlat[index].toInt(), 0.0, 1.0, WalkPlay.typeCode(FilterType.PEAK),
            caps.coefficientRateHz,
        )

    /** Only the Micro takes a volume trim through its preamp. */
    fun noTrim(trimDb: Int) {
        require(trimDb == 0) { "${caps.name} takes no volume trim ($trimDb dB)" }
    }

    /** [profile] planned for this dialect at [trimDb]. */
    fun plan(trimDb: Int, profile: Profile): DevicePlan {
        if (this == MICRO) return ProtocolMicro.plan(profile, trimDb = trimDb)
        noTrim(trimDb)
        return plan(profile.bands, profile.preampDb, caps)
    }

    /**
     * The enabled [bands] packed into the leading slots, the rest flat, and the preamp in whole dB
     * (auto when [preampDb] is null); rejected with every band or preamp [caps] cannot hold.
     */
    fun plan(bands: List<Band>, preampDb: Double?, caps: DeviceCapabilities): DevicePlan {
        val issues = mutableListOf<String>()
        val enabled = bands.withIndex().filter { it.value.enabled }
        if (enabled.size > caps.bands) issues += "${enabled.size} enabled bands; ${caps.name} has ${caps.bands}"
        for ((index, band) in enabled) {
            val n = index + 1
            if (!ProtocolMicro.holds(band, caps)) {
                issues += "Band $n: ${band.type} ${Proven.num(band.freqHz)} Hz ${Proven.num(band.gainDb)} dB " +
                    "Q ${"%.2f".format(Locale.ROOT, band.q)}: outside ${caps.name} supported types/ranges"
            } else {
                ProtocolMicro.unsafe(band, n, caps)?.let { issues += it }
            }
        }
        val preamp = runCatching { ProtocolMicro.devicePreamp(bands, preampDb, caps) }.getOrElse {
            issues += "AUTO preamp: no finite response; cannot send to ${caps.name}"
            0
        }
        if (this == EPZ_TP65 && preamp != 0) {
            issues += "Contour does not write the EPZ TP65 preamp yet, so it stays at 0 dB; this EQ asks for $preamp dB. " +
                "Reduce the boosts, or set the preamp to 0 dB (boosts may then clip)."
        } else if (preamp !in data.preampMinDb..preampMax) {
            issues += "Preamp $preamp dB outside ${data.preampMinDb}..$preampMax dB range"
        }
        if (issues.isNotEmpty()) return DevicePlan.Rejected(issues)
        return DevicePlan.Ready(preamp, List(caps.bands) { i ->
            enabled.getOrNull(i)?.let { WalkPlay.bandWrite(i, it.value, caps) } ?: flatBand(i)
        })
    }

    /** Whether the DAC, read as [preampDb] and [registers], holds [plan]. */
    fun matches(preampDb: Int, plan: DevicePlan.Ready, registers: List<WalkPlay.Registers>): Boolean =
        ProtocolMicro.matches(preampDb, plan, registers)

    /**
     * The reports that write [ready] to [slot]: every band, then the preamp and the save. With
     * [keep] (the bands the DAC holds), the preamp is left as it is and bands already held are not
     * sent again. The EPZ TP65 takes no preamp and no save: its bands are applied from RAM.
     */
    fun writeSequence(slot: Int, ready: DevicePlan.Ready, keep: List<WalkPlay.Registers>?): List<WalkPlay.Step> {
        val writeSlot = if (this == TRN) 0x21 else 0x18
        val steps = ready.bands
            .filter { keep == null || keep.getOrNull(it.index) != it.registers() }
            .map { WalkPlay.Step(WalkPlay.bandWriteReport(it, slot, writeSlot), 35L) }
            .toMutableList()
        if (this == EPZ_TP65) {
            steps += WalkPlay.Step(WalkPlay.report(0x01, 0x0A, 4, 0, 0, 0xFF, 0xFF, 0), 60L)
            return steps
        }
        if (keep == null) steps += WalkPlay.Step(WalkPlay.report(0x01, 0x03, 2, 0, ready.preampDb and 0xff), 65L)
        if (this == TRN) {
            steps += WalkPlay.Step(WalkPlay.report(0x01, 0x04, 0), 200L)
        } else {
            steps += WalkPlay.Step(WalkPlay.report(0x01, 0x17, 0), 60L)
            steps += WalkPlay.Step(WalkPlay.report(0x01, 0x05, 0), 200L)
        }
        return steps
    }
}
