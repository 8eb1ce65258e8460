/*
 * Translates between equaliser bands and the device's native report bytes. Reads start with report
 * ID 0x80 and writes with 0x01, each followed by an opcode. planFor turns a band list into eight
 * BandWrite records and collects warnings, and writeSteps lays those records out as timed payloads
 * with gain writes, a commit and a flash save. requireSendable gates which reports may go out.
 * readQueries builds the read frames, correlated checks each reply, and the parse functions decode
 * fields that matches compares with what was written. Multi-byte fields are little-endian, gain
 * and Q are Q8.8, and filter coefficients are signed Q30.
 */
package io.github.talvinor.contour.core.native_

import io.github.talvinor.contour.core.Band
import io.github.talvinor.contour.core.FilterType
import io.github.talvinor.contour.core.Proven
import io.github.talvinor.contour.core.WalkPlay
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no mutable state: every function works only on its arguments and the constants below.
 */
object MoondropCodec {
    /**
     * Tags a read frame with the register it asks for; readQueries uses only SLOT, BAND and
     * GLOBAL_GAIN.
     */
    enum class Kind {
        /** The active EQ index, read with opcode 0x0F. */
        SLOT,

        /** One band record, read with opcode 0x09. */
        BAND,

        /** Global gain, opcode 0x03. */
        GLOBAL_GAIN,

        /** Pre-gain, opcode 0x23. */
        PRE_GAIN,

        /** Firmware revision, read with opcode 0x0C. */
        VERSION,
    }

    /**
     * A read request; index is set for BAND frames and equals the band number 0..7 in the query's
     * last byte.
     */
    class Frame(
        val kind: Kind,
        bytes: ByteArray,
        val index: Int? = null,
    ) {
        /**
         * Copied so that later changes to the caller's array cannot alter a frame already built.
         */
        val bytes: ByteArray = bytes.copyOf()
    }

    /**
     * A raw input report tagged with the connection it came from; correlated checks both before
     * any parse function reads it.
     */
    data class Reply(
        val deviceKey: String,
        val payload: ByteArray,
    ) {
        // Replies always carry report ID 75.
        override fun hashCode(): Int = (deviceKey.hashCode() * 31 + 75.hashCode()) * 31 + payload.contentHashCode()

        /**
         * Prints the payload byte by byte rather than as an array reference, with the report ID
         * shown as the fixed 75.
         */
        override fun toString(): String = "Reply(deviceKey=$deviceKey, reportId=75, payload=${payload.contentToString()})"
    }

    data class RegisterValue(
        val kind: Kind,
        val index: Int?,
        val bytes: List<Int>,
    )

    /**
     * One band as read back by parseBand. The frequency is unsigned, Q and gain are signed Q8.8,
     * and bank comes from byte 35. The coefficients are kept both as five signed Q30 words and as
     * the 20 raw unsigned bytes that matches compares.
     */
    data class RawBand(
        @JvmField val index: Int,
        @JvmField val frequencyHz: Int,
        @JvmField val qQ8: Int,
        @JvmField val gainQ8: Int,
        @JvmField val nativeType: Int,
        val bank: Int,
        val coefficientsQ30: List<Int>,
        val coefficientBytes: List<Int>,
    )

    data class Gain(
        val rawQ8: Int,
    ) {
        /**
         * Q8.8 to dB: a raw value of -1536 gives -1536 / 256 = -6.0 dB.
         */
        val db: Double
            get() = rawQ8 / 256.0
    }

    /**
     * text is the version string with zero bytes removed; raw is the whole reply, header included,
     * as unsigned values.
     */
    data class Firmware(
        val text: String,
        val raw: List<Int>,
    )

    data class Snapshot(
        val model: MoondropCatalog.Model,
        val firmwareText: String,
        val bands: List<RawBand>,
        val firmwareRaw: List<Int>,
        val activeIndexRaw: Int,
        val globalGain: Gain,
        /** Null where the pre-gain was not read, or not read validly. */
        val preGain: Gain?,
    ) {
        /**
         * Narrowed to 16 bits, so a raw value above 32767 reads back negative; 65535 becomes -1.
         */
        val activeIndex: Short = activeIndexRaw.toShort()
    }

    /**
     * Output of planFor: eight band writes, the requested pre-gain passed through as given, and
     * warnings that describe problems without stopping the plan.
     */
    data class Plan(
        val writes: List<BandWrite>,
        val preGainDb: Double?,
        val warnings: List<String>,
    )

