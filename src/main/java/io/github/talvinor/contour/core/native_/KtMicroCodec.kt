package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Profile
import kotlin.math.roundToInt

/**
 * The KT Micro register codec: a band as the dongle stores it, its filter-type codes and the user
 * Global Gain steps. A packet is `register command v0 v1 v2 v3`: command 0x52 reads the register
 * (the reply repeats register and command, then the value), 0x57 writes it, and 0x53 saves every
 * register to flash, after which the dongle leaves the bus and comes back from flash.
 *
 * A band takes two registers: frequency (as stored, at the design rate) and gain in tenths of a
 * dB, then Q in thousandths, the type code and a flag byte (bit 0: the band plays); all 16-bit
 * words low byte first.
 */
object KtMicroCodec {
    /** The command of a register read, and the code its reply carries. */
    const val READ = 0x52
    const val WRITE = 0x57
    const val SAVE = 0x53

    /** The stored frequency, gain and Q of a band that does nothing. */
    private const val NEUTRAL_STORED_HZ = 100
    private const val NEUTRAL_Q_MILLI = 1000
    /** Native filter-type code -> filter type, numbered as the gen-1 and FiiO codes are. */
    private val TYPES: Map<Int, FilterType> =
        mapOf(0 to FilterType.PEAK, 1 to FilterType.LOW_SHELF, 2 to FilterType.HIGH_SHELF)

    /** The native type codes a read can name. */
    @JvmField
    val READ_TYPES: Set<Int> = TYPES.keys

    /**
     * One band as read: its frequency as stored (at the design rate), gain in tenths of a dB and Q
     * in thousandths.
     */
    data class RawBand(
        @JvmField val index: Int,
        @JvmField val nativeType: Int,
        @JvmField val storedFrequencyHz: Int,
        @JvmField val gainTenths: Int,
        @JvmField val qMilli: Int,
        @JvmField val enabled: Boolean,
    )

    /** One register: its four value bytes, unsigned. */
    data class RegisterValue(@JvmField val register: Int, @JvmField val value: List<Int>)

    /** One packet to send, and the pause after it. */
    class Frame(@JvmField val delayAfterMs: Int, @JvmField val payload: ByteArray)

    /** A reply's bytes (after the report id), with the key of the DAC they came from. */
    class Reply(@JvmField val deviceKey: String, @JvmField val payload: ByteArray)

    /** The digital DAC gain register: left and right in dB; right is null on a single DAC. */
    data class DigitalGain(val leftDb: Double, val rightDb: Double?)

    /**
     * What one read found: every register read, the bands they make, the EQ switch (3 is on), the
     * digital gain, and why a write must not start from it (null: it may).
     */
    data class Snapshot(
        val model: KtMicroCatalog.Model,
        val deviceKey: String,
        val registers: List<RegisterValue>,
        val bands: List<RawBand>,
        val eqControl: Int,
        val digitalGain: DigitalGain?,
        val writeBlocker: String?,
    )

    /**
     * A compiled write: the [frames] to send, and what the dongle should hold after it: the
     * [registers], its bands as [layoutNodes], the EQ switch and, where written, the Global Gain.
     */
    class Plan(
        val model: KtMicroCatalog.Model,
        val deviceKey: String,
        val frames: List<Frame>,
        val registers: List<RegisterValue>,
        val layoutNodes: List<RawBand>,
        val eqControl: Int,
        val globalGain: RegisterValue?,
    )

    /** A packet to [register]; with no arguments, the save. */
    @JvmStatic
    fun packet(register: Int = 0, command: Int = SAVE, values: List<Int> = listOf(0, 0, 0, 0)): ByteArray {
        require(register in 0..0xFF && values.size == 4 && values.all { it in 0..0xFF }) {
            "Not a KT packet: register $register, ${hexBytes(values)}"
        }
        return (listOf(register, command) + values).map { it.toByte() }.toByteArray()
    }

    @JvmStatic
    fun readRegister(register: Int): Frame = Frame(0, packet(register, READ))

    /** The registers read before the bands: the EQ switch and the digital gain. */
    @JvmStatic
    fun readQueries(model: KtMicroCatalog.Model): List<Frame> =
        listOf(readRegister(model.registers.enableRegister.toInt()), readRegister(model.registers.digitalGainRegister.toInt()))

    /** [reply] as the value of [register]; throws unless it is that register's answer with [code] from the DAC [deviceKey]. */
    @JvmStatic
    fun parseRegister(reply: Reply, deviceKey: String, register: Int, code: Int): RegisterValue {
        require(deviceKey.isNotBlank() && reply.deviceKey == deviceKey) { "Wrong KT connection/deviceKey" }
        val p = reply.payload
        require(p.size >= 6 && (p[0].toInt() and 0xFF) == register && (p[1].toInt() and 0xFF) == (code and 0xFF)) {
            "Not the reply of register 0x%02X".format(register)
        }
        return RegisterValue(register, (2 until 6).map { p[it].toInt() and 0xFF })
    }

