package io.github.talvinor.contour.core

import kotlin.math.floor

/**
 * The WalkPlay wire format: 64-byte HID reports with id 0x4B, band registers and the biquad
 * coefficients a band write carries.
 */
object WalkPlay {
    /** The five coefficients of a band write, in the order they are sent. */
    @JvmField
    val COEFFICIENT_NAMES = arrayOf("b0", "b1", "b2", "a1", "a2")

    /** Filter type -> the WalkPlay type code; 0 is a stopped band. */
    val TYPE_CODES: Map<FilterType, Int> = mapOf(
        FilterType.LOW_SHELF to 1,
        FilterType.PEAK to 2,
        FilterType.HIGH_SHELF to 3,
        FilterType.LOW_PASS to 4,
        FilterType.HIGH_PASS to 5,
    )

    /** One band as the DAC stores it: Q and gain in 1/256 units. */
    data class Registers(
        @JvmField val index: Int,
        @JvmField val freq: Int,
        @JvmField val q256: Int,
        @JvmField val gain256: Int,
        @JvmField val typeCode: Int,
    )

    /** One band to write; its coefficients are computed at [coefficientRateHz]. */
    data class BandWrite(
        val index: Int,
        val freq: Int,
        val gainDb: Double,
        val q: Double,
        val typeCode: Int,
        val coefficientRateHz: Double,
    ) {
        fun registers(): Registers =
            Registers(index, freq, jsRound(q * 256.0).toInt(), jsRound(gainDb * 256.0).toInt(), typeCode)

        /** Throws when a coefficient does not fit the device's fixed point. */
        val coefficients: ByteArray
            get() = computeIir(
                freq.toDouble(), gainDb, q, typeCode, coefficientRateHz,
                ProtocolMicro.COEFFICIENT_SHELF_FORM == ShelfForm.SLOPE,
            )
    }

    /** One band as read back: its registers and what they mean. */
    data class DeviceBand(
        @JvmField val registers: Registers,
        @JvmField val type: FilterType,
        @JvmField val freqHz: Double,
        @JvmField val gainDb: Double,
        @JvmField val q: Double,
        @JvmField val enabled: Boolean,
    )

    /** One report to send and the pause after it. */
    class Step(val report: ByteArray, val delayAfterMs: Long)

    /** A 64-byte output report: 0x4B, then [bytes], then zeros. */
    fun report(vararg bytes: Int): ByteArray {
        require(bytes.size <= 63) { "A WalkPlay report holds 63 bytes after its id" }
        val report = ByteArray(64)
        report[0] = 0x4B
        bytes.forEachIndexed { i, b -> report[i + 1] = b.toByte() }
        return report
    }

    /** Whether [reply] (0x4B first) answers [command]. */
    @JvmStatic
    fun isReply(command: Int, reply: ByteArray): Boolean =
        reply.size >= 3 && (reply[0].toInt() and 0xff) == 0x4B && (reply[2].toInt() and 0xff) == command

    /** Rounds half up, as the vendor's tool does: 2.5 gives 3 and -2.5 gives -2. */
    fun jsRound(x: Double): Double = floor(x + 0.5)

    fun typeCode(type: FilterType): Int =
        TYPE_CODES[type] ?: throw IllegalArgumentException("$type has no WalkPlay type code")

    /**
     * The five biquad coefficients of a band at [rateHz], normalized, feedback terms negated, each
     * a signed Q30 little-endian word. [slopeShelves] reads a shelf's [q] as its slope.
     */
    fun computeIir(
        freqHz: Double,
        gainDb: Double,
        q: Double,
        typeCode: Int,
        rateHz: Double,
        slopeShelves: Boolean,
    ): ByteArray {
        val type = TYPE_CODES.entries.firstOrNull { it.value == typeCode }?.key
            ?: throw IllegalArgumentException("Type code $typeCode has no coefficients")
        val biquad = Dsp.biquad(
            Band("iir", type, freqHz, gainDb, q, true),
            if (slopeShelves) ShelfForm.SLOPE else ShelfForm.Q,
            rateHz,
        )
        val normalized = doubleArrayOf(biquad.b0, biquad.b1, biquad.b2, -biquad.a1, -biquad.a2)
        val bytes = ByteArray(20)
        normalized.forEachIndexed { coefficient, value ->
            val scaled = value * 1.073741824E9
            val rounded = if (coefficient < 3) jsRound(scaled) else -jsRound(-scaled)
            require(rounded >= -2.147483648E9 && rounded <= 2.147483647E9) {
                "Coefficient ${COEFFICIENT_NAMES[coefficient]}=$rounded not representable as signed Q30"
            }
            val word = rounded.toLong().toInt()
            for (k in 0 until 4) bytes[coefficient * 4 + k] = (word shr (k * 8) and 0xff).toByte()
        }
        return bytes
    }

    /** [band] as the write of slot [index] on a device with [caps]; pass filters carry no gain. */
    fun bandWrite(index: Int, band: Band, caps: DeviceCapabilities): BandWrite =
        BandWrite(
            index,
            jsRound(band.freqHz).toInt(),
            if (Proven.isPass(band.type)) 0.0 else band.gainDb,
            band.q * caps.qScale(band.type),
            typeCode(band.type),
            caps.coefficientRateHz,
        )

    /**
     * `01 09 [writeSlot] 00 i 00 00`, the coefficients, then frequency, Q and gain as 16-bit words,
     * the type code and the [slot] the band goes to.
     */
    fun bandWriteReport(write: BandWrite, slot: Int, writeSlot: Int): ByteArray {
        val r = write.registers()
        require(r.freq in 1..65535 && r.q256 in 1..32767 && r.gain256 in -32768..32767) {
            "Band ${write.index + 1} registers out of range: $r"
        }
        val coefficients = write.coefficients.map { it.toInt() and 0xff }
        val fields = listOf(
            r.freq and 0xff, r.freq shr 8 and 0xff, r.q256 and 0xff, r.q256 shr 8 and 0xff,
            r.gain256 and 0xff, r.gain256 shr 8 and 0xff, r.typeCode, 0, slot and 0xff, 0,
        )
        return report(*(listOf(0x01, 0x09, writeSlot, 0, write.index, 0, 0) + coefficients + fields).toIntArray())
    }

    /** The slot byte of a slot read's reply (0x4B first). */
    fun parseSlot(reply: ByteArray): Int {
        require(reply.size > 3) { "Slot reply too short" }
        return reply[3].toInt() and 0xff
    }

    /** The Micro's factory flat band of slot [index]. */
    fun factoryFlat(index: Int): BandWrite = DeviceProtocol.MICRO.flatBand(index)

    /**
     * The bands written to RAM only, then applied: an A/B step that leaves the flash alone. A null
     * entry plays the factory flat band of its slot.
     */
    fun temporaryBandSequence(slot: Int, bands: List<BandWrite?>): List<Step> =
        bands.mapIndexed { i, band -> Step(bandWriteReport(band ?: factoryFlat(i), slot, 0x18), 35L) } +
            Step(report(0x01, 0x0A, 4, 0, 0, 0xFF, 0xFF, 0), 60L)
}