    /**
     * One report to send, with the pause in milliseconds to wait after it and a label that
     * toString prints before the payload in hex.
     */
    class WriteStep(
        val payload: ByteArray,
        val delayAfterMs: Long,
        val what: String,
    ) {
        override fun toString(): String = "$what: ${payload.joinToString(" ") { "%02x".format(it) }}"
    }

    /**
     * One band ready for the band write report; the init checks keep every field within the widths
     * that writeSteps packs it into.
     */
    class BandWrite(
        val index: Int,
        val frequencyHz: Int,
        val qQ8: Int,
        val gainQ8: Int,
        val nativeType: Int,
        val coefficients: ByteArray,
    ) {
        init {
            // The index matches the eight band slots. Frequency and Q fit an unsigned 16-bit field
            // and gain fits a signed one; Q must be at least 1, which is 1/256.
            require(index in 0..7 && frequencyHz in 1..65535 && qQ8 in 1..32767 && gainQ8 in -32768..32767)
            // `in` on the map tests its keys, which are the native codes.
            require(nativeType in MoondropCatalog.TYPES) {
                "Native type $nativeType is not one the manufacturer's tool writes"
            }
            // Five Q30 coefficients of four bytes each.
            require(coefficients.size == 20)
        }
    }

    /**
     * The opcodes match the 0x23 and 0x03 gain reports that requireSendable accepts; what names
     * the register in error messages.
     */
    enum class GainRegister(
        val command: Byte,
        val what: String,
    ) {
        PRE(0x23, "pregain"),
        GLOBAL(0x03, "global gain"),
    }

    /**
     * Reverse lookup from filter type to native code. single throws when no entry, or more than
     * one, maps to the type, so an unsupported type fails here.
     */
    fun nativeCode(type: FilterType): Int =
        MoondropCatalog.TYPES.entries.single { it.value == type }.key

    /**
     * Converts a band to fixed-point fields: frequency is rounded to whole Hz, and Q and gain are
     * scaled by 256 into Q8.8, with a shelf's Q first multiplied by shelfQScale. Coefficients
     * passed in are used as given. Otherwise they are computed here for pass filters, or come from
     * WalkPlay.computeIir at 96 kHz for other types. Example: -6 dB gives -1536, and Q 0.707 gives
     * 180.992 before rounding.
     */
    fun bandWrite(
        index: Int,
        band: Band,
        coefficients: ByteArray? = null,
        shelfQScale: Double = 1.0,
    ): BandWrite =
        BandWrite(
            index = index,
            frequencyHz = WalkPlay.jsRound(band.freqHz).toLong().toInt(),
            qQ8 = WalkPlay.jsRound(band.q * (if (Proven.isShelf(band.type)) shelfQScale else 1.0) * 256.0).toLong().toInt(),
            gainQ8 =
                if (band.type == FilterType.LOW_PASS || band.type == FilterType.HIGH_PASS) {
                    // Pass filters carry no gain, so the field is zero; planFor skips its gain
                    // check for them.
                    0
                } else {
                    WalkPlay.jsRound(band.gainDb * 256.0).toLong().toInt()
                },
            nativeType = nativeCode(band.type),
            coefficients =
                coefficients
                    ?: when (band.type) {
                        FilterType.LOW_PASS, FilterType.HIGH_PASS -> {
                            // Biquad pass filter at 96 kHz; feedback terms are stored negated, all as signed Q30 little-endian words.
                            val w0 = band.freqHz * 2.0 * PI / 96000.0
                            // w0 is the angular frequency per sample: 1000 Hz gives 2π·1000/96000,
                            // about 0.0654 rad.
                            val cosW0 = cos(w0)
                            // alpha sets the bandwidth from Q; a larger Q gives a smaller alpha.
                            val alpha = sin(w0) / (band.q * 2.0)
                            // a0 divides every other term, so it is not stored itself.
                            val a0 = 1.0 + alpha
                            // b2 equals b0 for both types, so only b0 and b1 are kept here and b0
                            // is reused as the third term.
                            val (b0, b1) =
                                if (band.type == FilterType.LOW_PASS) {
                                    val b = 1.0 - cosW0
                                    b / 2.0 to b
                                } else {
                                    val b = 1.0 + cosW0
                                    b / 2.0 to -b
                                }
                            // The order is b0, b1, b2, then the feedback terms. a1 = -2cos w0 and
                            // a2 = 1 - alpha are stored negated, as 2cos w0 / a0 and -(1 - alpha)
                            // / a0.
                            val normalized = doubleArrayOf(b0 / a0, b1 / a0, b0 / a0, 2.0 * cosW0 / a0, -(1.0 - alpha) / a0)
                            val bytes = ByteArray(20)
                            // Each value is scaled by 2^30 into Q30 and stored as a 32-bit word at
                            // byte offset coefficient × 4.
                            normalized.forEachIndexed { coefficient, value ->
                                val scaled = value * 1.073741824E9
                                // The feedback terms (3 and 4) are rounded on their negated value
                                // and then negated back, so their rounding mirrors the
                                // feed-forward rounding about zero.
                                val rounded =
                                    if (coefficient < 3) WalkPlay.jsRound(scaled) else -WalkPlay.jsRound(-scaled)
                                // A signed 32-bit word holds -2.0 up to just under 2.0 in Q30. At
                                // very low frequencies 2cos w0 / a0 approaches 2.0, and once it
                                // rounds to 2147483648 it is one past the limit. The require then
                                // throws, and planFor turns that into a warning and a neutral
                                // band.
                                require(rounded >= -2.147483648E9 && rounded <= 2.147483647E9) {
                                    "Coefficient $coefficient=$rounded not representable as signed Q30"
                                }
                                // toLong().toInt() keeps the bit pattern of in-range values,
                                // negatives included.
                                val word = rounded.toLong().toInt()
                                for (k in 0 until 4) {
                                    // Little-endian: the word 0x40000000 (1.0 in Q30) is stored as
                                    // 00 00 00 40.
                                    bytes[coefficient * 4 + k] = (word shr (k * 8) and 0xff).toByte()
                                }
                            }
                            bytes
                        }

                        else ->
                            WalkPlay.computeIir(
                                band.freqHz,
                                band.gainDb,
                                band.q,
                                nativeCode(band.type),
                                96000.0,
                                false,
                            )
                    },
        )