    @JvmStatic
    fun hexBytes(values: List<Int>): String = values.joinToString(" ") { "%02X".format(it) }

    /** Band [index] from its two registers. */
    fun band(index: Int, gainFrequency: RegisterValue, qType: RegisterValue): RawBand {
        val g = gainFrequency.value
        val q = qType.value
        return RawBand(
            index, q[2], g[0] or (g[1] shl 8), (g[2] or (g[3] shl 8)).toShort().toInt(), q[0] or (q[1] shl 8), q[3] and 1 != 0,
        )
    }

    /** The two registers that hold [band] on [model]. */
    fun registersOf(model: KtMicroCatalog.Model, band: RawBand): List<RegisterValue> {
        val pair = model.registers.bands[band.index]
        return listOf(
            RegisterValue(pair.gainFrequency, listOf(band.storedFrequencyHz and 0xFF, band.storedFrequencyHz shr 8 and 0xFF,
                band.gainTenths and 0xFF, band.gainTenths shr 8 and 0xFF)),
            RegisterValue(pair.qType, listOf(band.qMilli and 0xFF, band.qMilli shr 8 and 0xFF, band.nativeType, if (band.enabled) 1 else 0)),
        )
    }

    /** The digital gain register: signed half-dB steps, left then right; 0x80 on the right is a single DAC. */
    fun digitalGain(value: RegisterValue): DigitalGain =
        DigitalGain(value.value[0].toByte() / 2.0, value.value[1].takeIf { it != 0x80 }?.let { it.toByte() / 2.0 })

    /**
     * [profile]'s bands as the dongle [snapshot] must hold them, a flat band in every slot the
     * profile leaves empty or disabled, with the frames that write the registers that differ, turn
     * the EQ switch on where [turnEqOn] asks it and it is off, then save. Throws for a band the
     * model cannot hold or a snapshot that blocks writes.
     */
    @JvmStatic
    fun compile(profile: Profile, snapshot: Snapshot, turnEqOn: Boolean?): Plan {
        snapshot.writeBlocker?.let { throw IllegalArgumentException(it) }
        val model = snapshot.model
        val data = model.data
        require(profile.bands.size <= model.bandCount) { "KT supports ${model.bandCount} bands; no truncation" }
        val caps = model.caps()
        val nodes = List(model.bandCount) { i ->
            val band = profile.bands.getOrNull(i)?.takeIf { it.enabled }
                ?: return@List RawBand(i, 0, NEUTRAL_STORED_HZ, 0, NEUTRAL_Q_MILLI, true)
            val code = TYPES.entries.firstOrNull { it.value == band.type && band.type in data.types }?.key
                ?: throw IllegalArgumentException("Band ${i + 1}: ${band.type} is not offered for ${model.productName}")
            require(band.freqHz in caps.freqMinHz..caps.freqMaxHz && band.gainDb in data.gainMinDb..data.gainMaxDb &&
                band.q in data.qMin..data.qMax) { "Band ${i + 1}: outside what ${model.productName} holds" }
            RawBand(
                i, code, (band.freqHz * data.designRateHz / data.assumedStreamHz).roundToInt(),
                (band.gainDb * 10).roundToInt(), (band.q * 1000).roundToInt(), true,
            )
        }
        val held = snapshot.registers.associateBy { it.register }
        val registers = nodes.flatMap { registersOf(model, it) }.toMutableList()
        val frames = registers.filter { held[it.register] != it }
            .mapTo(ArrayList()) { Frame(4, packet(it.register, WRITE, it.value)) }
        val eqControl = if (turnEqOn == true) 3 else snapshot.eqControl
        val enable = RegisterValue(model.registers.enableRegister.toInt(), listOf(eqControl, 0, 0, 0))
        if (eqControl != snapshot.eqControl) frames.add(Frame(4, packet(enable.register, WRITE, enable.value)))
        registers.add(enable)
        frames.add(Frame(8, packet()))
        return Plan(model, snapshot.deviceKey, frames, registers.sortedBy { it.register }, nodes, eqControl, null)
    }

    /** The filter type of a native code; null for a code Contour does not know. */
    @JvmStatic
    fun type(code: Int): FilterType? = TYPES[code]

    /** The user Global Gain runs in steps 1..15, -18.0 to +3.0 dB. */
    @JvmStatic
    fun requireGlobalGainStep(step: Int) {
        require(step in 1..15) { "Global Gain step $step is not 1-15" }
    }
}
