package io.github.talvinor.contour.core

import java.util.Locale
import kotlin.math.floor

/**
 * The Micro dialect's own planner: it takes the whole profile and a volume trim, and reads back
 * what the DAC holds as an exact import.
 */
object ProtocolMicro {
    /** The shelf form the WalkPlay coefficients are computed in. */
    @JvmField
    val COEFFICIENT_SHELF_FORM = ShelfForm.SLOPE

    /** The filter type of a WalkPlay type code; null for a stopped band or an unknown code. */
    fun type(code: Int): FilterType? = WalkPlay.TYPE_CODES.entries.firstOrNull { it.value == code }?.key

    /**
     * [profile] for a device with [caps]: its enabled bands packed into the leading slots, the rest
     * flat, and the preamp in whole dB with [trimDb] added; rejected, in the app's own words, with
     * every band or preamp the device cannot hold.
     */
    fun plan(
        profile: Profile,
        caps: DeviceCapabilities = DeviceProtocol.MICRO.caps,
        preampMax: Int = DeviceProtocol.MICRO.preampMax,
        trimDb: Int = 0,
    ): DevicePlan = plan(profile.bands, profile.preampDb, caps, preampMax, trimDb)

    private fun plan(
        bands: List<Band>,
        preampDb: Double?,
        caps: DeviceCapabilities,
        preampMax: Int,
        trimDb: Int,
    ): DevicePlan {
        val issues = mutableListOf<String>()
        val enabled = bands.withIndex().filter { it.value.enabled }
        if (enabled.size > caps.bands) issues += "${enabled.size} enabled bands; ${caps.name} has ${caps.bands}"
        for ((index, band) in enabled) {
            val n = index + 1
            if (band.type !in caps.types) {
                issues += "Band $n: ${band.type} is not supported by ${caps.name}"
                continue
            }
            val before = issues.size
            if (!(band.freqHz in caps.freqMinHz..caps.freqMaxHz)) {
                issues += "Band $n: ${Proven.num(band.freqHz)} Hz outside ${Proven.num(caps.freqMinHz)}-${Proven.num(caps.freqMaxHz)} Hz"
            }
            val gain = caps.gainRange(band.type)
            if (!Proven.isPass(band.type) && !(band.gainDb in gain)) {
                issues += "Band $n: ${Proven.num(band.gainDb)} dB outside ${Proven.num(gain.start)}..${Proven.num(gain.endInclusive)} dB"
            }
            val q = caps.qRange(band.type)
            if (!(band.q in q)) {
                issues += "Band $n: ${if (Proven.isShelf(band.type)) "shelf" else "peak"} Q ${q2(band.q)} outside ${q2(q.start)}-${q2(q.endInclusive)}"
            }
            if (issues.size == before) unsafe(band, n, caps)?.let { issues += it }
        }
        val preamp = runCatching { devicePreamp(bands, preampDb, caps) }.getOrElse {
            issues += "AUTO preamp: no finite response; cannot send to ${caps.name}"
            0
        }
        val device = preamp + trimDb
        if (preampDb == null && device < preampMinDb) {
            issues += "this EQ needs $preamp dB; Contour supports down to ${preampMinDb - trimDb} dB for this device. Reduce the combined boosts."
        } else if (device !in preampMinDb..preampMax) {
            issues += "Preamp $device dB outside $preampMinDb..$preampMax dB range"
        }
        if (issues.isNotEmpty()) return DevicePlan.Rejected(issues)
        return DevicePlan.Ready(device, List(caps.bands) { i ->
            enabled.getOrNull(i)?.let { WalkPlay.bandWrite(i, it.value, caps) } ?: DeviceProtocol.MICRO.flatBand(i)
        })
    }

    /** Whether the DAC, read as [preampDb] and [registers], holds every band and the preamp of [plan]. */
    fun matches(preampDb: Int, plan: DevicePlan.Ready, registers: List<WalkPlay.Registers>): Boolean =
        preampDb == plan.preampDb && plan.bands.map { it.registers() } == registers

    /**
     * What the DAC holds as bands a profile can carry: its enabled slots in order, which planned
     * again must give the very registers read.
     */
    fun importExact(
        bands: List<WalkPlay.DeviceBand>,
        preampDb: Int,
        caps: DeviceCapabilities = DeviceProtocol.MICRO.caps,
    ): DacImport {
        val enabled = bands.filter { it.enabled }
        if (enabled.isEmpty()) return DacImport.Rejected(listOf("DAC holds no enabled band"))
        val imported = enabled.mapIndexed { slot, band ->
            val r = band.registers
            val type = type(r.typeCode)
            if (type == null || type !in caps.types) {
                return DacImport.Rejected(listOf("DAC band ${r.index + 1}: unsupported type"))
            }
            Band("dac$slot", type, r.freq.toDouble(), r.gain256 / 256.0, r.q256 / 256.0 / caps.qScale(type), true)
        }
        val plan = plan(imported, preampDb.toDouble(), caps, maxOf(preampDb, DeviceProtocol.MICRO.preampMax), 0)
        val exact = plan is DevicePlan.Ready &&
            enabled.indices.all { i -> plan.bands[i].registers() == enabled[i].registers.copy(index = i) }
        if (!exact) return DacImport.Rejected(listOf("DAC state cannot be re-encoded exactly"))
        val disabled = bands.size - enabled.size
        return DacImport.Ready(
            ImportedEq(imported, preampDb.toDouble()),
            if (disabled == 0) null else "$disabled disabled DAC slot${if (disabled == 1) "" else "s"} left out.",
        )
    }

    private val preampMinDb: Int get() = DeviceProtocol.MICRO.data.preampMinDb

    private fun q2(q: Double) = "%.2f".format(Locale.ROOT, q)

    /** Whether [band] is within [caps]: its type, frequency, gain and Q. */
    internal fun holds(band: Band, caps: DeviceCapabilities): Boolean =
        band.type in caps.types && band.freqHz in caps.freqMinHz..caps.freqMaxHz &&
            (Proven.isPass(band.type) || band.gainDb in caps.gainRange(band.type)) && band.q in caps.qRange(band.type)

    /** Why band [n] cannot be written, where its coefficients do not fit the device. */
    internal fun unsafe(band: Band, n: Int, caps: DeviceCapabilities): String? =
        runCatching { WalkPlay.bandWrite(n - 1, band, caps).coefficients }.exceptionOrNull()?.let {
            "${caps.name} band $n cannot be represented safely. " +
                if (Proven.isShelf(band.type)) "Reduce the boost, raise the shelf frequency or adjust Q."
                else "Reduce the boost or adjust frequency/Q."
        }

    /** The whole-dB preamp the device plays: the one set, floored, or the auto preamp under [caps]' shelf form. */
    internal fun devicePreamp(bands: List<Band>, preampDb: Double?, caps: DeviceCapabilities): Int =
        preampDb?.let { floor(it + 1e-6).toInt() } ?: Preamp.auto(bands, caps.shelfForm)
}