    /**
     * Centre frequencies for neutral bands, one for each band index 0..7.
     */
    val DEFAULT_FREQS = intArrayOf(50, 200, 500, 1000, 2500, 5000, 10000, 15000)

    /**
     * A flat placeholder: a 0 dB peaking filter with Q 0.707 at the default frequency for the
     * index. An index outside 0..7 throws on the array lookup.
     */
    fun neutralBand(index: Int): BandWrite =
        bandWrite(
            index,
            Band(
                id = "neutral$index",
                type = FilterType.PEAK,
                freqHz = DEFAULT_FREQS[index].toDouble(),
                gainDb = 0.0,
                q = 0.707,
                enabled = true,
            ),
        )

    /**
     * Builds the 8-byte commit report 01 0A 04 index 00 FF FF 00. writeSteps sends it with index
     * 0, and requireSendable accepts only that exact form.
     */
    fun enableAllPeqPayload(index: Int): ByteArray {
        // Keeps the index within one byte; toByte stores 128..255 as the same bit pattern.
        require(index in 0 until 256) { "EQ index $index out of range" }
        return byteArrayOf(1, 0x0A, 4, index.toByte(), 0, 0xFF.toByte(), 0xFF.toByte(), 0)
    }

    /**
     * Rejects any report the app does not send; the flash clear, offset save
     * and firmware update entry are never allowed.
     */
    fun requireSendable(payload: ByteArray) {
        require(payload.size >= 2) { "A Moondrop report is at least two bytes" }
        // Masking with 0xff makes a byte such as 0x80 compare as 128 rather than -128.
        val reportId = payload[0].toInt() and 0xff
        val code = payload[1].toInt() and 0xff
        when (reportId) {
            // Reads may use only the five opcodes that the Kind entries name.
            0x80 ->
                require(code in setOf(0x0F, 0x09, 0x03, 0x23, 0x0C)) {
                    "Read 0x%02x is not one the app sends".format(code)
                }

            // Writes are matched on exact length and on the length byte at offset 2; every report
            // that writeSteps builds passes these checks.
            0x01 ->
                when (code) {
                    0x01 -> {
                        // The flash save must be exactly 01 01 00.
                        require(payload.contentEquals(byteArrayOf(1, 1, 0))) { "An unknown save" }
                    }

                    0x03 -> {
                        // A gain write is the opcode, the length byte 2, then the signed Q8.8
                        // value in two bytes.
                        require(payload.size == 5 && (payload[2].toInt() and 0xff) == 0x02) { "An unknown gain write" }
                    }

                    0x09 -> {
                        // A band write is 37 bytes with 0x21 at offset 2, the layout that
                        // writeSteps builds.
                        require(payload.size == 37 && (payload[2].toInt() and 0xff) == 0x21) { "An unknown band write" }
                    }

                    0x0A -> {
                        require(payload.contentEquals(enableAllPeqPayload(0))) {
                            "An unknown commit"
                        }
                    }

                    0x23 -> {
                        require(payload.size == 5 && (payload[2].toInt() and 0xff) == 0x02) { "An unknown gain write" }
                    }

                    0x0F -> {
                        // An index select carries one value byte, as in 01 0F 01 07.
                        require(payload.size == 4 && (payload[2].toInt() and 0xff) == 0x01) { "An unknown index write" }
                    }

                    // These three opcodes are refused outright, whatever their length or content.
                    0x05 -> {
                        throw IllegalArgumentException("01 05 is the flash clear: never sent")
                    }

                    0x04 -> {
                        throw IllegalArgumentException("01 04 is the offset save: never sent")
                    }

                    0xFF -> {
                        throw IllegalArgumentException("01 FF is the firmware update entry: never sent")
                    }

                    else -> {
                        throw IllegalArgumentException("Write 0x%02x is not one the app sends".format(code))
                    }
                }

            else -> {
                throw IllegalArgumentException("Report starts with 0x%02x, not a Moondrop read or write".format(reportId))
            }
        }
    }

    /**
     * Reads an unsigned little-endian 16-bit value; bytes E8 03 give 1000. Callers apply toShort
     * where the field is signed.
     */
    fun u16(
        offset: Int,
        bytes: ByteArray,
    ): Int = ((bytes[offset + 1].toInt() and 0xff) shl 8) or (bytes[offset].toInt() and 0xff)

    /**
     * Builds the full write in sending order: select EQ index 7, eight band writes, commit,
     * optional pre-gain, global gain, then save to flash. Each delay is the larger of its pair,
     * for example 160 ms after the select and 35 ms after each band.
     */
    fun writeSteps(
        model: MoondropCatalog.Model,
        banks: List<BandWrite>,
        preGainDb: Double?,
        globalGainRaw: Int,
    ): List<WriteStep> {
        // Bands must arrive as indices 0..7 in list order, the shape that planFor produces.
        require(banks.size == 8) { "A Moondrop write covers all 8 bands in order" }
        banks.forEachIndexed { index, bank -> require(bank.index == index) { "A Moondrop write covers all 8 bands in order" } }
        val steps = mutableListOf<WriteStep>()
        // The select writes 7, the same value each band record carries at offset 35.
        steps.add(WriteStep(byteArrayOf(1, 0x0F, 1, 7), maxOf(150L, 160L), "select EQ index 7 (as the Hub; the unit may ignore it)"))
        for (bank in banks) {
            val payload = ByteArray(37)
            // The header is the write ID, the band opcode, length 0x21, a zero, the band index and
            // two zeros; the coefficients then fill bytes 7..26.
            byteArrayOf(1, 9, 0x21, 0, bank.index.toByte(), 0, 0).copyInto(payload)
            bank.coefficients.copyInto(payload, 7)
            // Band fields follow the coefficients, little-endian from offset 27.
            val fields =
                intArrayOf(
                    bank.frequencyHz and 0xff,
                    (bank.frequencyHz and 0xffff) shr 8,
                    bank.qQ8 and 0xff,
                    (bank.qQ8 and 0xffff) shr 8,
                    bank.gainQ8 and 0xff,
                    (bank.gainQ8 and 0xffff) shr 8,
                    bank.nativeType,
                    0,
                    7,
                    0,
                )
            // Fills bytes 27..36: frequency, Q and gain as 16-bit pairs, the native type at 33,
            // then 7 at 35, which parseBand reads back as the bank. A gain of -1536 masks to
            // 0xFA00 and goes out as 00 FA.
            fields.forEachIndexed { offset, value -> payload[27 + offset] = value.toByte() }
            steps.add(
                WriteStep(
                    payload,
                    maxOf(25L, 35L),
                    "write band ${bank.index}",
                ),
            )
        }
        // The commit comes after all eight band writes and before the gains and the save.
        val updateAll = enableAllPeqPayload(0)
        steps.add(WriteStep(updateAll, maxOf(50L, 60L), "commit bands (EQ_COEFF)"))
        if (preGainDb != null) {
            // Unlike planFor, which only warns, this throws on an out-of-range pre-gain before any
            // step is returned.
            require(preGainDb.isFinite() && preGainDb <= 0.0 && -128.0 <= preGainDb) {
                "$preGainDb dB outside -128.0..0.0 dB"
            }
            // -6.5 dB gives -1664, sent as 80 F9 (0xF980); -128 dB gives -32768, the lowest signed
            // 16-bit value.
            val raw = WalkPlay.jsRound(preGainDb * 256.0).toLong().toInt()
            steps.add(WriteStep(byteArrayOf(1, 0x23, 2, (raw and 0xff).toByte(), ((raw and 0xffff) shr 8).toByte()), maxOf(50L, 65L), "write pre-gain $preGainDb"))
        }
        // The global gain is sent unchanged from the raw value given, low byte first.
        steps.add(
            WriteStep(
                byteArrayOf(1, 3, 2, (globalGainRaw and 0xff).toByte(), ((globalGainRaw and 0xffff) shr 8).toByte()),
                maxOf(50L, 65L),
                "write global gain back as read (raw Q8.8 $globalGainRaw)",
            ),
        )
        steps.add(WriteStep(byteArrayOf(1, 1, 0), 200L, "save EQ to flash"))
        return steps
    }

    /**
     * Builds eight band writes from the first eight bands, turning problems into warnings instead
     * of exceptions. Out-of-range values are still encoded if bandWrite accepts them. A band that
     * bandWrite rejects is replaced by a neutral band. preGainDb is only checked for a warning and
     * then passed through.
     */
    fun planFor(
        model: MoondropCatalog.Model,
        eq: List<Band>,
        preGainDb: Double? = null,
    ): Plan {
        val warnings = mutableListOf<String>()
        // Bands past the eighth are not read by the mapping below.
        if (eq.size > 8) {
            warnings.add("DAWN PRO2 has 8 bands; ${eq.size} given, no truncation")
        }
        preGainDb?.let {
            if (!it.isFinite() || it !in -128.0..0.0) {
                warnings.add("$it dB outside -128.0..0.0 dB")
            }
        }
        val writes =
            (0 until 8).map { index ->
                val band = eq.getOrNull(index)
                // A missing or disabled band becomes flat at its default frequency.
                if (band == null || !band.enabled) {
                    return@map neutralBand(index)
                }
                // Warnings number bands from 1, while index stays 0-based.
                val number = index + 1
                val isPass = band.type == FilterType.LOW_PASS || band.type == FilterType.HIGH_PASS
                if (band.type !in MoondropCatalog.TYPES.values) {
                    warnings.add("Band $number: ${band.type} is not offered for DAWN PRO2")
                }
                if (!band.freqHz.isFinite() || band.freqHz !in 20.0..20000.0) {
                    warnings.add("Band $number: freq ${band.freqHz} Hz outside 20.0-20000.0 Hz")
                }
                // Pass filters are exempt because bandWrite writes zero gain for them.
                if (!isPass && (!band.gainDb.isFinite() || band.gainDb !in -18.0..12.0)) {
                    warnings.add("Band $number: gain ${band.gainDb} dB outside -18.0..12.0 dB")
                }
                // The Q range is divided by the shelf scale so that Q stays within 0.1..10 once
                // bandWrite multiplies it; a scale of 2 allows 0.05..5.
                val scale = if (Proven.isShelf(band.type)) model.shelfQScale else 1.0
                if (!band.q.isFinite() || band.q !in 0.1 / scale..10.0 / scale) {
                    warnings.add("Band $number: Q ${band.q} outside ${0.1 / scale}-${10.0 / scale}")
                }
                // Catches failures from BandWrite's checks, the Q30 range check and nativeCode's
                // lookup, and puts the exception message in the warning.
                runCatching { bandWrite(index, band, shelfQScale = model.shelfQScale) }.getOrElse {
                    warnings.add("Band $number: ${it.message ?: "cannot be encoded"}")
                    neutralBand(index)
                }
            }
        return Plan(writes, preGainDb, warnings)
    }

    /**
     * Builds eleven read frames: the EQ index, the eight bands as 80 09 00 00 index, the global
     * gain, then the EQ index again.
     */
    fun readQueries(model: MoondropCatalog.Model): List<Frame> {
        val queries = mutableListOf<Frame>()
        queries.add(Frame(Kind.SLOT, byteArrayOf(0x80.toByte(), 0x0F)))
        for (index in 0 until 8) {
            require(index in 0 until 8) { "Native Moondrop has eight band indices" }
            queries.add(Frame(Kind.BAND, byteArrayOf(0x80.toByte(), 0x09, 0, 0, index.toByte()), index))
        }
        queries.add(Frame(Kind.GLOBAL_GAIN, byteArrayOf(0x80.toByte(), 0x03)))
        queries.add(Frame(Kind.SLOT, byteArrayOf(0x80.toByte(), 0x0F)))
        return queries
    }

    /**
     * Checks the value against the register's range, then rounds it to 0.1 dB: -6.04 becomes
     * -60.4, rounds to -60, and returns -6.0.
     */
    fun gainOnGrid(
        model: MoondropCatalog.Model,
        register: GainRegister,
        db: Double,
    ): Double {
        val range =
            when (register) {
                GainRegister.PRE -> -128.0..0.0
                // Global gain allows up to 18 dB of cut and no boost.
                GainRegister.GLOBAL -> -18.0..0.0
            }
        require(db.isFinite() && db in range) {
            "${register.what.replaceFirstChar { it.uppercase() }} $db dB outside ${range.start}..${range.endInclusive}"
        }

        return WalkPlay.jsRound(db * 10.0) / 10.0
    }

    /**
     * Compares written bands with what was read back and lists each difference as "expected ->
     * live"; an empty list means every expected band matched. Read bands whose index is not
     * expected are ignored.
     */
    fun matches(
        expected: List<BandWrite>,
        expectedBank: Int,
        readBands: List<RawBand>,
    ): List<String> {
        // If indices repeat, associateBy keeps the last band read.
        val bands = readBands.associateBy { it.index }
        val mismatches = mutableListOf<String>()
        for (band in expected) {
            val live = bands[band.index]
            if (live == null) {
                mismatches.add("band ${band.index} missing")
                continue
            }
            if (live.nativeType != band.nativeType) {
                mismatches.add("band ${band.index} type ${band.nativeType} -> ${live.nativeType}")
            }
            if (live.frequencyHz != band.frequencyHz) {
                mismatches.add("band ${band.index} freq ${band.frequencyHz} -> ${live.frequencyHz}")
            }
            if (live.qQ8 != band.qQ8) {
                mismatches.add("band ${band.index} Q ${band.qQ8} -> ${live.qQ8}")
            }
            if (live.gainQ8 != band.gainQ8) {
                mismatches.add("band ${band.index} gain ${band.gainQ8} -> ${live.gainQ8}")
            }
            // Every band's bank must equal expectedBank, the EQ index the write targeted.
            if (live.bank != expectedBank) {
                mismatches.add("band ${band.index} bank $expectedBank -> ${live.bank}")
            }
            // Compared byte by byte, after the unsigned read bytes are narrowed back to signed
            // bytes.
            if (live.coefficientBytes.map(Int::toByte) != band.coefficients.toList()) {
                mismatches.add("band ${band.index} coefficients differ")
            }
        }
        return mismatches
    }

    /**
     * The check every parse function applies first. The reply must come from the named non-blank
     * connection and be exactly inputLength bytes, with inputLength at least minimumLength. It
     * must also start with 0x80 and the given opcode. Returns a copy, so parsing never touches the
     * reply's array.
     */
    fun correlated(
        reply: Reply,
        deviceKey: String,
        inputLength: Int,
        minimumLength: Int,
        command: Int,
    ): ByteArray {
        require(!deviceKey.isBlank() && reply.deviceKey == deviceKey) {
            "Wrong Moondrop connection/deviceKey"
        }
        require(inputLength >= minimumLength && reply.payload.size == inputLength) {
            "Wrong Moondrop payload length; require exact descriptor input length and complete fields"
        }
        val payload = reply.payload.copyOf()
        require((payload[0].toInt() and 0xff) == 0x80 && (payload[1].toInt() and 0xff) == command) {
            "Wrong native Moondrop read ID/opcode"
        }
        return payload
    }

    fun parseVersion(
        reply: Reply,
        deviceKey: String,
        inputLength: Int,
    ): Firmware {
        // Requires the header plus at least one byte; the text starts at offset 3.
        val payload = correlated(reply, deviceKey, inputLength, 4, 0x0C)
        val payloadCursor = payload.copyOfRange(3, payload.size)
        // Every zero byte is dropped, not only trailing padding, before the bytes are decoded as
        // UTF-8.
        val text = payloadCursor.filter { it != 0.toByte() }.toByteArray().decodeToString()
        return Firmware(text, payload.map { it.toInt() and 0xff })
    }

    fun parseSlot(
        reply: Reply,
        deviceKey: String,
        inputLength: Int,
    ): Int {
        val payload = correlated(reply, deviceKey, inputLength, 4, 0x0f)
        require(payload[2].toInt() == 0) { "Wrong native EQ index header" }
        // The index is byte 3, read unsigned as 0..255.
        return payload[3].toInt() and 0xff
    }

    fun parseGain(
        reply: Reply,
        deviceKey: String,
        inputLength: Int,
        command: Int,
    ): Gain {
        // Only the global gain (0x03) and pre-gain (0x23) registers are parsed here.
        require(command == 0x03 || command == 0x23)
        val payload =
            correlated(
                reply,
                deviceKey,
                inputLength,
                5,
                command,
            )
        // Signed Q8.8 from bytes 3..4: 00 FA gives 0xFA00, which toShort turns into -1536, or -6.0
        // dB.
        return Gain(u16(3, payload).toShort().toInt())
    }

    /**
     * Decodes one band reply using the offsets that writeSteps writes, so the result can go
     * straight to matches.
     */
    fun parseBand(
        reply: Reply,
        deviceKey: String,
        model: MoondropCatalog.Model,
        expectedIndex: Int,
        expectedBank: Int,
        inputLength: Int,
    ): RawBand {
        require(expectedIndex in 0 until 8 && expectedBank in 0 until 256) { "Invalid band index/expected bank" }
        // A length of 36 reaches the bank byte at offset 35.
        val payload = correlated(reply, deviceKey, inputLength, 36, 9)
        val headerClass = payload[2].toInt() and 0xff
        val recordSize = payload[3].toInt()
        val indexEcho = payload[4].toInt() and 0xff
        // Read replies carry 0x18 at offset 2, where writes carry 0x21. The index echo must equal
        // the band asked for, which catches replies that arrive out of order.
        require(
            headerClass == 0x18 && recordSize == 0 && indexEcho == expectedIndex &&
                payload[5].toInt() == 0 && payload[6].toInt() == 0,
        ) {
            "Native header/index echo missing or out of order"
        }
        val bank = payload[35].toInt() and 0xff
        require(bank == expectedBank) {
            "Band bank $bank does not match the active EQ index $expectedBank"
        }
        val frequencyHz = u16(27, payload)
        val qQ8 = u16(29, payload).toShort().toInt()
        val gainQ8 = u16(31, payload).toShort().toInt()
        val nativeType = payload[33].toInt() and 0xff
        // Type 0 is accepted alongside the catalog codes and skips the range check below.
        require(nativeType == 0 || nativeType in MoondropCatalog.TYPES.keys) {
            "Unknown native type $nativeType"
        }
        // && binds tighter than ||, so a frequency of 11..23999 Hz and a positive Q are required
        // only for non-zero types.
        require(nativeType == 0 || frequencyHz in 11..23999 && qQ8 > 0) {
            "Invalid native band, no disabled/flat filling"
        }
        // Each word is assembled as signed little-endian, with the top byte's shift setting the
        // sign: 00 00 00 40 gives 2^30 (1.0), and FF FF FF FF gives -1.
        val coefficientsQ30 =
            (0 until 5).map { coefficient ->
                val offset = 7 + coefficient * 4
                (payload[offset].toInt() and 0xff) or
                    ((payload[offset + 1].toInt() and 0xff) shl 8) or
                    ((payload[offset + 2].toInt() and 0xff) shl 16) or
                    ((payload[offset + 3].toInt() and 0xff) shl 24)
            }
        val coefficientBytes = (7..26).map { payload[it].toInt() and 0xff }
        return RawBand(
            index = expectedIndex,
            frequencyHz = frequencyHz,
            qQ8 = qQ8,
            gainQ8 = gainQ8,
            nativeType = nativeType,
            bank = bank,
            coefficientsQ30 = coefficientsQ30,
            coefficientBytes = coefficientBytes,
        )
    }
}
